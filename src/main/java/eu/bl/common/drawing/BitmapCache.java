package eu.bl.common.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Vector;

import eu.bl.common.base.App;

/**
 * Central graphics resource manager. Loads bitmaps, nine-patch images, and
 * composite layered drawables from Android resources, caching decoded results
 * in soft references. Also provides shared Paint instances used for
 * masked nine-patch drawing.
 * <p>
 * The static {@code instance} field provides access to display metrics
 * (density, cell dimensions) that scale with screen resolution.
 */
public class BitmapCache {

    /**
     * Set by every constructor call, so the most recently built cache wins. The static helpers
     * below dereference it and throw NullPointerException if no cache has been constructed yet.
     */
    public static BitmapCache instance;

    // ---- Display metrics (computed once at first cache construction) ----
    public static float density;           // android logical density scalar
    public static int cellWidth;           // cell width in pixels (widthFraction of screenSize)
    public static int cellHeight;          // cell height in pixels (heightFraction of screenSize)
    public static int densityDpi;          // raw device DPI
    public static float scaleRatio;        // screenSize / baseDensity
    public static int screenSize;          // shorter logical edge in pixels
    /**
     * Source density for mode-2 decodes and for the 'b' and 'h' layer densities. With screenSize
     * 480, scaleRatio is 480 / 800 = 0.6.
     */
    public static int baseDensity = 800;   // design-target density for drawables
    public static float widthFraction = 0.25f;   // cell width as fraction of screen
    public static float heightFraction = 0.15f;  // cell height as fraction of screen

    /** Number of rows in the multi-row display layout. */
    public static int rowCount = 0;

    /** True on devices with limited heap (at most 16MB) and high resolution. */
    public static boolean lowMemory = false;

    // ---- Internal state ----

    protected Canvas scratchCanvas;
    protected Rect srcRect;
    protected Rect dstRect;
    protected Bitmap blankBitmap;
    protected Paint blendPaint;
    protected ColorMatrix tintMatrix;
    protected ColorFilter grayFilter;
    protected ColorFilter brightenFilter;
    /**
     * Used during nine-patch rendering: the shader fill is multiplied
     * against the layer content drawn by the nine-patch.
     */
    protected Paint multiplyPaint;
    /**
     * Layer paint for {@link #drawPatchLayered}; carries the brighten
     * filter and the caller's alpha.
     */
    protected Paint layerPaint;

    public Bitmap surface;
    /**
     * Secondary offscreen buffer of cellWidth x (cellHeight * rowCount),
     * holding one cell per row.
     */
    public Bitmap secondarySurface;

    /**
     * Reusable BitmapFactory.Options.
     */
    protected BitmapFactory.Options decodeOptions;

    protected HashMap bitmapsById;
    protected HashMap drawablesById;
    protected HashMap softCache;

    /**
     * WeakReference to the Context last passed to {@link #setContext}.
     */
    public WeakReference contextRef;

    /**
     * Counter bumped whenever {@link #surface} is reallocated or redrawn.
     */
    public int surfaceGeneration;

    /** Currently selected theme. */
    public int themeIndex;

    public TileLibrary[] currentLibraries;
    public TileLibrary[] themeLibraries;

    // ---- Shader offset tables for multi-row rendering ----
    // Each entry defines the (x, y) offset in the source surface where a row
    // cell is sampled, as multiples of the surface dimensions. Rows pick
    // entries through the spec's indexes.
    public static final float[] offsetsX = new float[]{
            -0.01f, 0.01f, -0.01f, 0.01f, 0.0f, 0.0f,
            -0.45f, 0.45f, 0.0f
    };
    /**
     * Both tables have nine entries, so row indexes must stay in 0..8. The last three entries
     * exceed 0.4 in magnitude, so computeOffset anchors them to the surface center instead of the
     * layer's base point.
     */
    public static final float[] offsetsY = new float[]{
            -0.01f, -0.01f, 0.01f, 0.01f, -0.01f, 0.01f,
            0.45f, 0.45f, 0.45f
    };

    /**
     * App.context must already be set, because computeDisplayMetrics reads display metrics through
     * it.
     */
    public BitmapCache() {
        instance = this;
        computeDisplayMetrics();
        scratchCanvas = new Canvas();
        srcRect = new Rect();
        dstRect = new Rect();
        // 1x1 placeholder that scratchCanvas is pointed at after compositing, so the canvas stops
        // holding the result bitmap it just drew into.
        blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

        // Cache decoder options to avoid repeated allocation.

        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inInputShareable = true;

        // blendPaint: used for compositing foreground + overlay layers.
        // The ColorMatrix sets RGB to white and takes alpha from the
        // source green channel; combined with MULTIPLY Xfermode.

        blendPaint = new Paint();
        // Because of the MULTIPLY Xfermode, the overlay's green channel scales the destination's
        // alpha and colour. Green 0 clears a pixel, 255 leaves it unchanged, and 128 roughly
        // halves it.
        blendPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                0, 0, 0, 0, 255,
                0, 0, 0, 0, 255,
                0, 0, 0, 0, 255,
                0, 1, 0, 0, 0
        })));
        blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        tintMatrix = new ColorMatrix();

        // Every output channel is the mean of R, G and B, and alpha passes through. Pure red (255,
        // 0, 0) becomes about (85, 85, 85).
        grayFilter = new ColorMatrixColorFilter(new float[]{
                .333f, .333f, .333f, 0, 0,
                .333f, .333f, .333f, 0, 0,
                .333f, .333f, .333f, 0, 0,
                0, 0, 0, 1, 0
        });

        // Doubles R, G and B and saturates at 255. For example 100 becomes 200 and 200 becomes
        // 255. Alpha is unchanged.
        brightenFilter = new ColorMatrixColorFilter(new float[]{
                2, 0, 0, 0, 0,
                0, 2, 0, 0, 0,
                0, 0, 2, 0, 0,
                0, 0, 0, 1, 0
        });

        // multiplyPaint: used when rendering nine-patch shapes.
        // The nine-patch outline provides alpha mask; MULTIPLY blends
        // the shader fill against the layer content.

        multiplyPaint = new Paint();
        multiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        // layerPaint: pre-configured with brighten ColorMatrix for layer
        // compositing in drawPatchLayered.

        layerPaint = new Paint();
        layerPaint.setColorFilter(brightenFilter);

        bitmapsById = new HashMap(8);
        drawablesById = new HashMap(8);
        // Bitmaps and nine-patches share this map, keyed by boxed resource id. If one id is
        // requested through both getCachedBitmap and getCachedNinePatch, the cast fails with
        // ClassCastException.
        softCache = new HashMap(32);
    }

    /**
     * Compute display metrics from the current DisplayMetrics.
     * Called once at cache construction.
     */
    protected void computeDisplayMetrics() {
        DisplayMetrics dm = App.context.getResources().getDisplayMetrics();
        density = dm.density;
        densityDpi = dm.densityDpi;
        // use the smaller of heightPixels/widthPixels as the "screen size"
        // so the cell dimensions do not depend on orientation
        screenSize = dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;
        // Example: a 480x800 display gives screenSize 480, scaleRatio 0.6, cellWidth (int)(120.5)
        // = 120 and cellHeight (int)(72.5) = 72.
        scaleRatio = (float) screenSize / baseDensity;
        cellWidth = (int) (widthFraction * screenSize + 0.5f);
        cellHeight = (int) (heightFraction * screenSize + 0.5f);
        // Heuristic: low memory devices with high-res screens use RGB_565.
        // Threshold of 16MB and 320x480.

        if (Runtime.getRuntime().maxMemory() <= 16 * 1024 * 1024
                && dm.widthPixels * dm.heightPixels > 320 * 480) {
            // Only ever set to true here. Because the field is static, the flag persists for every
            // later cache.
            lowMemory = true;
        }
    }

    /**
     * Record the current Context. If the Context has changed, update the
     * reference so that {@link #isContext} returns false for the stale instance.
     */
    public void setContext(Context context) {
        // Compared by identity. A new reference is created only when the context differs from the
        // stored one, or when the stored one has been collected and the argument is non-null.
        if (contextRef == null || contextRef.get() != context) {
            contextRef = new WeakReference(context);
        }
    }

    /**
     * @return true if this cache's stored Context matches the given one.
     */
    public boolean isContext(Context context) {
        // Returns true for a null argument when the stored context has been collected or was null.
        return contextRef != null && contextRef.get() == context;
    }

    /**
     * Allocate {@link #surface} matching current display dimensions if the
     * buffer is null or dimensions have changed (screen rotation).
     * Triggers recreation of {@link #secondarySurface} as well.
     */
    public void ensureSurface() {
        DisplayMetrics dm = App.context.getResources().getDisplayMetrics();
        // A rotation swaps widthPixels and heightPixels, which forces a reallocation here.
        if (surface == null || surface.getHeight() != dm.heightPixels || surface.getWidth() != dm.widthPixels) {
            if (surface != null) {
                // Old buffers are recycled before the new allocation so that both sets never exist
                // at the same time.
                surface.recycle();
                surface = null;
                if (secondarySurface != null) {
                    secondarySurface.recycle();
                    secondarySurface = null;
                }
            }
            // Memory-sensitive devices use RGB_565 to halve memory usage.
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            if (lowMemory) {
                config = Bitmap.Config.RGB_565;
            }
            surface = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, config);
            // rowCount is read only here. Changing it later does not resize secondarySurface until
            // the surface is reallocated.
            if (rowCount != 0) {
                secondarySurface = Bitmap.createBitmap(cellWidth, cellHeight * rowCount, config);
            }
            // Bumped on reallocation. render bumps it again on every call.
            surfaceGeneration++;
        }
    }

    /**
     * Render the given {@link LayerSpec} vector to {@link #surface}. Each layer
     * is drawn with its own Paint configuration (shader + optional matrix +
     * color filter), then optionally distributed into
     * {@link #secondarySurface} rows according to the current
     * {@link #rowCount} and {@link #offsetsX}/{@link #offsetsY} tables.
     *
     * @param layers ordered list of layer descriptors to composite
     * @throws OutOfMemoryError if surface allocation fails
     */
    public void render(Vector layers) {
        try {
            // Requests collection before allocating, because earlier layers may have recycled
            // large bitmaps.
            System.gc();
            ensureSurface();
            surfaceGeneration++;
            // Cleared to fully transparent. On an RGB_565 surface, which has no alpha, this gives
            // black.
            surface.eraseColor(0);
            Canvas canvas = new Canvas(surface);
            Canvas aux = null;
            if (secondarySurface != null) {
                secondarySurface.eraseColor(0);
                aux = new Canvas(secondarySurface);
            }

            // Default row-to-table mapping is row r to entry r. The render loop reads indexes[row]
            // for every row, so rowCount must not exceed the table length, which is 4 for parsed
            // specs.
            int[] indexes = new int[4];
            indexes[1] = 1;
            indexes[2] = 2;
            indexes[3] = 3;

            // One Paint is reused across all layers. Shader, colour filter, alpha and Xfermode are
            // each set or reset per layer so that settings do not leak into the next layer.
            Paint paint = new Paint();
            Matrix matrix = new Matrix();
            float[] tmp = new float[9];

            int layerCount = layers.size();

            for (int i = 0; i < layerCount; i++) {
                LayerSpec spec = (LayerSpec) layers.get(i);
                if (spec.indexes != null) {
                    // Once a layer supplies indexes, that table stays in use for all later layers
                    // that supply none. A duplicate 'h' layer therefore inherits its primary's
                    // table.
                    indexes = spec.indexes;
                }

                // Null when the spec has neither a positive resourceId nor a bitmap. The layer is
                // then drawn with the Paint's colour and no shader.
                Bitmap bitmap = loadLayerBitmap(spec);

                // Enable filtering only when the bitmap is stretched on at least one axis.
                boolean antiAlias = bitmap != null && (spec.tileX == 0 || spec.tileY == 0);
                paint.setFilterBitmap(antiAlias);
                paint.setAntiAlias(antiAlias);
                BitmapShader shader = null;

                if (bitmap != null) {
                    // Map tileX/tileY codes to Shader.TileMode:
                    // -2 = REPEAT, anything else = MIRROR.

                    Shader.TileMode xMode = spec.tileX == -2 ? Shader.TileMode.REPEAT : Shader.TileMode.MIRROR;
                    Shader.TileMode yMode = spec.tileY == -2 ? Shader.TileMode.REPEAT : Shader.TileMode.MIRROR;
                    // With MIRROR, a tile count of 2 shows the bitmap followed by its mirror
                    // image, not two identical copies.
                    shader = new BitmapShader(bitmap, xMode, yMode);

                    // Apply the spec's local matrix.
                    shader.setLocalMatrix(spec.localMatrix);
                    // The spec's localMatrix is applied here, but it is replaced later when a
                    // tileBitmap is set or when both axes stretch, so the 'o' offset has no effect
                    // in those cases.
                    paint.setShader(shader);
                }

                // Layer alpha: float -> 8-bit, clamped to [0, 255].
                int alpha = (int) (spec.alphaScale * 255 + .5f);
                // Example: alphaScale 1.0 gives 255 and 0.5 gives (int)128.0 = 128.
                if (alpha >= 256) {
                    alpha = 255;
                }
                paint.setAlpha(alpha);

                // Color tint: non-default colorValue applies a ColorMatrix
                // that scales each channel by the specified RGB value.
                // colorShift (RGB offset) provides brightness adjustment.

                if (spec.colorValue != 0xFFFFFF || spec.colorShift != 0) {
                    // The default 0x00FFFFFF with no shift would produce an identity matrix, so it
                    // is skipped. A white colour with a non-zero high byte, such as 0xFFFFFFFF,
                    // still brightens the layer by 2.5x.
                    paint.setColorFilter(new ColorMatrixColorFilter(
                            buildTintMatrix(null, spec.colorValue, spec.colorShift)));
                }

                // Centre of the surface unless spec.matrix supplies a translation below. The row
                // compositing step uses the final values.
                int baseX = surface.getWidth() / 2;
                int baseY = surface.getHeight() / 2;

                // Draw the layer content.
                // When tileBitmap is set, iterate over offset pairs for
                // scattered tile positions. Otherwise compute the fill
                // rectangle from the bitmap and tileX/tileY overrides.

                if (spec.tileBitmap != null) {
                    // Using offsets, tile the given pattern
                    IntBuffer pairedOffsets = spec.offsets;
                    // The offsets buffer must hold x,y pairs. An odd count makes the last get(ti +
                    // 1) read past the limit and throw. Absolute get ignores the buffer position.
                    paint.setXfermode(spec.xfermode);
                    int limit = pairedOffsets.limit();
                    for (int ti = 0; ti < limit; ti += 2) {
                        int dx = pairedOffsets.get(ti);
                        int dy = pairedOffsets.get(ti + 1);
                        if (shader != null) {
                            // drawBitmap moves the shader with the tile; moving it back keeps
                            // the pattern fixed to the surface, continuous across the tiles
                            matrix.setTranslate(-dx, -dy);
                            // This overwrites the shader's local matrix per tile, so the spec's
                            // localMatrix is not used on this path.
                            shader.setLocalMatrix(matrix);
                        }

                        canvas.drawBitmap(spec.tileBitmap, dx, dy, paint);
                    }
                    // Cleared so that later layers draw with the default SRC_OVER mode.
                    paint.setXfermode(null);
                } else {
                    // Compute fill dimensions from tileX/tileY overrides.
                    // Values below 1 or a missing bitmap mean the full surface
                    // size; otherwise a multiple of the bitmap size.
                    int targetWidth = (spec.tileX < 1 || bitmap == null) ? surface.getWidth()
                            : spec.tileX * bitmap.getWidth();
                    // Example: tileX 2 with a 100px-wide bitmap gives 200. tileX 0, -1 or -2
                    // covers the full surface width.
                    int targetHeight = (spec.tileY < 1 || bitmap == null) ? surface.getHeight()
                            : spec.tileY * bitmap.getHeight();
                    int fillX = 0;
                    int fillY = 0;
                    // Stretching applies only when both axes are 0. A 200x100 bitmap on an 800x480
                    // surface gets scale factors 4.0 and 4.8.
                    if (spec.tileX == 0 && spec.tileY == 0 && shader != null) {
                        // Uniform stretching of from bitmap size to screen size
                        matrix.setScale((float) surface.getWidth() / bitmap.getWidth(), (float) surface.getHeight() / bitmap.getHeight());
                        shader.setLocalMatrix(matrix);
                    } else if (spec.matrix != null) {
                        // Only the translation of spec.matrix is used for placement. Its scale and
                        // rotation do not affect the rectangle. Example: translate (400, 240) with
                        // targetWidth 200 gives fillX 300.
                        spec.matrix.getValues(tmp);
                        baseX = (int) tmp[2];
                        baseY = (int) tmp[5];

                        fillX = baseX - targetWidth / 2;
                        fillY = baseY - targetHeight / 2;

                        // Move the shader to the origin of the centered fill.
                        if (shader != null) {
                            // Appends to the current local matrix (the spec's localMatrix or
                            // identity), so the pattern origin follows the fill's top-left corner
                            // while keeping that offset.
                            shader.getLocalMatrix(matrix);
                            matrix.postTranslate(fillX, fillY);
                            shader.setLocalMatrix(matrix);
                        }
                    }

                    // The rectangle may extend past the surface and is clipped by the canvas.
                    canvas.drawRect(fillX, fillY, fillX + targetWidth, fillY + targetHeight, paint);
                }

                // Row compositing:
                // layoutType==1: redraw the layer per row into secondarySurface with an offset shader
                // other non-zero: copy per-row regions of surface into secondarySurface
                if (spec.layoutType != 0) {
                    // Without a shader, each row cell is filled with the Paint's plain colour.
                    if (spec.layoutType == 1) {
                        // Captures the shader transform as left by the fill step, with spec.matrix
                        // applied first, so every row starts from the same base before its own
                        // offset.
                        Matrix combined = new Matrix();
                        if (shader != null) {
                            shader.getLocalMatrix(combined);
                        }
                        if (spec.matrix != null) {
                            combined.preConcat(spec.matrix);
                        }
                        for (int row = 0; row < rowCount; row++) {
                            int ox = computeOffset(offsetsX[indexes[row]], cellWidth, baseX, surface.getWidth());
                            int oy = computeOffset(offsetsY[indexes[row]], cellHeight, baseY, surface.getHeight());
                            int dstY = cellHeight * row;
                            if (shader != null) {
                                matrix.set(combined);
                                matrix.postTranslate(ox, oy);
                                shader.setLocalMatrix(matrix);
                            }
                            // Rows are stacked vertically in secondarySurface. With cellHeight 72,
                            // row 2 occupies y 144 to 216.
                            aux.drawRect(0, dstY, cellWidth, dstY + cellHeight, paint);
                        }
                    } else {
                        // Copies from the surface, which by now holds every earlier layer plus
                        // this one. The copy is drawn with this layer's alpha and tint, so both
                        // are applied again.
                        Rect srcRect = new Rect();
                        Rect dstRect = new Rect();
                        for (int row = 0; row < rowCount; row++) {
                            int ox = computeOffset(offsetsX[indexes[row]], cellWidth, baseX, surface.getWidth());
                            int oy = computeOffset(offsetsY[indexes[row]], cellHeight, baseY, surface.getHeight());
                            int dstY = cellHeight * row;
                            srcRect.set(ox, oy, ox + cellWidth, oy + cellHeight);
                            dstRect.set(0, dstY, cellWidth, dstY + cellHeight);
                            aux.drawBitmap(surface, srcRect, dstRect, paint);
                        }
                    }
                }

                // Bitmaps specified directly (not from resources) are owned
                // by the caller; the cache only recycles bitmaps it decoded.

                paint.setColorFilter(null);
                // The shader is detached before the bitmap it wraps may be recycled below.
                paint.setShader(null);

                if (spec.bitmap == null && bitmap != null) {
                    bitmap.recycle();
                    // Collects after each recycle so that the next layer's decode has the freed
                    // memory available.
                    System.gc();
                }
            }
        } catch (OutOfMemoryError e) {
            throw e;
        }
    }

    /**
     * Return the shared brighten ColorFilter.
     */
    public static final ColorFilter getBrightenFilter() {
        return instance.brightenFilter;
    }

    /**
     * Build a ColorMatrix that scales each channel by the given ARGB
     * color, then applies an RGB shift.
     * <p>
     * The tint formula per channel:
     * {@code gain = (((color >> N) & 0xFF) * alpha - offset) / 255} where
     * {@code alpha = 1 + alphaField / 170} and {@code offset} is the
     * matching channel of {@code shift}, which is also added as the channel offset.
     *
     * @param outputMatrix  existing ColorMatrix to modify, or null to use the shared tint matrix
     * @param colorValue    ARGB color; the high byte raises the gain, low 24 bits are RGB
     * @param shift         RGB offset: high byte = red, middle = green, low = blue
     * @return the configured ColorMatrix (same as outputMatrix if non-null)
     */
    public static ColorMatrix buildTintMatrix(ColorMatrix outputMatrix, int colorValue, int shift) {
        // With null, the shared tintMatrix is returned. It is overwritten by the next call, so
        // callers must consume it before calling again.
        if (outputMatrix == null) {
            outputMatrix = instance.tintMatrix;
        }
        // Reset to identity so that the alpha row and all off-diagonal terms pass through
        // unchanged.
        outputMatrix.reset();
        // High byte 0 gives 1.0 and 0xFF gives 1 + 255/170 = 2.5, so the high byte can raise tint
        // strength up to 2.5x.
        float alpha = 1 + (colorValue >> 24 & 0xFF) / 170.0f;
        float[] elements = outputMatrix.getArray();
        // Channel input 0 maps to the shift and input 255 maps to alpha * colour channel. Example:
        // red 255 with shift 0x20 gives gain (255 - 32)/255 = 0.875, so output runs from 32 to
        // 255. Elements 0, 6 and 12 are the diagonal gains, and 4, 9 and 14 are the offsets.
        elements[4] = shift >> 16 & 0xFF;
        elements[0] = (alpha * ((colorValue >> 16) & 0xFF) - elements[4]) / 255.0f;
        elements[9] = shift >> 8 & 0xFF;
        elements[6] = (alpha * ((colorValue >> 8) & 0xFF) - elements[9]) / 255.0f;
        elements[14] = shift & 0xFF;
        elements[12] = (alpha * (colorValue & 0xFF) - elements[14]) / 255.0f;
        return outputMatrix;
    }

    /**
     * Register a pre-decoded bitmap under the given id.
     */
    public void putBitmap(int id, Bitmap bitmap) {
        // Replaces any earlier entry without recycling it. The caller keeps ownership of the
        // bitmap.
        bitmapsById.put(id, bitmap);
    }

    /**
     * Retrieve a previously stored bitmap by id, or null.
     */
    public static Bitmap getBitmap(int id) {
        return (Bitmap) instance.bitmapsById.get(id);
    }

    /**
     * Register a pre-decoded drawable under the given id.
     */
    public void putDrawable(int id, TileSheet drawable) {
        drawablesById.put(id, drawable);
    }

    /**
     * Retrieve a previously stored drawable by id, or null.
     */
    public static TileSheet getDrawable(int id) {
        return (TileSheet) instance.drawablesById.get(id);
    }

    /**
     * Lazy-decode a bitmap resource, caching the result in a SoftReference.
     * If the reference has been collected, re-decodes from resources.
     *
     * @param resourceId R.drawable.* resource id
     * @return decoded bitmap, or null if resourceId is 0
     */
    public static Bitmap getCachedBitmap(int resourceId) {
        BitmapCache cache = instance;
        SoftReference ref = (SoftReference) cache.softCache.get(resourceId);
        Bitmap result = (Bitmap) (ref == null ? null : ref.get());
        // A resource id of 0 returns null and caches nothing. A collected or failed entry is
        // decoded again on the next call.
        if (result == null && resourceId != 0) {
            result = cache.decodeBitmap(resourceId, 1, false);
            cache.softCache.put(resourceId, new SoftReference(result));
        }

        return result;
    }

    /**
     * Lazy-decode a nine-patch resource, caching in a SoftReference.
     * Same load-or-create caching strategy as {@link #getCachedBitmap}.
     *
     * @param resourceId R.drawable.* nine-patch resource id
     * @return decoded nine-patch, or null if resourceId is 0
     */
    public static NinePatch getCachedNinePatch(int resourceId) {
        BitmapCache cache = instance;
        SoftReference ref = (SoftReference) cache.softCache.get(resourceId);
        NinePatch result = (NinePatch) (ref == null ? null : ref.get());
        if (result == null && resourceId != 0) {
            result = cache.decodeNinePatch(resourceId, 1, false);
            cache.softCache.put(resourceId, new SoftReference(result));
        }

        return result;
    }

    /**
     * Initialize cached decode options for a given mode.
     *
     * <ul>
     *   <li>bit 16: decode as purgeable</li>
     *   <li>mode == 0: no scaling</li>
     *   <li>mode == 2: scale from baseDensity to screenSize</li>
     *   <li>other: scaled with the system default densities</li>
     * </ul>
     *
     * @param mode decode mode as described above
     * @param rgb8888  true = ARGB_8888; false = RGB_565
     */
    protected void configureDecodeOptions(int mode, boolean rgb8888) {
        // Bit 16 is consumed here and stripped, so the remaining checks see only the mode value.
        decodeOptions.inPurgeable = (mode & 16) != 0;
        mode &= ~16;

        decodeOptions.inPreferredConfig = rgb8888 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        // Dithering is off only for unscaled ARGB_8888 decodes.
        decodeOptions.inDither = !rgb8888 || mode != 0;

        decodeOptions.inScaled = mode != 0;

        // Zero densities let decodeResource use the resource's own density and the display
        // density. Mode 2 scales 800 to screenSize, so with screenSize 480 a 100px image decodes
        // at 60px.
        decodeOptions.inDensity = mode != 2 ? 0 : baseDensity;
        decodeOptions.inTargetDensity = mode == 2 ? screenSize : 0;
    }

    /**
     * Read image dimensions from resource headers without decoding pixels.
     */
    public BitmapFactory.Options decodeBounds(int resourceId, int mode) {
        configureDecodeOptions(mode, false);
        // Always decodes bounds with RGB_565 settings. The flag is cleared again afterward so that
        // later decodes allocate pixels.
        decodeOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(App.context.getResources(), resourceId, decodeOptions);
        decodeOptions.inJustDecodeBounds = false;
        // Returns the shared options object. outWidth and outHeight are valid only until the next
        // decode call.
        return decodeOptions;
    }

    /**
     * Decode a bitmap resource with the given decode mode.
     */
    public Bitmap decodeBitmap(int resourceId, int mode, boolean rgb8888) {
        configureDecodeOptions(mode, rgb8888);
        return BitmapFactory.decodeResource(App.context.getResources(), resourceId, decodeOptions);
    }

    /**
     * Decode a nine-patch resource using the bitmap's nine-patch chunk.
     */
    public NinePatch decodeNinePatch(int resourceId, int mode, boolean rgb8888) {
        configureDecodeOptions(mode, rgb8888);
        Bitmap bitmap = BitmapFactory.decodeResource(App.context.getResources(), resourceId, decodeOptions);
        // The nine-patch chunk comes from the decoded resource, so the resource must be a compiled
        // nine-patch image.
        return new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);
    }

    /**
     * Decode a bitmap resource as ARGB_8888 and, when an overlay resource
     * is given, composite the overlay onto it using {@code blendPaint}.
     */
    public Bitmap decodeWithOverlay(int resourceId, int overlayResourceId, int mode) {
        configureDecodeOptions(mode, true);
        Bitmap primary = BitmapFactory.decodeResource(App.context.getResources(), resourceId, decodeOptions);
        // Density 0 makes canvas draws copy pixels 1:1 with no further density scaling.
        primary.setDensity(Bitmap.DENSITY_NONE);
        if (overlayResourceId > 0) {
            // The result is always ARGB_8888 so that the alpha produced by the MULTIPLY overlay is
            // kept.
            Bitmap resultImage = Bitmap.createBitmap(primary.getWidth(), primary.getHeight(), Bitmap.Config.ARGB_8888);
            scratchCanvas.setBitmap(resultImage);
            scratchCanvas.drawBitmap(primary, 0, 0, null);
            primary.recycle();

            // The overlay uses the same options, so it scales like the primary. It is drawn at 0,0
            // without resizing, so any part larger than the primary is clipped.
            Bitmap overlay = BitmapFactory.decodeResource(App.context.getResources(), overlayResourceId, decodeOptions);
            overlay.setDensity(Bitmap.DENSITY_NONE);
            scratchCanvas.drawBitmap(overlay, 0, 0, blendPaint);
            overlay.recycle();

            // Detaches the scratch canvas so it does not keep resultImage referenced.
            scratchCanvas.setBitmap(blankBitmap);
            primary = resultImage;
        }
        return primary;
    }

    /**
     * Load the bitmap for a {@link LayerSpec}, applying resource density
     * scaling and optional overlay blending. Follows a three-phase process:
     * <p>
     * 1. Decode the primary resource with per-layer density parameters
     * (sourceDensity/targetDensity override the cached decodeOptions)
     * 2. If overlayResourceId is set, decode the overlay and merge by compositing
     * the overlay onto the primary using {@code blendPaint} (MULTIPLY)
     * 3. Return the composite bitmap, recycling the overlay after merge
     * <p>
     * If resourceId is not positive, returns the pre-supplied spec.bitmap directly.
     *
     * @param spec  layer descriptor specifying resource ids, densities, and config
     * @return the loaded or composite Bitmap (may be null if resourceId is not
     *         positive and bitmap is null)
     */
    public Bitmap loadLayerBitmap(LayerSpec spec) {
        Bitmap primary;
        if (spec.resourceId <= 0) {
            primary = spec.bitmap;
        } else {
            Resources res = App.context.getResources();
            BitmapFactory.Options decOpt = decodeOptions;
            // RGB_565 is used only on low-memory devices without an overlay, because the overlay
            // path needs an alpha channel.
            decOpt.inPreferredConfig = lowMemory && spec.overlayResourceId <= 0 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
            decOpt.inDither = false;
            // Writes the shared decodeOptions directly and leaves inPurgeable as the last
            // configureDecodeOptions call set it. Example: 'b' decodes 800 to 480 at 0.6x, and 'h'
            // decodes 800 to 960 at 1.2x.
            decOpt.inScaled = spec.targetDensity != 0;
            decOpt.inDensity = spec.sourceDensity;
            decOpt.inTargetDensity = spec.targetDensity;

            primary = BitmapFactory.decodeResource(res, spec.resourceId, decodeOptions);
            // Density 0 stops the shader and canvas from rescaling the already density-scaled
            // pixels.
            primary.setDensity(Bitmap.DENSITY_NONE);

            if (spec.overlayResourceId <= 0) {
                // inSampleSize 0 is treated as 1, meaning full resolution.
                decodeOptions.inSampleSize = 0;
            } else {
                Bitmap resultImage = Bitmap.createBitmap(primary.getWidth(), primary.getHeight(), Bitmap.Config.ARGB_8888);

                resultImage.setDensity(Bitmap.DENSITY_NONE);
                scratchCanvas.setBitmap(resultImage);

                scratchCanvas.drawBitmap(primary, 0, 0, null);
                primary.recycle();

                Bitmap overlay = BitmapFactory.decodeResource(res, spec.overlayResourceId, decodeOptions);
                overlay.setDensity(Bitmap.DENSITY_NONE);

                scratchCanvas.drawBitmap(overlay, 0, 0, blendPaint);
                overlay.recycle();

                // Detaches the scratch canvas so it does not keep resultImage referenced.
                scratchCanvas.setBitmap(blankBitmap);

                primary = resultImage;
            }
        }
        return primary;
    }

    /**
     * Convenience wrapper: extract layer parameters from parallel
     * {@link TypedArray} instances at the given index and delegate to
     * {@link #parseSpec}.
     */
    public static void addSpecsFromArrays(Vector specs, int index, TypedArray resources,
                                            TypedArray overlayResources, String[] specStrings,
                                            int color, int shift) {
        // The index must be valid in all three arrays. A missing resource entry yields 0, which
        // means no bitmap for the primary or no overlay for the overlay.
        parseSpec(specs, resources.getResourceId(index, 0),
                overlayResources.getResourceId(index, 0),
                specStrings[index], color, shift);
    }

    /**
     * Parse a layer specification string and append one {@link LayerSpec}
     * to the output vector. The spec string encodes optional properties:
     *
     * <dl>
     *   <dt>l</dt><dd>Density (1 char): {@code b}=baseDensity to screenSize,
     *       {@code d}=unspecified to densityDpi, {@code h}=baseDensity to
     *       twice screenSize, {@code r}=densityDpi to densityDpi.</dd>
     *   <dt>t</dt><dd>Tiling: 2 chars = [X Y], mode per axis.
     *       {@code m}=MIRROR, {@code r}=REPEAT, {@code s}=stretch,
     *       {@code 2}=two tiles, other=one tile.</dd>
     *   <dt>f</dt><dd>Flags: {@code h}=add a second layer,
     *       {@code o}=offset (translate shader).</dd>
     *   <dt>s</dt><dd>Row offsets: 4 digits mapping displayed rows to
     *       predefined offset indices.</dd>
     * </dl>
     *
     * <p>When the {@code h} flag is set, a second layer is appended as a
     * duplicate with 77% targetDensity and half opacity.
     *
     * @param outputVector destination vector to which the new spec is appended
     * @param resourceId             resource id for the primary bitmap
     * @param overlayResourceId             resource id for the overlay bitmap (0 if none)
     * @param specString   property string
     * @param color        RGB tint color (color high byte encoded as alpha)
     * @param colorShift   RGB offset for brightness (high = red, low = blue)
     */
    public static void parseSpec(Vector outputVector, int resourceId, int overlayResourceId,
                                  String specString, int color, int colorShift) {

        boolean secondLayer = false;
        boolean offsetShader = false;

        LayerSpec spec = new LayerSpec();
        spec.resourceId = resourceId;
        spec.overlayResourceId = overlayResourceId;
        spec.colorValue = color;
        spec.colorShift = colorShift;

        // A null or empty string produces one layer with all default properties.
        int specLength = specString != null ? specString.length() : 0;

        int i = 0;
        while (i < specLength) {

            // Property characters: 'l' = resource density

            char ch = specString.charAt(i);
            // Only 'l', 't', 'f' and 's' are recognised, and any other character is skipped. Each
            // property reads its argument characters with ++i, so a property letter at the end of
            // the string throws StringIndexOutOfBoundsException.
            if (ch != 'l') {

                // 't' = tiling mode (X and Y each in one char)
                if (ch != 't') {
                    // 'f' = flags; 'h' = second layer, 'o' = offset
                    if (ch == 'f') {

                        // Exactly one flag character follows each 'f', so both flags need "fhfo".
                        // Example: "lbtmrfo" gives density b, tileX MIRROR, tileY REPEAT and the
                        // offset flag.
                        switch (specString.charAt(++i)) {

                            default:
                                break;

                            case 'h':
                                secondLayer = true;
                                break;

                            case 'o':
                                offsetShader = true;
                                spec.localMatrix = new Matrix();
                                // Integer division is used. With screenSize 480 the shader shifts
                                // 160px on each axis.
                                spec.localMatrix.postTranslate(screenSize / 3, screenSize / 3);
                                break;
                        }
                    } else if (ch == 's') {
                        spec.indexes = new int[4];
                        for (int j = 0; j < 4; j++) {
                            // Digits '0' to '8' map to entries 0 to 8 of the offset tables.
                            // Exactly four characters are consumed.
                            int index = specString.charAt(++i) - '0';
                            spec.indexes[j] = index;
                        }
                    }
                } else {
                    // Always consumes two characters: first the X mode, then the Y mode.
                    spec.tileX = resolveTileMode(specString.charAt(++i));
                    spec.tileY = resolveTileMode(specString.charAt(++i));
                }
            } else {
                // Density characters select source and target densities

                switch (specString.charAt(++i)) {


                    case 'b': // base density -> inTargetDensity = screenSize
                        spec.sourceDensity = baseDensity;
                        spec.targetDensity = screenSize;
                        break;

                    case 'd': // unspecified source density, target = densityDpi
                        spec.sourceDensity = 0;
                        spec.targetDensity = densityDpi;
                        break;

                    case 'h': // base density -> 2x screenSize
                        spec.sourceDensity = baseDensity;
                        spec.targetDensity = screenSize * 2;
                        break;

                    case 'r': // real/actual density -> preserve as-is
                        spec.sourceDensity = densityDpi;
                        spec.targetDensity = densityDpi;
                        break;

                    // An unknown density letter leaves both densities at 0, so the layer decodes
                    // unscaled.
                    default:
                        break;

                }
            }
            // Steps past the last character the property consumed.
            i++;
        }

        // The primary is appended first. The duplicate block below reads it back as the vector's
        // last element.
        outputVector.add(spec);

        // Duplicate layer: second instance at 77% target density, half opacity.
        if (secondLayer) {
            spec = new LayerSpec();

            spec.resourceId = resourceId;
            spec.overlayResourceId = overlayResourceId;
            spec.colorValue = color;
            spec.colorShift = colorShift;

            spec.tileX = ((LayerSpec) (outputVector.get(outputVector.size() - 1))).tileX;
            spec.tileY = ((LayerSpec) (outputVector.get(outputVector.size() - 1))).tileY;
            spec.matrix = ((LayerSpec) (outputVector.get(outputVector.size() - 1))).matrix;

            spec.sourceDensity = ((LayerSpec) (outputVector.get(outputVector.size() - 1))).sourceDensity;
            // Example: a target of 480 gives (int)369.6 = 369. Without an 'l' property the target
            // stays 0, so the duplicate is unscaled and the same size as the primary.
            spec.targetDensity = (int) (0.77f * ((LayerSpec) (outputVector.get(outputVector.size() - 1))).targetDensity);

            // Renders at alpha 128.
            spec.alphaScale = 0.5f;

            if (offsetShader) {
                spec.localMatrix = new Matrix();
                // Applied after the loop, so 'o' may come before or after 'h'. With screenSize 480
                // the offset is 960/3 = 320.
                spec.localMatrix.postTranslate(screenSize * 2 / 3, screenSize * 2 / 3);
            }
            outputVector.add(spec);
        }
    }

    /**
     * Map a tiling mode character to a tile code.
     */
    static int resolveTileMode(char modeChar) {
        // The codes match render: -2 is REPEAT, every other value is MIRROR, values below 1 fill
        // the surface, 0 on both axes stretches, and values of 1 or more are tile counts.
        switch (modeChar) {
            case 'm': // MIRROR
                return -1;
            case 'r': // REPEAT
                return -2;
            case '2': // explicit tile count
                return 2;
            case 's': // stretch (0)
                return 0;
            default:
                return 1; // default = 1x tiling
        }
    }

    /**
     * Compute a row offset from a fractional position value. The algorithm:
     *
     * <ol>
     *   <li>Scale the fraction by the parent size to get a pixel offset</li>
     *   <li>Round to integer</li>
     *   <li>If {@code |fraction| > 0.4}, add {@code parentSize/2}; otherwise
     *       add {@code center}</li>
     *   <li>If {@code fraction} is zero, subtract {@code childSize/2} to
     *       center the content</li>
     *   <li>For small negative or large positive fractions, subtract
     *       {@code childSize} so the child ends at that point</li>
     * </ol>
     *
     * @param fraction    fractional position (typically -0.45..0.45)
     * @param childSize   content width or height of the child
     * @param center      center point of the parent dimension
     * @param parentSize  total size of the parent dimension
     * @return computed pixel offset for the child
     */
    protected static int computeOffset(float fraction, int childSize, int center, int parentSize) {
        // Examples with parentSize 800, center 400 and childSize 200: -0.01 gives 392 - 200 = 192
        // (the child ends 8px left of centre), 0 gives 300 (centred), 0.45 gives 760 - 200 = 560,
        // and -0.45 gives 40.
        int delta = Math.round(parentSize * fraction);
        boolean largeDelta = Math.abs(fraction) > 0.4f;
        // Large fractions are measured from the parent's midpoint and ignore center, so they do
        // not follow the layer's placement.
        delta += largeDelta ? parentSize / 2 : center;
        if (fraction == 0.0f) {
            delta -= childSize / 2;
        }
        // In these cases the computed point is the child's far edge rather than its start.
        if ((fraction < 0.0f && !largeDelta) || (fraction > 0.0f && largeDelta)) {
            delta -= childSize;
        }
        return delta;
    }

    /**
     * Initialize the theme library arrays. {@code libraryCount} sets the
     * number of active slots (current selection), {@code themeCount}
     * the number of themes in the full array.
     */
    public void allocateThemes(int libraryCount, int themeCount) {
        currentLibraries = new TileLibrary[libraryCount];
        // All slots start null and currentLibraries is not filled here. Calling selectTheme copies
        // a theme's libraries into it.
        themeLibraries = new TileLibrary[libraryCount * themeCount];
    }

    /**
     * Put a TileLibrary at the given theme slot. The slot position
     * is computed as {@code themeIndex * currentLibraries.length + index}.
     * If {@code select} is true, also make it the current entry.
     *
     * @param index           sub-index within the theme
     * @param themeIndex      theme position
     * @param select          true to also set as the current entry
     * @param library           tile library to store
     */
    public void setThemeLibrary(int index, int themeIndex, boolean select, TileLibrary library) {
        // Example: 3 slots per theme, themeIndex 2 and index 1 give slot 7. The index must be
        // below currentLibraries.length.
        themeLibraries[currentLibraries.length * themeIndex + index] = library;

        if (select) {
            currentLibraries[index] = library;
        }
    }

    /**
     * Retrieve a specific tile by index within the current theme.
     */
    public TileSprite getTile(int libraryIndex, int animIndex, int index) {
        // The first argument indexes currentLibraries, not the themes. The call throws if that
        // library has no sequence for animIndex.
        return (TileSprite) ((Vector) currentLibraries[libraryIndex].sequenceMap.get(animIndex)).get(index);
    }

    /**
     * Find a tile by searching across all current theme libraries.
     * Uses the first library that has the sequence, or returns null.
     *
     * @param animIndex sequence animation index
     * @param index           frame index within the sequence
     * @return the matching TileSprite, or null
     */
    public TileSprite findTile(int animIndex, int index) {
        Vector sequence = null;

        int j = 0;
        int libraryCount = currentLibraries.length;
        // The first library holding the sequence wins. The index is not checked against that
        // sequence.
        while (sequence == null && j < libraryCount) {
            sequence = (Vector) currentLibraries[j].sequenceMap.get(animIndex);

            j++;
        }
        return sequence != null ? (TileSprite) (sequence.get(index)) : null;
    }

    /**
     * @return true if {@code currentLibraries} holds fewer slots than all
     *         themes together, so there is a theme to choose.
     */

    public boolean hasThemeChoice() {
        // Differs only when themeCount is not 1, provided libraryCount is non-zero.
        return currentLibraries != null && currentLibraries.length != themeLibraries.length;
    }

    /**
     * Switch to a different theme by copying all allocated slots
     * belonging to the given theme index into {@code currentLibraries}.
     *
     * @param themeIndex target theme position (wraps to 0 if exceeding bounds)
     */
    public void selectTheme(int themeIndex) {
        // Stores the requested value even when the lookup below wraps to theme 0.
        this.themeIndex = themeIndex;

        int index = currentLibraries.length * themeIndex;
        // Wraps to theme 0 rather than taking a modulo. With 3 themes, both 3 and 5
        // select theme 0.
        if (index >= themeLibraries.length) {
            index = 0;
        }

        for (int i = 0, j = currentLibraries.length; i < j; i++) {
            currentLibraries[i] = themeLibraries[index + i];
        }
    }

    /**
     * Resolve a theme attribute by style id to a concrete resource id.
     *
     * @param context    context providing the current theme
     * @param styleResId attribute id (e.g., android.R.attr.background)
     * @return resolved resource id, or 0 if the attribute is not defined
     */
    public static int resolveThemeAttr(Context context, int styleResId) {
        TypedValue value = new TypedValue();
        // Follows references so the returned id is the final resource rather than another
        // attribute.
        return context.getTheme().resolveAttribute(styleResId, value, true) ? value.resourceId : 0;
    }

    /**
     * Render a nine-patch drawable through the pixel-masking pipeline:
     * <p>
     * 1. {@code saveLayer()} opens an offscreen buffer with the alpha and
     * colorFilter of {@code layerPaint}
     * 2. Draw the nine-patch into this buffer; its alpha channel defines the
     * masked region
     * 3. Draw the {@code shader} fill as a rectangle with MULTIPLY blend mode
     * 4. Restore the layer, which composites the result into the parent canvas
     *
     * @param canvas     destination canvas
     * @param bounds     rectangle to draw the mask
     * @param patch     nine-patch providing the alpha shape mask
     * @param fillShader shader containing the fill pattern
     * @param paint      paint whose alpha is applied to the layer
     */
    public static void drawPatchLayered(Canvas canvas, Rect bounds, NinePatch patch, Shader fillShader, Paint paint) {
        // layerPaint is shared, so this alpha applies to the whole layer when it is restored.
        Paint lp = instance.layerPaint;
        lp.setAlpha(paint != null ? paint.getAlpha() : 255);
        // Open offscreen layer that inherits alpha from paint and has
        // brightenFilter applied (flag 4 = HAS_ALPHA_LAYER_SAVE_FLAG).
        int save = canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, lp, 4);
        // Drawn into the offscreen layer. Its alpha decides where the fill will remain visible.
        patch.draw(canvas, bounds);

        instance.multiplyPaint.setShader(fillShader);

        // MULTIPLY scales both the fill's colour and its alpha by the nine-patch pixels, so the
        // fill shows only where the patch is opaque.
        canvas.drawRect(bounds, instance.multiplyPaint);
        instance.multiplyPaint.setShader(null);

        // Compositing happens here, with layerPaint's alpha and the brighten filter, which doubles
        // RGB.
        canvas.restoreToCount(save);
        // Reasserts the brighten filter on the shared paint before the next call.
        lp.setColorFilter(BitmapCache.getBrightenFilter());
    }
}
