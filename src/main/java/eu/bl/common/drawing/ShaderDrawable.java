/*
 * Renders the wrapped drawable into an offscreen ARGB bitmap, multiplies it by a tiled pattern and
 * draws the result at the drawable's bounds. The cache is rebuilt lazily in draw while the dirty
 * flag is set. New bounds set that flag, and so do state changes that the wrapped drawable reports
 * as visible. Alpha and color filter apply only to the final draw through a lazily created Paint.
 * Other calls pass through to the wrapped drawable, which always sits at the origin with the same
 * size as the bounds.
 */
package eu.bl.common.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A Drawable wrapping another drawable and rendering the resulting
 * bitmap multiplied with a bitmap pattern.
 */
public final class ShaderDrawable
    extends Drawable {
  protected Drawable wrapped;
  protected Bitmap cacheBitmap;
  /**
   * Starts true so the first draw builds the cache.
   */
  protected boolean dirty = true;
  protected Paint paint;
  protected Paint maskPaint;

  public ShaderDrawable(Drawable wrap, Bitmap bitmap) {
    wrapped = wrap;
    maskPaint = new Paint();
    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
    maskPaint.setShader(shader);
    // MULTIPLY darkens each drawn pixel by the pattern color; the pattern is tiled with mirroring
    // across the whole bounds.
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    // wrapped must be assigned first, because the overridden setBounds forwards the size to it.
    setBounds(wrap.getBounds());
  }

  @Override
  public void draw(Canvas canvas) {
    if (dirty) {
      refreshCache();
    }
    Rect b = getBounds();
    // paint is null until setAlpha or setColorFilter is called, and the bitmap is then drawn
    // unmodified.
    canvas.drawBitmap(cacheBitmap, b.left, b.top, paint);
  }

  protected void refreshCache() {
    Rect bound = getBounds();
    int width = bound.width();
    int height = bound.height();

    // A new bitmap is allocated only when the size changes; otherwise the old one is cleared to
    // transparent so earlier content does not show through. Bounds of zero width or height make
    // Bitmap.createBitmap throw, so draw needs non-empty bounds.
    if (cacheBitmap == null || cacheBitmap.getWidth() != width || cacheBitmap.getHeight() != height) {
      cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    } else {
      cacheBitmap.eraseColor(0);
    }
    Canvas cache = new Canvas(cacheBitmap);
    wrapped.draw(cache);
    // The mask is drawn after the content; in MULTIPLY the result alpha is the product of both
    // alphas, so pixels the wrapped drawable left transparent stay transparent.
    cache.drawRect(0, 0, width, height, maskPaint);
    dirty = false;
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    // Any bounds change marks the cache dirty, even if the size stays the same, and the rebuild
    // waits for the next draw.
    dirty = true;
    wrapped.setBounds(0, 0, right - left, bottom - top);
    super.setBounds(left, top, right, bottom);
  }

  @Override
  public void setChangingConfigurations(int configs) {
    wrapped.setChangingConfigurations(configs);
    super.setChangingConfigurations(configs);
  }

  @Override
  public void setDither(boolean dither) {
    wrapped.setDither(dither);
    super.setDither(dither);
  }

  @Override
  public void setFilterBitmap(boolean filter) {
    wrapped.setFilterBitmap(filter);
    super.setFilterBitmap(filter);
  }

  @Override
  public void setAlpha(int alpha) {
    if (paint == null) {
      paint = new Paint();
    }
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    if (paint == null) {
      paint = new Paint();
    }
    paint.setColorFilter(colorFilter);
  }

  @Override
  public boolean isStateful() {
    // State handling follows the wrapped drawable, since onStateChange forwards the state to it.
    return wrapped.isStateful();
  }

  @Override
  public boolean setVisible(boolean visible, boolean restart) {
    wrapped.setVisible(visible, restart);
    return super.setVisible(visible, restart);
  }

  @Override
  public int getOpacity() {
    return wrapped.getOpacity();
  }

  @Override
  public Region getTransparentRegion() {
    return wrapped.getTransparentRegion();
  }

  @Override
  protected boolean onStateChange(int[] state) {
    // The cache is marked for rebuild if the wrapped drawable reports that its appearance
    // changed; a rebuild already due stays due.
    boolean changed = wrapped.setState(state);
    dirty |= changed;
    return changed;
  }

  @Override
  public int getIntrinsicWidth() {
    return wrapped.getIntrinsicWidth();
  }

  @Override
  public int getIntrinsicHeight() {
    return wrapped.getIntrinsicHeight();
  }

  @Override
  public int getMinimumWidth() {
    return wrapped.getMinimumWidth();
  }

  @Override
  public int getMinimumHeight() {
    return wrapped.getMinimumHeight();
  }

  @Override
  public boolean getPadding(final Rect padding) {
    // Padding comes from the wrapped drawable, which is laid out at the same size as these bounds.
    return wrapped.getPadding(padding);
  }

  /**
   * Mutates the wrapped drawable, whose state may be shared with other drawables.
   */
  @Override
  public Drawable mutate() {
    wrapped = wrapped.mutate();
    return this;
  }
}
