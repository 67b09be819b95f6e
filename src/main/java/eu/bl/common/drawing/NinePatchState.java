/*
 * Holds the constant state for textured nine-patch drawables and has two modes. The first
 * constructor keeps a nine-patch and an optional texture, which is drawn through a Paint with a
 * mirrored BitmapShader. The bitmap-draw constructor keeps a bitmap and a scaled bitmap, and
 * prepare renders them as layers into BitmapCache's shared surface. lastSerial records the surface
 * generation that was last rendered, so a later call can skip the work. newDrawable builds a
 * TexturedNinePatchDrawable for either mode.
 */
package eu.bl.common.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.Vector;

final class NinePatchState
    extends Drawable.ConstantState {
  NinePatch ninePatch;
  Bitmap bitmap;
  int changingConfigurations;
  Paint paint;
  BitmapShader shader;

  NinePatchState(final NinePatch ninePatch, final Bitmap bitmap) {
    this.ninePatch = ninePatch;
    this.bitmap = bitmap;
    // FILTER_BITMAP_FLAG enables bilinear filtering when the texture is sampled at a scale.
    paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    if (this.bitmap != null) {
      // MIRROR tiling flips each repeated tile, so neighbouring tiles match along their edges.
      shader = new BitmapShader(this.bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
      paint.setShader(shader);
    }
  }

  NinePatchState(final NinePatchState state) {
    ninePatch = state.ninePatch;
    bitmap = state.bitmap;
    changingConfigurations = state.changingConfigurations;
    // The Paint is copied so that alpha or filter changes on one drawable do not reach another,
    // while the bitmaps, shader and context reference stay shared.
    paint = new Paint(state.paint);
    shader = state.shader;
    lastSerial = state.lastSerial;
    scaledBitmap = state.scaledBitmap;
    contextRef = state.contextRef;
  }

  int lastSerial;
  Bitmap scaledBitmap;
  /**
   * Set only for the bitmap-draw variant: the context its drawable prepares the surface for.
   */
  WeakReference contextRef;

  NinePatchState(final Bitmap bitmap, final Bitmap scaledBitmap) {
    paint = new Paint();
    // SRC mode replaces the destination pixels instead of blending with them.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    this.bitmap = bitmap;
    this.scaledBitmap = scaledBitmap;
    // With -1 the first prepare renders, unless the cache's generation is also -1.
    lastSerial = -1;
  }

  /**
   * Renders the background layers into the shared surface, unless it is already
   * up to date and large enough for the given bounds.
   */
  public boolean prepare(final Context ctx, final Rect bounds) {
    boolean done = false;
    BitmapCache cache = BitmapCache.instance;
    // Rendering is skipped only if the generation matches and the surface is at least as large as
    // the bounds in both directions, e.g. a 480x800 surface with bounds 480x900 is rendered again.
    if (cache.surfaceGeneration == lastSerial && cache.surface.getWidth() >= bounds.width() && cache.surface.getHeight() >= bounds.height()) {
      done = true;
    } else if (BitmapCache.instance.isContext(ctx)) {
      Vector list = new Vector();
      // The following code needs the list to hold at least two layer specs, using the first for
      // the full bitmap and the second for the scaled one.
      BitmapCache.parseSpec(list, 0, 0, "tmmfhfo", 0x00FFFFFF, 0);
      // DENSITY_NONE keeps the bitmap from being density-scaled when it is drawn.
      bitmap.setDensity(Bitmap.DENSITY_NONE);
      LayerSpec bg = (LayerSpec) list.get(0);
      bg.bitmap = bitmap;

      LayerSpec bgScaled = (LayerSpec) list.get(1);
      // A scaledBitmap narrower than 2 pixels counts as absent, and a temporary copy at 77% is
      // made, e.g. 300x200 becomes 231x154. That copy is recycled once rendering is done.
      if (scaledBitmap.getWidth() < 2) {
        bgScaled.bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * .77F), (int) (bitmap.getHeight() * .77F), true);
      } else {
        bgScaled.bitmap = scaledBitmap;
      }
      cache.render(list);
      if (scaledBitmap.getWidth() < 2) {
        bgScaled.bitmap.recycle();
      }
      // The rendered generation is stored so the next call with bounds that fit can return early.
      lastSerial = cache.surfaceGeneration;
      done = true;
    }
    return done;
  }

  @Override
  public Drawable newDrawable() {
    // A drawable made from a bitmap-draw state draws the surface too, for the same context.
    TexturedNinePatchDrawable drawable = new TexturedNinePatchDrawable(contextRef != null ? (Context) contextRef.get() : null, this);
    // The presence of contextRef marks bitmap-draw mode; the context passed on may be null once it
    // has been collected.
    drawable.useBitmapDraw = contextRef != null;
    return drawable;
  }

  @Override
  public int getChangingConfigurations() {
    return changingConfigurations;
  }
}
