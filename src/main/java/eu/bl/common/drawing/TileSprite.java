/*
 * Plays a run of consecutive frames from a TileSheet, decoded from a packed integer, and draws a
 * chosen step of that run centered on a point. Sprites of one sequence are built first and then
 * linked by index to the sprite that follows. That link is held only weakly, so getNext returns
 * null when there is no link or the next sprite has been collected.
 */
package eu.bl.common.drawing;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.lang.ref.WeakReference;
import java.util.Vector;

public final class TileSprite {

    public TileSheet sheet;

    public int frameCount;
    protected int startFrame;
    protected int offsetX;
    protected int offsetY;

    protected boolean reversed;

    protected Rect srcRect;
    protected Rect dstRect;

    WeakReference next;

    /**
     * Bits 16 to 23 give the first frame and bits 8 to 15 the last, each clamped to the sheet's
     * last frame. For example, from 5 and to 2 gives four frames played backwards: 5, 4, 3, 2.
     */
    public TileSprite(final int param, final TileSheet sheet) {
        this.sheet = sheet;
        int from = (param >> 16) & 0xFF;
        int to   = (param >>  8) & 0xFF;

        // Bounds check
        if (from >= sheet.frameCount) {
            from = sheet.frameCount - 1;
        }
        if (to >= sheet.frameCount) {
            to = sheet.frameCount - 1;
        }

        this.frameCount = (from > to ? from - to : to - from) + 1;
        this.startFrame = from;
        this.reversed = (from > to);

        // Reused on every draw
        this.srcRect = new Rect(0, 0, sheet.scaledFrameWidth, sheet.scaledFrameHeight);
        this.dstRect = new Rect(0, 0, sheet.frameWidth, sheet.frameHeight);
    }

    public TileSprite getNext() {
        TileSprite ts = null;
        if (next != null) {
            ts = (TileSprite)next.get();
        }
        return ts;
    }

    /**
     * Only the low byte is used as an index. An index past the sequence end, or one pointing at
     * this sprite, leaves any earlier link unchanged.
     */
    public void link(int nextIndex, final Vector sequences) {
        nextIndex = (nextIndex & 0xFF);

        if (nextIndex < sequences.size()) {
            TileSprite tp = (TileSprite)sequences.get(nextIndex);
            if (tp != this) {
                next = new WeakReference(tp);
            }
        }
    }

    /**
     * The sprite's center sits offsetX/2 and offsetY/2 from the given point, matching where draw
     * places it.
     */
    public void expandBounds(final Rect bounds, int x, int y) {
        // Grow the bounds by half a frame (plus one) around the sprite center
        int hw = sheet.frameWidth / 2 + 1;
        int hh = sheet.frameHeight / 2 + 1;

        x += offsetX / 2;
        y += offsetY / 2;

        bounds.union(x-hw, y-hh);
        bounds.union(x+hw, y+hh);
    }

    public void draw(Canvas canvas, int x, int y, int frame_id) {
        // Steps at or past frameCount draw nothing. A one-frame sheet keeps the source rectangle
        // at its first cell.
        if (frame_id < frameCount) {
            // Prepare graphics
            if (sheet.frameCount != 1) {
                int frame = startFrame + (reversed ? -frame_id : frame_id);
                int cell_x = frame % sheet.columns;
                int cell_y = frame / sheet.columns;

                srcRect.offsetTo(cell_x*sheet.scaledFrameWidth, cell_y*sheet.scaledFrameHeight);
            }

            // The center lands near x + offsetX/2, y + offsetY/2; integer halving can move it by a
            // pixel.
            dstRect.offsetTo(x - (sheet.frameWidth-offsetX)/2,
                             y - (sheet.frameHeight-offsetY)/2);

            canvas.drawBitmap(sheet.getBitmap(), srcRect, dstRect, null);
        }
    }
}
