package eu.bl.common.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.lang.ref.SoftReference;

import eu.bl.common.base.App;

public final class TileSheet {

    public int frameCount;
    public int columns;

    public int frameWidth;
    public int scaledFrameWidth;
    public int frameHeight;
    public int scaledFrameHeight;

    private int resId;
    private int altResId;
    private SoftReference bitmapCache;

    /**
     * 'Normal size' tile, width and height is determined by bitmap size,
     * scaling is based on LCD density.
     * @param resId Bitmap resource id.
     */
    public TileSheet(final int resId) {
        this(resId, 0);
    }

    /**
     * 'Normal size' tile with an optional second layer.
     * @param resId     Bitmap resource id.
     * @param altResId  Second bitmap resource id (optional, pass 0 if this is N/A).
     */
    public TileSheet(final int resId, final int altResId) {
        this.resId = resId;
        this.altResId = altResId;

        readResourceInfo();

        // Converts the bitmap's pixel size to this screen's density against a 240 dpi base,
        // rounded to nearest: a 64 px frame at 160 dpi gives (10240+120)/240 = 43.
        int w = (frameWidth  * BitmapCache.densityDpi + 240/2) / 240;
        int h = (frameHeight * BitmapCache.densityDpi + 240/2) / 240;

        frameWidth  = w;
        scaledFrameWidth = w;
        frameHeight = h;
        scaledFrameHeight = h;
    }

    /**
     * 'Custom size' tile, width scaled relative to the screen size,
     * height keeps the aspect ratio.
     * @param resId     Bitmap resource id.
     * @param altResId  Second bitmap resource id (optional, pass 0 if this is N/A).
     * @param scaleW    Width scale factor relative to the screen size.
     * @param densityDpi Density the width is computed against.
     */
    public TileSheet(final int resId, final int altResId, final int scaleW, final int densityDpi) {
        this.resId = resId;
        this.altResId = altResId;

        readResourceInfo();

        // The width comes from screen size, scale and source width, rounded to nearest
        // (densityDpi*160 is half the divisor).
        int w = (BitmapCache.screenSize * scaleW * frameWidth + (densityDpi * 160)) / (densityDpi * 320);
        // Height keeps the source aspect ratio, rounded: w=30 for a 60x45 frame gives (1350+30)/60
        // = 23. frameWidth must not be 0 here.
        int h = (w * frameHeight + frameWidth/2) / frameWidth;

        frameWidth  = w;
        scaledFrameWidth = w;
        frameHeight = h;
        scaledFrameHeight = h;
    }

    /**
     * Returns the sheet bitmap sized to the grid of scaled frames. If it has to be redrawn, the
     * decoded bitmap is recycled.
     */
    protected Bitmap decodeSheet() {
        Bitmap bitmap = null;
        try {
            if (bitmapCache != null) {
                bitmap = (Bitmap)bitmapCache.get();
            }

            if (BitmapCache.lowMemory && bitmapCache != null && bitmap == null)
            {
                // The cached sheet was collected, free memory before decoding again
                System.gc();
            }

            if (bitmap == null) {
                if (altResId <= 0) {
                    bitmap = BitmapCache.instance.decodeBitmap(resId, 0, true);
                } else {
                    bitmap = BitmapCache.instance.decodeWithOverlay(resId, altResId, 0);
                }
            }

            // Size or format doesn't match, redraw the sheet at the frame size
            int rows = (frameCount + columns-1) / columns;
            // Redraw when the decoded grid isn't columns x rows scaled frames, or when an opaque
            // bitmap isn't already RGB_565.
            if (bitmap.getWidth() != scaledFrameWidth*columns
             || bitmap.getHeight() != scaledFrameHeight*rows
             || (!bitmap.hasAlpha() && bitmap.getConfig() != Bitmap.Config.RGB_565))
            {
                Bitmap cached = Bitmap.createBitmap(scaledFrameWidth*columns,
                        scaledFrameHeight*rows, (bitmap.hasAlpha() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565));
                Canvas canvas = new Canvas(cached);

                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
                // SRC copies pixels and alpha as they are instead of blending them over the blank
                // target.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

                Bitmap bufferBitmap = null;
                Canvas bufferCanvas = null;
                Rect bufferRect = null;

                int srcWidth = bitmap.getWidth() / columns;
                int srcHeight = bitmap.getHeight() / rows;

                // Only when a frame shrinks more than 3x in both directions. Halving first gives
                // two filtered steps instead of one coarse step.
                if (srcWidth > scaledFrameWidth*3 && srcHeight > scaledFrameHeight*3)
                {
                    // Large downscale, draw each frame at half size into a buffer first
                    bufferBitmap = Bitmap.createBitmap(srcWidth/2, srcHeight/2, Bitmap.Config.ARGB_8888);
                    bufferCanvas = new Canvas(bufferBitmap);
                    bufferRect = new Rect(0, 0, srcWidth/2, srcHeight/2);
                }

                Rect src = new Rect(0, 0, srcWidth, srcHeight);
                Rect dst = new Rect(0, 0, scaledFrameWidth, scaledFrameHeight);

                // Every cell of the grid is copied, including cells past frameCount in the last
                // row.
                for (int y=0; y<rows; y++) {
                    for (int x=0; x<columns; x++) {
                        src.offsetTo(x*srcWidth, y*srcHeight);
                        dst.offsetTo(x*scaledFrameWidth, y*scaledFrameHeight);

                        if (bufferBitmap != null) {
                            // Cleared so that nothing from the previous frame is left in the
                            // buffer.
                            bufferBitmap.eraseColor(0);
                            bufferCanvas.drawBitmap(bitmap, src, bufferRect, paint);
                            canvas.drawBitmap(bufferBitmap, bufferRect, dst, paint);
                        } else {
                            canvas.drawBitmap(bitmap, src, dst, paint);
                        }
                    }
                }

                if (bufferBitmap != null) {
                    bufferBitmap.recycle();
                }

                // The source is no longer needed once copied, and only the redrawn sheet is
                // cached.
                bitmap.recycle();

                bitmap = cached;
            }

            // A new reference is made only when the bitmap changed, for example after it was
            // decoded again or redrawn.
            if (bitmapCache == null || bitmapCache.get() != bitmap) {
                bitmapCache = new SoftReference(bitmap);
            }
        } catch (OutOfMemoryError e) {
            throw e;
        }
        return bitmap;
    }

    /**
     * "tiles_4x16" gives 4 columns and 16 frames. A name with no 'x' after the last '/' is one
     * frame in one column. If there is an 'x' after the '/', the text after it must be a number,
     * or parseInt throws NumberFormatException.
     */
    protected void readResourceInfo() {
        // Resource name ends in "_<columns>x<frames>", e.g. "tiles_4x16"
        String name = App.context.getResources().getResourceName(resId);

        final int slash = name.lastIndexOf('/');
        final int x = name.lastIndexOf('x');
        final int prefix = (x > slash) ? name.lastIndexOf('_', x-1) : -1;

        // Columns
        int columns = (prefix == -1) ? 1 : Integer.parseInt(name.substring(prefix+1, x));
        if (columns <= 0) {
            // Minimum is one column
            columns = 1;
        }
        // Frame count
        int frameCount = (x > slash) ? Integer.parseInt(name.substring(x+1)) : columns;
        // At least one full row: a frame count smaller than the column count is raised to it.
        if (frameCount < columns) {
            frameCount = columns;
        }

        this.columns = columns;
        this.frameCount = frameCount;

        // Frame sizes from the bitmap bounds
        BitmapFactory.Options bmpOpts = BitmapCache.instance.decodeBounds(resId, 0);

        // Rows are rounded up: 10 frames in 4 columns give 3 rows.
        final int rows = (frameCount + columns - 1) / columns;

        // Integer division drops leftover pixels at the right and bottom edges.
        frameWidth = bmpOpts.outWidth / columns;
        frameHeight = bmpOpts.outHeight / rows;

        scaledFrameWidth = frameWidth;
        scaledFrameHeight = frameHeight;
    }

    /**
     * Uses the soft-cached bitmap while it is still alive, and decodes again otherwise.
     */
    public Bitmap getBitmap() {
        Bitmap res = null;
        if (bitmapCache != null) {
            res = (Bitmap)bitmapCache.get();
        }
        if (res == null) {
            res = decodeSheet();
        }
        return res;
    }

}
