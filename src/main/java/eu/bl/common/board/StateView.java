/*
 * A TextView that shows one player's status as an animated sprite chosen by state, beside a
 * shadowed text label, optionally over a background tinted from the board surface. The constructor
 * maps the view id to a player index 1 to 3, loads three tiles (group 128 plus that index, one per
 * state) and sizes itself from the sprite or from XML padding. setState switches the sprite,
 * invalidates its area and, for multi-frame sprites, posts the ViewUpdater task every 1000/fps ms.
 * onDraw rebuilds the cached bitmaps when none exist or the board id changed, then draws
 * background, highlight when state is non-zero, sprite frame and label.
 */
package eu.bl.common.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import eu.bl.common.IdRes;
import eu.bl.common.base.App;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.drawing.TileSprite;

public final class StateView extends TextView {
	/**
	 * Static, so one animation rate is shared by every instance.
	 */
	public static int fps = 15;

	/**
	 * Indexed by state, so only states 0 to 2 are valid here; setState maps -1 to 0.
	 */
	protected TileSprite frames[];
	protected String label;
	protected Rect textBounds;
	protected long startTime;
	protected ViewUpdater redrawTask;
	protected int state;

	// configured from XML
	protected int offsetLeft = 0, offsetRight = 0, offsetTop = 0,
			drawPadding = 0;
	protected float shadowRadius = 0;
	protected boolean rightAligned;
	protected boolean proportionalSize;

	protected int playerIndex;
	protected boolean hasImages;

	protected Bitmap buffer, highlightBitmap;
	protected int cacheKey;

	public StateView(Context context, AttributeSet attrs) {
		super(context, attrs);

		proportionalSize = attrs.getAttributeBooleanValue(null,
				"proportionalSize", false);
		rightAligned = (getGravity() & Gravity.RIGHT) == Gravity.RIGHT;
		textBounds = new Rect();

		int id = getId();
		// Any other id leaves playerIndex 0, which selects tile group 128 and shifts buildBitmaps
		// one cell row up.
		if (id == IdRes.state_player1)
			playerIndex = 1;
		else if (id == IdRes.state_player2)
			playerIndex = 2;
		else if (id == IdRes.state_player3)
			playerIndex = 3;
		hasImages = BitmapCache.getBitmap(IdRes.image_stateview_mask) != null
				|| BitmapCache.getBitmap(IdRes.image_stateview_selected) != null;

		frames = new TileSprite[3];
		BitmapCache cache = BitmapCache.instance;
		frames[0] = cache.findTile(128 + playerIndex, 0);
		frames[1] = cache.findTile(128 + playerIndex, 1);
		frames[2] = cache.findTile(128 + playerIndex, 2);

		if (proportionalSize) {
			int dim = frames[0].sheet.frameHeight;
			// Offsets are 45% of the spare cell height, rounded, e.g. cellHeight 60 and dim 40
			// give (20*9+10)/20 = 9 on top and 10 at the sides, padding 4 right-aligned or 2
			// otherwise, text size 26 and shadow 2.
			offsetTop = ((BitmapCache.cellHeight - dim) * 9 + 10) / 20;
			offsetRight = offsetTop;
			offsetLeft = offsetTop;
			offsetLeft = offsetRight = offsetRight + 1;
			drawPadding = rightAligned ? (dim + 5) / 10 : (dim + 10) / 20;

			getPaint().setTextSize(dim * 0.65f);
			shadowRadius = dim * 0.05f;
		} else {
			offsetLeft = getPaddingLeft();
			offsetRight = getPaddingRight();
			offsetTop = getPaddingTop();
			drawPadding = getCompoundDrawablePadding();
			shadowRadius = 1.3f * BitmapCache.density;
		}

		startTime = SystemClock.uptimeMillis();
		redrawTask = new ViewUpdater(this);

		setState(0);
		setText("");
	}

	protected void onMeasure(int wSpec, int hSpec) {
		if (!proportionalSize)
			super.onMeasure(wSpec, hSpec);
		else
			setMeasuredDimension(BitmapCache.cellWidth, BitmapCache.cellHeight);
	}

	/**
	 * Tiles are fetched again whenever focus returns, so the frames follow whatever BitmapCache
	 * holds at that moment.
	 */
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			BitmapCache cache = BitmapCache.instance;
			frames[0] = cache.findTile(128 + playerIndex, 0);
			frames[1] = cache.findTile(128 + playerIndex, 1);
			frames[2] = cache.findTile(128 + playerIndex, 2);
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}

	public void setState(int newState) {
		if (newState == 2)
			state = newState;

		// -1 hides the view
		int visibility = getVisibility();
		int wanted = newState != -1 ? VISIBLE
				: INVISIBLE;
		if (visibility != wanted)
			setVisibility(wanted);

		state = newState != -1 ? newState : 0;
		removeCallbacks(redrawTask);
		updateFrame();
	}

	public void setText(String newText) {
		this.label = newText;
		// Bounds are measured once here so onDraw can place the text without measuring; the label
		// is kept in this field rather than the TextView's own text.
		getPaint().getTextBounds(label, 0, label.length(), textBounds);
		invalidate();
	}

	public void updateFrame() {
		TileSprite frame = frames[state];
		int w = frame.sheet.frameWidth, h = frame.sheet.frameHeight;
		// Same left edge that onDraw derives from the sprite centre, so only the sprite area is
		// redrawn; with fps 15 ticks come every 66 ms.
		int l = rightAligned ? getWidth() - w - offsetRight : offsetLeft;
		int t = offsetTop;
		invalidate(l, t, l + w, t + h);

		if (frame.frameCount > 1)
			postDelayed(redrawTask, 1000 / fps);
	}

	protected void onDraw(Canvas canvas) {
		TextPaint paint = getPaint();
		paint.setColor(Color.WHITE);

		if (hasImages) {
			int key = App.getInstance().getGameState().getCurrent().getBoardId();
			if (buffer == null || cacheKey != key)
				buildBitmaps(key);
			canvas.drawBitmap(buffer, 0, 0, paint);

			if (state != 0 && highlightBitmap != null) {
				canvas.drawBitmap(highlightBitmap, 0, 0, paint);
			}
		}

		TileSprite frame = frames[state];
		int w2 = frame.sheet.frameWidth / 2, h2 = frame.sheet.frameHeight / 2;
		int l2 = rightAligned ? getWidth() - w2 - offsetRight : w2 + offsetLeft;
		int t2 = h2 + offsetTop;
		// Frame index is elapsed ms times fps over 1000, wrapped by frameCount, e.g. 1000 ms at 15
		// fps with 4 frames gives 15 % 4 = 3.
		int frameIndex = ((int) (SystemClock.uptimeMillis() - startTime)
				* fps / 1000)
				% frame.frameCount;
		frame.draw(canvas, l2, t2, frameIndex);

		// Text sits after the sprite plus padding, or, right-aligned, ends before it; its baseline
		// is the sprite centre plus half the text height.
		int l3 = rightAligned ? getWidth() - offsetRight - frame.sheet.frameWidth
				- drawPadding - textBounds.width() : offsetLeft
				+ frame.sheet.frameWidth + drawPadding;
		int t3 = t2 + (textBounds.bottom - textBounds.top) / 2;
		paint.setColor(getTextColors().getDefaultColor());

		// The shadow is set and cleared around the text because this is the TextView's own paint,
		// reused on the next draw.
		paint.setShadowLayer(shadowRadius, shadowRadius, shadowRadius,
				Color.BLACK);
		canvas.drawText(label, l3, t3, paint);
		paint.clearShadowLayer();
	}

	protected void buildBitmaps(int key) {
		Bitmap selected = BitmapCache.getBitmap(IdRes.image_stateview_selected);

		cacheKey = key;
		int w = getWidth(), h = getHeight();
		// Bitmaps are reallocated only when the view size changed; otherwise they are cleared and
		// reused.
		if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
			if (buffer != null) {
				buffer.recycle();
				if (highlightBitmap != null)
					highlightBitmap.recycle();
			}
			buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			highlightBitmap = selected != null ? Bitmap.createBitmap(w, h,
					Bitmap.Config.ARGB_8888) : null;
		} else {
			buffer.eraseColor(Color.TRANSPARENT);
			if (highlightBitmap != null)
				highlightBitmap.eraseColor(Color.TRANSPARENT);
		}

		int r = 0, g = 0, b = 0;
		Bitmap mask = BitmapCache.getBitmap(IdRes.image_stateview_mask);
		Bitmap surface = BitmapCache.instance.secondarySurface;
		if (surface != null && mask != null) {
			if (mask.getWidth() < w)
				w = mask.getWidth();
			if (mask.getHeight() < h)
				h = mask.getHeight();
			// The mask is centred in a cell, and its row in the secondary surface is picked by
			// playerIndex, e.g. cellHeight 60, mask height 40, player 2 gives dy = 10 + 60 = 70.
			int dx = (BitmapCache.cellWidth - w) / 2;
			int dy = (BitmapCache.cellHeight - h) / 2 + (playerIndex - 1)
					* BitmapCache.cellHeight;

			int[] maskPixels = new int[w], surfacePixels = new int[surface
					.getWidth()];
			// xStart and xEnd clip the columns so x + dx stays inside the surface row.
			int xStart = dx >= 0 ? 0 : -dx;
			int xEnd = w + dx < surface.getWidth() ? w : surface.getWidth()
					- dx;

			for (int y = 0; y < h; y++) {
				mask.getPixels(maskPixels, 0, w, 0, y, w, 1);
				if (y + dy >= 0 && y + dy < surface.getHeight()) {
					surface.getPixels(surfacePixels, 0, surface.getWidth(), 0,
							y + dy, surface.getWidth(), 1);

					for (int x = xStart; x < xEnd; x++) {
						int inPixel = maskPixels[x];
						// Each mask pixel keeps its alpha, while its low byte scales the matching
						// surface pixel; the sums r, g, b total the tinted result.
						int alpha = inPixel & 0xFF000000;
						if (alpha == 0)
							continue;

						int outPixel = surfacePixels[x + dx];
						float luma = (inPixel & 0xff) / 255f;
						int ro = (int) (((outPixel >> 16) & 0xff) * luma + 0.5f);
						if (ro >= 256)
							ro = 255;
						r += ro;
						int go = (int) (((outPixel >> 8) & 0xff) * luma + 0.5f);
						if (go >= 256)
							go = 255;
						g += go;
						int bo = (int) ((outPixel & 0xff) * luma + 0.5f);
						if (bo >= 256)
							bo = 255;
						b += bo;

						maskPixels[x] = alpha | (ro << 16) | (go << 8) | bo;
					}
				}

				buffer.setPixels(maskPixels, 0, w, 0, y, w, 1);
			}
		}

		if (selected != null) {
			// Sums are divided by w*h*255, including transparent pixels, giving mean channels from
			// 0 to 1. Dark backgrounds (mean under 0.33) get a stronger lift, e.g. 0.2 each gives
			// 0.2*714+40 = 182.8 per channel.
			float brightnessMod = 1f / (h * w * 255), Kr = r * brightnessMod, Kg = g
					* brightnessMod, Kb = b * brightnessMod;
			float brightness = 0.33f * (Kr + Kg + Kb);
			float factor = 255 * (brightness < 0.33f ? 2.8f : 0.6f);
			float bias = brightness < 0.33f ? 40f : -20f;
			// Output RGB is that constant tint, and alpha is 0.2 times the sum of the selected
			// image's RGB, e.g. 153 for white.
			float M[] = new float[] { // RGBA 4x5 row-major
			0, 0, 0, 0, Kr * factor + bias, 0, 0, 0, 0, Kg * factor + bias, 0,
					0, 0, 0, Kb * factor + bias, 0.2f, 0.2f, 0.2f, 0, 0, };
			Paint p = new Paint();
			p.setColorFilter(new ColorMatrixColorFilter(M));
			Canvas canvas = new Canvas(highlightBitmap);
			canvas.drawBitmap(selected, 0, 0, p);
		}
	}
}
