/*
 * Draws an 8x8 Reversi board as a BoardSkin that follows the app theme. setCellSize scales the
 * requested cell size to the screen, builds an outline overlay, a solid cell mask and two bevelled
 * cell frames, sets the tile to eight cells each way and ends by calling initBoard to define the
 * board layout with its four starting pieces. renderBoard picks the frame for the current theme
 * before the base class draws, so setCellSize has to run first or cellBitmaps is still null.
 */
package eu.bl.reversi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

import eu.bl.common.base.App;
import eu.bl.common.board.BoardInfo;
import eu.bl.common.board.BoardSkin;
import eu.bl.common.drawing.BitmapCache;

public class ThemedBoardView extends BoardSkin {
    
    /**
     * One bevel frame per theme. renderBoard picks one by BitmapCache.instance.themeIndex, so
     * that index must stay 0 or 1.
     */
    protected Bitmap[] cellBitmaps;    
    
    public ThemedBoardView() {        
        super(false);        
        followTheme = true;
    }
    
    @Override
    public void setCellSize(int cellW, int cellH,
            int boardPixelsWidth, int boardPixelsHeight)
    {
        // The fields assigned below come after the base call, so the scaled sizes are the values
        // left in place.
        super.setCellSize(cellW, cellH, boardPixelsWidth, boardPixelsHeight);
        
        // Cells are scaled against a 320-pixel reference and rounded: cellW 40 with screenSize 480
        // gives 40 * 1.5 + 0.5, cast to 60.
        final float s = BitmapCache.screenSize / 320.0f;
        cellW = (int) (cellW * s + 0.5);
        cellH = (int) (cellH * s + 0.5);
        cellWidth = cellW;
        cellHeight = cellH;
        xStepX = cellWidth;
        yStepY = cellHeight;
        // The last pixel column and row, so the right and bottom lines fall inside the bitmap.
        final int right = cellWidth - 1;
        final int bottom = cellHeight - 1;
                    
        // ALPHA_8 keeps only alpha, so the white paint marks full coverage wherever a line is
        // drawn.
        overlayBitmap = Bitmap.createBitmap(cellWidth, cellHeight,
                Bitmap.Config.ALPHA_8);
        final Canvas canvas = new Canvas(overlayBitmap);
        
        final Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.STROKE);
        // Two density-independent pixels converted to physical pixels.
        paint.setStrokeWidth(2.0f * App.context.getResources().getDisplayMetrics().density);
        
        canvas.drawLine(0, 0,
                cellWidth, 0,
                paint);
        canvas.drawLine(right, 0,
                right, cellHeight,
                paint);
        canvas.drawLine(right, bottom,
                0, bottom,                    
                paint);
        canvas.drawLine(0, cellHeight,
                0, 0,
                paint);
        
        // Width 0 makes Android draw one-pixel hairlines for the remaining strokes.
        paint.setStrokeWidth(0.0f);
        
        // solid cell mask
        cellBitmap = Bitmap.createBitmap(cellWidth, cellHeight,
                Bitmap.Config.ALPHA_8);
        canvas.setBitmap(cellBitmap);
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.FILL);

        // A closed rectangle covering the whole cell, filled to give a full-coverage mask.
        final Path shape = new Path();
        shape.moveTo(0, 0);
        shape.lineTo(cellWidth, 0);
        shape.lineTo(cellWidth, cellHeight);
        shape.lineTo(0, cellHeight);
        shape.lineTo(0, 0);

        canvas.drawPath(shape, paint);
        
        // bevelled cell borders: dark right/bottom edges, light top/left edges
        cellBitmaps = new Bitmap[2];

        // Frame for theme 0: translucent black (alpha 0x1f) on the right and bottom, a light grey
        // at alpha 0xf0 on the top and left.
        cellBitmaps[0] = Bitmap.createBitmap(cellWidth, cellHeight,
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(cellBitmaps[0]);
        paint.setStyle(Style.STROKE);
        paint.setColor(0x1f000000);

        canvas.drawLine(right, 0,
                right, cellHeight,
                paint);
        canvas.drawLine(0, bottom,
                cellWidth, bottom,
                paint);
        paint.setColor(0xf0f0f0f0);

        canvas.drawLine(0, 0,
                cellWidth, 0,
                paint);
        canvas.drawLine(0, 0,
                0, cellHeight,
                paint);
        
        // Frame for theme 1: the same lines and alphas in a green tint.
        cellBitmaps[1] = Bitmap.createBitmap(cellWidth, cellHeight,
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(cellBitmaps[1]);
        paint.setStyle(Style.STROKE);
        paint.setColor(0x1f035d03);

        canvas.drawLine(right, 0,
                right, cellHeight,
                paint);
        canvas.drawLine(0, bottom,
                cellWidth, bottom,
                paint);
        paint.setColor(0xf0035d03);

        canvas.drawLine(0, 0,
                cellWidth, 0,
                paint);
        canvas.drawLine(0, 0,
                0, cellHeight,
                paint);
        
        // The board tile spans eight scaled cells in each direction.
        tileWidth = cellWidth * 8;
        tileHeight = cellHeight * 8;


        initBoard();
    }
    
    public void initBoard() {
        // Two slots are allocated but only slot 0 is filled.
        skins = new BoardInfo[2];
        
        int values[] = new int[64];
        // Indices follow y * 8 + x: player 1 starts on (4,3) and (3,4), player 2 on (3,3) and
        // (4,4), two diagonal pairs in the centre.
        values[28] = values[35] = 1;
        values[27] = values[36] = 2;
        
        BoardInfo boardInfo = new BoardInfo();
        boardInfo.id = 0;
        boardInfo.columns = 8;
        boardInfo.rows = 8;
        boardInfo.name = "";
        boardInfo.enabled = true;
        // replayMoves copies this into sideCount.
        boardInfo.sides = 2;
        boardInfo.cellImage = -1;
        boardInfo.boardImage = -1;
        boardInfo.boardColor = 0xffffff;
        boardInfo.boardShift = 0;
        boardInfo.cellColor = 0xffffff;
        boardInfo.cellShift = 0;   
        // replayMoves copies these cells into the game's own board, so moves never write into this
        // array.
        boardInfo.cells = values;
        skins[0] = boardInfo;        
    }
    
    @Override
    public void renderBoard(int boardX, int boardY) {
        // themeIndex is used directly as the array index, selecting the frame built for that
        // theme.
        shadowBitmap = cellBitmaps[BitmapCache.instance.themeIndex];
        super.renderBoard(boardX, boardY);
    }
    
}
