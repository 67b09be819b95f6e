/*
 * Turns the selected BoardInfo into the drawn board and into touch hits. selectSkin fetches a skin
 * through getSkin, which builds it with createSkin on first use and caches it, then copies its
 * grid size and cell mask into cols, rows and cellMask. renderBoard reads those fields, the origin
 * and step fields and BitmapCache.instance to build layer specs for cache.render, and skips all
 * work when nothing it depends on has changed. hitTest inverts the same cell-to-screen mapping, so
 * selectSkin must have run and the origin and step fields must be set before either is called.
 */
package eu.bl.common.board;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import eu.bl.common.GameRes;
import eu.bl.common.base.App;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.drawing.LayerSpec;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.Vector;

/**
 * Draws the board only (no piece tiles)
 */
public class BoardSkin {

    /**
     * Filled lazily by getSkin; a null slot is a skin not built yet.
     */
    protected BoardInfo skins[];
    protected boolean busy;
    protected Bitmap shadowBitmap;
    /**
     * The images, alpha and metadata arrays are indexed by the same board image index and are
     * always passed together to addSpecsFromArrays.
     */
    protected TypedArray boardImages;
    protected TypedArray boardImageAlpha;
    protected String[] boardMetadata;

    // Public data
    public Bitmap cellBitmap;
    public Bitmap overlayBitmap;
    /**
     * -2 matches neither a skin index nor the -1 fallback, so the first selectSkin always loads a
     * skin.
     */
    public int skinIndex = -2;
    public int cellWidth;
    public int cellHeight;
    public int tileWidth;
    public int tileHeight;
    /**
     * Inputs of the last render; renderBoard compares against them to skip redraws when nothing
     * changed.
     */
    public int lastSkinIndex;
    public int lastTheme;
    public int lastRevision;
    public int lastOffsetX;
    public int lastOffsetY;
    /**
     * The theme frame the current skin was selected for; it stays -1 until selectSkin runs with
     * followTheme set.
     */
    public int selectedTheme = -1;

    /**
     * A cell maps to the screen as x = originX + xStepX*col + xStepY*row and y = originY +
     * yStepX*col + yStepY*row.
     */
    public int originX;
    public int originY;
    public int xStepX;
    public int xStepY;
    public int yStepX;
    public int yStepY;

    public int rows;
    public int cols;
    /**
     * Stored row by row at cols * row + col. A negative entry means there is no cell at that
     * position.
     */
    public int[] cellMask;
    /**
     * When true, a change of BitmapCache.themeIndex makes selectSkin reload the current skin.
     */
    public boolean followTheme;

    public void setCellSize(int cellWidth, int cellHeight, int boardWidth, int boardHeight) {
    }

    protected BoardInfo createSkin(int skinIndex) {
        return null;
    }

    /**
     * Get a different set of board images.
     * @param index The new set of images to load
     * @return The new board images
     */
    public final BoardInfo getSkin(int index) {
        // An index past the end falls back to skin 0.
        if (index >= skins.length) {
            index = 0;
        }
        BoardInfo result = skins[index];
        // Skins are built on first use and cached in skins.
        if (result == null) {
            result = createSkin(index);
            skins[index] = result;
        }
        return result;
    }

    /**
     * Select the current skin again.
     */
    public final void refreshSkin() {
        selectSkin(skinIndex);
    }

    /**
     * Replace all of the rendering effects with a different set
     * @param index The new array index to pass to "createSkin"
     */
    public void selectSkin(int index) {
        // For example, with 3 skins an index of 5 becomes 0.
        if (index >= skins.length) {
            // With no skins the index becomes -1.
            index = skins.length > 0 ? 0 : -1;
        }

        BitmapCache cache = BitmapCache.instance;
        // A theme change forces a reload even when the skin index has not changed.
        boolean reloadNeeded = followTheme && cache.themeIndex != selectedTheme;
        if (skinIndex != index || reloadNeeded) {
            skinIndex = index;
            BoardInfo skin = getSkin(skinIndex);
            // cellMask refers to the skin's own cells array, so the start position serves as the
            // mask without a copy.
            cellMask = skin.cells;
            cols = skin.columns;
            rows = skin.rows;

            // A cell layer with the same image, colour and shift as the board layer is set to -1,
            // so renderBoard takes the theme library's cell image instead; for example, both
            // images 2 with equal colour and shift leaves cellImage -1. The change is written into
            // the cached BoardInfo and lasts for later selections.
            if (skin.boardImage == skin.cellImage) {
                if (skin.cellColor == skin.boardColor && skin.cellShift == skin.boardShift) {
                    skin.cellImage = -1;
                }
            }
            // Image indices out of range fall back to image 0, or to -1 when there are no images.
            if (skin.boardImage >= boardImages.length()) {
                skin.boardImage = boardImages.length() > 0 ? 0 : -1;
            }
            if (skin.cellImage >= boardImages.length()) {
                skin.cellImage = boardImages.length() > 0 ? 0 : -1;
            }

            // Remember the theme the skin was selected for
            if (followTheme) {
                selectedTheme = cache.themeIndex;
            }
        }
    }

    /**
     * Build the board layers and render them.
     */
    public void renderBoard(int x, int y) {

        // Only re-render the graphic if the board's just been reset, or another parameter changed.
        BitmapCache cache = BitmapCache.instance;
        // Rendering only happens again when the surface generation, the skin, the offset or the
        // theme frame changes.
        boolean reloadNeeded = cache.surfaceGeneration != lastRevision || lastSkinIndex != skinIndex || lastOffsetX != x || lastOffsetY != y || cache.themeIndex != lastTheme;
        if (!reloadNeeded) return;

        // Layers are appended in order: board layers, then cell layers, then the shadow.
        Vector layers = new Vector();
        BoardInfo skin = getSkin(skinIndex);

        int image;
        if (skin.boardImage >= 0) {
            image = skin.boardImage;
        } else {
            // A skin image of -1 falls back to theme library 0 of the current theme; when that is
            // also negative, no board layers are added.
            image = cache.currentLibraries[0].boardImage;
        }
        int empty[] = { 0, 1, 5 };
        if (image >= 0) {
            BitmapCache.addSpecsFromArrays(layers, image, boardImages, boardImageAlpha, boardMetadata, skin.boardColor, skin.boardShift);
            // Only the first layer of the board set gets the default index list, and only when its
            // metadata gave none; addSpecsFromArrays must have added at least one layer here.
            LayerSpec layer = (LayerSpec)layers.get(0);
            if (layer.indexes == null) {
                layer.indexes = empty;
            }
        }

        // After the loop the buffer's limit is cut to the written pairs, so layers sharing it see
        // only real cells.
        int cellCount = cols * rows;
        // Two ints per cell, leaving room for every cell. Masked cells are skipped, so an 8x8
        // board with 4 masked cells writes 120 ints.
        IntBuffer offsets = IntBuffer.allocate(cellCount * 2);

        // Loop through every cell position
        for (int pieceX = 0; pieceX < cols; ++pieceX) {
            // Columns are the outer loop, so offsets are written column by column while cellMask
            // is indexed row by row; with 8 columns, column 2 of row 3 reads mask entry 26.
            for (int pieceY = 0; pieceY < rows; ++pieceY) {
                if (cellMask[cols * pieceY + pieceX] >= 0) {
                    // Each unmasked cell's position is shifted by the render offset (x, y) before
                    // it is stored.
                    int boardX = originX + xStepX * pieceX + xStepY * pieceY;
                    int boardY = originY + yStepX * pieceX + yStepY * pieceY;
                    offsets.put(boardX + x);
                    offsets.put(boardY + y);
                }
            }
        }
        ((Buffer) offsets).limit(offsets.position());

        // Prepare the second image set if supported
        image = skin.cellImage >= 0 ? skin.cellImage : cache.currentLibraries[0].cellImage;
        // A skin cell image of -1 takes the theme's cell image; if that is also negative, no cell
        // layer is added.
        if (image >= 0) {
            // The second set is appended after the first set's layers, so only the new layers are
            // configured below.
            int layerIndex = layers.size();
            BitmapCache.addSpecsFromArrays(layers, image, boardImages, boardImageAlpha, boardMetadata, skin.cellColor, skin.cellShift);
            int numberOfLayers = layers.size();
            while (layerIndex < numberOfLayers) {
                LayerSpec layer = (LayerSpec)layers.get(layerIndex);
                // A layer with both tile coordinates negative is repeated at every cell offset
                // using cellBitmap. Any other layer is drawn once, moved by the board offset plus
                // half a tile.
                if (layer.tileX < 0 && layer.tileY < 0) {
                    layer.offsets = offsets;
                    layer.tileBitmap = cellBitmap;
                    layer.layoutType = 1;
                } else {
                    layer.matrix = new Matrix();
                    // Integer halves: a 45 px tile adds 22.
                    layer.matrix.postTranslate(x + tileWidth / 2, y + tileHeight / 2);
                    layer.layoutType = 2;
                }
                ++layerIndex;
            }
        }

        // Draw the shadow bitmap over the cells if there is one
        if (shadowBitmap != null) {
            LayerSpec layer = new LayerSpec();
            // Shares the cell offsets, so the shadow is drawn once at every unmasked cell.
            layer.offsets = offsets;
            layer.tileBitmap = shadowBitmap;
            // SRC_ATOP draws the shadow only where the cells already rendered have pixels.
            layer.xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
            layers.add(layer);
        }

        cache.render(layers);
        // These values are recorded after rendering, so the next call with the same inputs returns
        // early.
        lastOffsetX = x;
        lastOffsetY = y;
        lastSkinIndex = skinIndex;
        lastRevision = cache.surfaceGeneration;
        lastTheme = cache.themeIndex;
    }

    /**
     * Check if the given xy coordinates hit a board cell.
     * @param cell The returned board position
     * @param x The touch x position on screen
     * @param y The touch y position on screen
     * @return True if the coordinates are within a touchable square
     */
    public final boolean hitTest(Point cell, int x, int y) {

        // Invert the cell-to-screen transform to get the cell coordinates
        double divisor = xStepX * yStepY - yStepX * xStepY;
        // Solves the 2x2 step transform for col and row, measured from cell centres, then rounds.
        // For a square 40 px grid at origin 0 with cellWidth 40, a touch at (100, 60) gives 80/40
        // + 0.5, which truncates to col 2, and 40/40 + 0.5, which truncates to row 1.
        double screenX = x - (originX + (cellWidth / 2.0));
        double screenY = y - (originY + (cellHeight / 2.0));
        // divisor is the determinant of the step matrix; for a square grid with xStepX = yStepY =
        // 40 and no skew it is 1600. Steps whose determinant is zero have no inverse.
        int pieceX = (int) ((-xStepY * screenY + screenX * yStepY) / divisor + 0.5);
        int pieceY = (int) ((xStepX * screenY - screenX * yStepX) / divisor + 0.5);
        cell.x = pieceX;
        // The mask lookup after this is reached only when the bounds checks pass, so it reads only
        // inside the cols * rows grid.
        cell.y = pieceY;
        // cell is written even when the test fails.
        return pieceX >= 0 && pieceX < cols && pieceY >= 0 && pieceY < rows && cellMask[pieceX + pieceY * cols] >= 0;
    }

    public BoardSkin(boolean build) {
        Resources resources = App.getInstance().getResources();
        // The arrays come from the application's resources, so a BoardSkin can only be built after
        // App.onCreate has set the instance.
        boardImages = resources.obtainTypedArray(GameRes.game_board_images);
        boardImageAlpha = resources.obtainTypedArray(GameRes.game_board_images_alpha);
        boardMetadata = resources.getStringArray(GameRes.game_board_metadata);
        for (int index = 0, length = boardMetadata.length; index < length; ++index) {
            // Interning makes equal metadata entries share one String instance.
            boardMetadata[index] = boardMetadata[index].intern();
        }
        busy = build;
    }
}
