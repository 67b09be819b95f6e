/*
 * Produces textured versions of a drawable for two states. getBitmap returns a cached bitmap for
 * the normal or pressed state and calls render only when that state's bitmap is missing, collected
 * or of the wrong size. render draws the drawable, multiplies it by a mirrored tile from
 * BitmapCache and redraws the result through the brighten filter, using two paints shared by all
 * instances.
 */
package eu.bl.common.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;

/**
 * Renders a drawable once to a bitmap using a texture and the original 'alpha-mask'.
 */
public class TexturedBitmapCache {
  protected int normalTexture;
  protected int pressedTexture;
  /**
   * Each cache is a SoftReference, so the GC may free the bitmap under memory pressure and
   * getBitmap then renders it again.
   */
  protected SoftReference normalCache;
  protected SoftReference selectedCache;

  protected static Paint multiplyPaint;
  protected static Paint maskPaint;

  protected TexturedBitmapCache(int normalTexture, int pressedTexture) {

    this.normalTexture = normalTexture;
    this.pressedTexture = pressedTexture;

    // The paints are static, created by the first instance and shared by all. render attaches a
    // shader to multiplyPaint only for the duration of one draw.
    if (multiplyPaint == null) {
      multiplyPaint = new Paint();
      multiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
      maskPaint = new Paint();
      maskPaint.setColorFilter(BitmapCache.getBrightenFilter());
      maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }
  }

  protected Bitmap getBitmap(Drawable drawable, boolean pressed, Rect bound) {
    int width = bound.width();
    int height = bound.height();
    // One bitmap is kept per state behind a SoftReference. It is re-rendered when the GC has
    // cleared it or when the bounds size differs.
    SoftReference ref = pressed ? selectedCache : normalCache;
    Bitmap bmp = ref != null ? (Bitmap) ref.get() : null;
    if (bmp == null || bmp.getWidth() != width || bmp.getHeight() != height) {
      // A width or height of zero makes Bitmap.createBitmap throw, so bounds must be non-empty.
      // Only the reference of the state being drawn is replaced; a row resized from 200x48 to
      // 240x48 re-renders that state and leaves the other state's bitmap as it was.
      bmp = render(drawable, width, height, pressed ? pressedTexture : normalTexture);
      if (pressed) {
        selectedCache = new SoftReference(bmp);
      } else {
        normalCache = new SoftReference(bmp);
      }
    }
    return bmp;
  }

  /**
   * The order matters. The child is drawn first, then multiplied by the mirrored tile, and the
   * result is finally redrawn onto itself through the brighten filter in SRC mode.
   */
  protected Bitmap render(Drawable child, int width, int height, int textureRes) {
    Bitmap cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas cache = new Canvas(cacheBitmap);
    child.draw(cache);

    Bitmap patch = BitmapCache.getCachedBitmap(textureRes);
    BitmapShader shader = new BitmapShader(patch, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
    // Calls to render must not overlap, since this shader is set on a paint shared by every
    // instance.
    multiplyPaint.setShader(shader);
    cache.drawRect(0, 0, width, height, multiplyPaint);
    // Detaching the shader keeps the static paint from holding the tile bitmap.
    multiplyPaint.setShader(null);
    // Drawing the bitmap onto its own canvas in SRC mode replaces each pixel with its filtered
    // value instead of blending over it.
    cache.drawBitmap(cacheBitmap, 0, 0, maskPaint);
    return cacheBitmap;
  }

}
