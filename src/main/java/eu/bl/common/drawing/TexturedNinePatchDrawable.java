/*
 * A Drawable whose data lives in a NinePatchState that getConstantState hands out, so several
 * drawables can share one state and one paint. setAlpha and setColorFilter write that shared
 * paint, so they change every sharer until mutate gives this drawable its own copy. draw picks its
 * path from which of the state's bitmap and nine-patch are set and from useBitmapDraw, which only
 * the two-bitmap constructor turns on. The context is held weakly, and in the bitmap-draw variant
 * the same reference is given to the state.
 */
package eu.bl.common.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

/**
 * Nine-patch drawable for dialogs and menus with several rendering paths:
 * <p>
 * 1. Without a bitmap, the nine-patch is drawn directly.
 * 2. Bitmap-draw path ({@code useBitmapDraw=true}): once the state has
 * prepared the {@link BitmapCache#surface}, that surface is drawn.
 * 3. Otherwise the bitmap shader fills the bounds, masked by the
 * nine-patch shape when one is set.
 */
public final class TexturedNinePatchDrawable extends Drawable {

    /** Context passed to the state when preparing the surface. */
    protected WeakReference contextRef;

    /** State holding the nine-patch, bitmap, and paint. */
    protected NinePatchState state;

    /**
     * True if the constant state has been mutated (detached from
     * shared instance). Prevents double-mutation.
     */
    protected boolean mutated;

    /**
     * True = draw the shared BitmapCache surface.
     * False = draw via the paint's shader.
     */
    protected boolean useBitmapDraw;

    /**
     * Construct from a nine-patch and a bitmap.
     */
    public TexturedNinePatchDrawable(Context context, NinePatch patch, Bitmap bitmap) {
        this(context, new NinePatchState(patch, bitmap));
    }

    /**
     * Construct from a bitmap only (no nine-patch). The drawable
     * fills a plain rect.
     */
    public TexturedNinePatchDrawable(Context context, Bitmap bitmap) {
        this(context, new NinePatchState((NinePatch) null, bitmap));
    }

    /**
     * Construct the bitmap-draw variant.
     */
    public TexturedNinePatchDrawable(Context context, Bitmap bitmap, Bitmap scaledBitmap) {
        this(context, new NinePatchState(bitmap, scaledBitmap));
        useBitmapDraw = true;
        // The state gets this drawable's own weak reference, so both lose the context at the same
        // moment.
        state.contextRef = contextRef;
    }

    protected TexturedNinePatchDrawable(Context context, NinePatchState state) {
        // Held weakly so the drawable does not keep the context alive. Once the context is
        // collected, prepare receives null.
        contextRef = new WeakReference(context);
        this.state = state;
    }

    @Override
    public int getChangingConfigurations() {
        // Adds the configuration mask that getConstantState recorded in the state.
        return super.getChangingConfigurations() | state.changingConfigurations;
    }

    /**
     * Draw along the path selected by the state and
     * {@link #useBitmapDraw}.
     * @param canvas destination canvas
     */
    @Override
    public void draw(Canvas canvas) {
        NinePatchState s = state;
        Paint paint = s.paint;
        Rect bounds = getBounds();

        // With neither a bitmap nor a nine-patch set, nothing is drawn.
        if (s.bitmap == null) {

            if (s.ninePatch != null) {
                s.ninePatch.draw(canvas, bounds, paint);
            }
        } else if (useBitmapDraw) {

            // A failed prepare schedules another draw, so drawing retries until the state reports
            // success.
            if (s.prepare((Context) contextRef.get(), bounds)) {
                // Drawn at the canvas origin at full size, ignoring the drawable's bounds.
                canvas.drawBitmap(BitmapCache.instance.surface, 0.0f, 0.0f, paint);
            } else {
                invalidateSelf();
            }
        } else if (s.ninePatch == null) {
            // The paint fills the whole bounds rectangle, with no nine-patch shape to mask it.
            canvas.drawRect(bounds, paint);
        } else {
            // The state's own shader fills the nine-patch shape, and the paint's alpha applies to
            // the combined layer.
            BitmapCache.drawPatchLayered(canvas, bounds, s.ninePatch, s.paint.getShader(), s.paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Before mutate, this changes the paint of every drawable sharing the state.
        state.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        state.paint.setColorFilter(colorFilter);
    }

    @Override
    public Drawable mutate() {

        // The state is copied once, so later setAlpha and setColorFilter calls no longer affect
        // other drawables sharing the original state.
        if (!mutated && super.mutate() == this) {
            state = new NinePatchState(state);
            mutated = true;
        }
        return this;
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 reports no intrinsic size, so the drawable fills whatever bounds it is given.
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    /**
     * Report opacity: OPAQUE when only an opaque bitmap without a
     * nine-patch is drawn; TRANSLUCENT otherwise.
     */
    @Override
    public int getOpacity() {
        // For example, a bitmap with hasAlpha false and no nine-patch reports OPAQUE; any bitmap
        // with alpha, any nine-patch, or no bitmap at all gives TRANSLUCENT.
        return state.ninePatch == null && state.bitmap != null && !state.bitmap.hasAlpha() ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    /**
     * Return the shared state. The state holds references to
     * the nine-patch, bitmap, and paint.
     */
    @Override
    public final Drawable.ConstantState getConstantState() {
        // Records the current configuration mask so that drawables created from this state report
        // the same changes.
        state.changingConfigurations = super.getChangingConfigurations();
        // The state itself is returned, not a copy.
        return state;
    }
}
