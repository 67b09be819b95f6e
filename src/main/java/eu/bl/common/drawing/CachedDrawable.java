/*
 * Draws a bitmap taken from a TexturedBitmapCache in place of the wrapped drawable. The bitmap is
 * looked up by the wrapped drawable, a single pressed flag and the current bounds. New bounds are
 * copied onto the wrapped drawable at the origin, so the cache renders it at its own size. Alpha
 * and color filter go only into a lazily created Paint that is used when the cached bitmap is
 * drawn. Every view state is reduced to the pressed flag, while sizes and opacity come from the
 * wrapped drawable. createCache resolves the two theme textures that a cache needs.
 */
package eu.bl.common.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

/**
 * A drawable that wraps another drawable and caches the generated bitmap.
 */
public final class CachedDrawable
    extends Drawable {
  protected Drawable wrapped;
  protected Paint paint;
  protected TexturedBitmapCache cache;
  protected boolean pressed;

  public CachedDrawable(Drawable wrap, TexturedBitmapCache bitmapCache) {
    cache = bitmapCache;
    wrapped = wrap;
    // wrapped must be assigned before this call, because the overridden setBounds forwards the new
    // size to it.
    setBounds(wrap.getBounds());
  }

  @Override
  public void draw(Canvas canvas) {
    Rect b = getBounds();
    // paint stays null until setAlpha or setColorFilter is called, and drawBitmap with a null
    // paint draws the bitmap unmodified.
    canvas.drawBitmap(cache.getBitmap(wrapped, pressed, b), b.left, b.top, paint);
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    // The wrapped drawable gets the same size but at the origin, e.g. bounds (10,20,110,70) give
    // it (0,0,100,50), and the bitmap is then drawn at left 10, top 20.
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
    // One lazily created Paint holds both alpha and color filter; neither is forwarded to the
    // wrapped drawable, so they affect only the final bitmap draw.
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
    return true;
  }

  @Override
  public boolean setState(int[] stateSet) {
    super.setState(stateSet);
    boolean old = pressed;
    // Focused, pressed or selected each count as pressed, e.g. a state set holding only
    // state_selected sets the flag to true.
    pressed = false;
    for (int state : stateSet) {
      if (state == android.R.attr.state_focused || state == android.R.attr.state_pressed || state == android.R.attr.state_selected) {
        pressed = true;
        break;
      }
    }
    // The drawable invalidates and reports a change only when the flag flips, since only then does
    // a different cached bitmap have to be drawn.
    boolean changed = pressed != old;
    if (changed) {
      invalidateSelf();
    }
    return changed;
  }

  @Override
  protected boolean onStateChange(int[] state) {
    // The value returned here is discarded by setState above, which computes its own result from
    // the pressed flag.
    return true;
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
  public int getChangingConfigurations() {
    return wrapped.getChangingConfigurations();
  }

  @Override
  public Drawable mutate() {
    // Only the wrapped drawable is mutated. The TexturedBitmapCache and its bitmaps stay shared
    // with other users.
    wrapped = wrapped.mutate();
    return this;
  }

  public static TexturedBitmapCache createCache(Context context, int normalRes, int pressedRes) {
    int normalTexture = BitmapCache.resolveThemeAttr(context, normalRes);
    int pressedTexture = BitmapCache.resolveThemeAttr(context, pressedRes);
    // Returns null when either attribute resolves to 0, so callers must handle a missing cache.
    return normalTexture != 0 && pressedTexture != 0 ? new TexturedBitmapCache(normalTexture, pressedTexture) : null;
  }
}
