/*
 * Draws one frame of a TileSheet as an Android Drawable. The obtain factories either reuse an old
 * TileDrawable or build a new one, and both paths end in update. update sizes the source rectangle
 * to one sheet cell, lets setFrame move it to the wanted cell, and sets the bounds to the frame
 * size times the scale. draw copies that cell from the sheet bitmap into the bounds, and a Paint
 * is created only when scaling, alpha or a color filter needs one.
 */
package eu.bl.common.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class TileDrawable extends Drawable {

    protected TileSheet sheet;
    protected Paint paint;

    protected int frame;
    protected Rect srcRect = new Rect();
    protected float scale = 1.0f;

    /**
     * Returns null for a negative frame index. An old drawable that is a TileDrawable is updated
     * in place and returned, so its previous sheet, frame and scale are replaced.
     */
    public static TileDrawable obtain(TileSheet tileSheet, int frameIdx, float scale, Drawable oldDrawable) {
        if (frameIdx < 0) {
            return null;
        }
        TileDrawable res = null;
        if (oldDrawable instanceof TileDrawable) {
            res = (TileDrawable)oldDrawable;
            res.update(tileSheet, frameIdx, scale);
        } else {
            res = new TileDrawable(tileSheet, frameIdx, scale);
        }
        return res;
    }
    public static TileDrawable obtainDefault(TileSheet tileSheet, int frameIdx, Drawable oldDrawable) {
        return obtain(tileSheet, frameIdx, 1.0f, oldDrawable);
    }

    public TileDrawable(TileSheet tilesheet, int frame, float scale) {
        this();
        update(tilesheet, frame, scale);
    }

    public TileDrawable() {}

		/**
		 * Without a sheet, the frame is kept but the source and bounds rectangles are emptied, so
		 * draw paints nothing and the intrinsic sizes are 0.
		 */
		public void update(TileSheet tilesheet, int frame, float scale) {
        sheet = tilesheet;
        this.scale = scale;

        if (tilesheet == null) {
            this.frame = frame;
            this.srcRect.set(0, 0, 0, 0);
            this.setBounds(0, 0, 0, 0);
        } else {
            // The source rectangle must be sized before setFrame, which only moves it to the
            // cell's corner.
            this.srcRect.set(0, 0, sheet.scaledFrameWidth, sheet.scaledFrameHeight);

            setFrame(frame);

            // Bounds round the scaled frame size to the nearest pixel: a 33-pixel frame at scale
            // 1.5 gives 49.5 + 0.5, truncated to 50.
            this.setBounds(0, 0, (int)((sheet.frameWidth*scale) + 0.5f),
                                 (int)((sheet.frameHeight*scale) + 0.5f));

            // Bitmap filtering is switched on only when the drawn size can differ from the sheet
            // cell.
            if (scale != 1.0f || sheet.frameWidth != sheet.scaledFrameWidth
                              || sheet.frameHeight != sheet.scaledFrameHeight) {
                if (paint == null) {
                    paint = new Paint();
                }
                // Scaled drawing, filter the bitmap
                paint.setFilterBitmap(true);
            }
        }

        this.invalidateSelf();
    }

    /**
     * The frame is stored as given, but a frame at or past the sheet's frame count shows cell 0.
     * Cells run row by row, so with 4 columns, frame 6 is column 2 of row 1.
     */
    public void setFrame(int frame) {
        this.frame = frame;

        if (sheet != null) {
            if (frame >= sheet.frameCount) {
                // Bounds check
                frame = 0;
            }

            int cell_x = frame % sheet.columns;
            int cell_y = frame / sheet.columns;

            srcRect.offsetTo(cell_x*sheet.scaledFrameWidth, cell_y*sheet.scaledFrameHeight);

            this.invalidateSelf();
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        // Nothing is drawn without a sheet or bitmap. A null paint draws with default settings.
        final Bitmap bmp = sheet != null ? sheet.getBitmap() : null;
        if (bmp != null) {
            final Rect bounds = getBounds();
            canvas.drawBitmap(bmp, srcRect, bounds, paint);
        }
    }

    @Override
    public int getOpacity() {
        Bitmap bmp = sheet != null ? sheet.getBitmap() : null;
        // Only a bitmap without an alpha channel is reported opaque, and a missing one counts as
        // transparent. getBitmap may decode the sheet here if its cached bitmap is gone.
        return (bmp != null && !bmp.hasAlpha()) ? PixelFormat.OPAQUE : PixelFormat.TRANSPARENT;
    }

    @Override
    public void setAlpha(final int alpha) {
        // Alpha 255 needs no Paint, so one is allocated only for partial transparency; an existing
        // Paint is always updated.
        if (paint == null && alpha != 255) {
            paint = new Paint();
        }
        if (paint != null) {
            paint.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        // A null filter on a drawable with no Paint allocates nothing.
        if (paint == null && filter != null) {
            paint = new Paint();
        }
        if (paint != null) {
            paint.setColorFilter(filter);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Uses the same rounding as the bounds set in update.
        return sheet != null ? (int)((sheet.frameWidth*scale) + 0.5f) : 0;
    }

    @Override
    public int getIntrinsicHeight() {
        return sheet != null ? (int)((sheet.frameHeight*scale) + 0.5f) : 0;
    }

}
