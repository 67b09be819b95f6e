package eu.bl.common.board;

import android.graphics.Canvas;
import android.graphics.Rect;

import eu.bl.common.drawing.TileSprite;

/**
 * Stores the state of a single piece image.
 */
public final class PieceAnimation {


    /**
     * Move speed in pixels per second along the longer axis, used by every move type except 2.
     */
    public static int animationSpeed = 0;

    public int fromX;
    public int fromY;
    public int offsetX;
    public int offsetY;
    public int deltaX;
    public int deltaY;
    public long moveStart;
    public long animStart;
    public TileSprite pieceImage;
    public TileSprite movingImage;
    /**
     * Animation types: 0 is a static frame, 1 and 2 play once and hold the last frame, and 3
     * loops. Type 2 also times the move from the sprite's frame count.
     */
    public int moveType;
    public int animType;
    public byte state = 0;
    public boolean dirty = false;
    public boolean moveDirty = false;
    public boolean pieceDirty = false;
    public PieceAnimation nextAnim;

    /**
     * Free all expensive references in this object
     */
    public void clear() {
        nextAnim = null;
        movingImage = null;
        pieceImage = null;
    }

    /**
     * Grows dirtyBox to cover the piece and both the current and final positions of its moving
     * image. A missing image clears its own dirty flag.
     */
    public void drawRect(Rect dirtyBox, long now) {

        // First, expand the bounding box to include the existing position of the piece.
        if (pieceDirty) {
            if (pieceImage != null) {
                pieceImage.expandBounds(dirtyBox, fromX, fromY);
            } else {
                pieceDirty = false;
                dirty = moveDirty;
            }
        }

        // Then, expand the bounding box to match its coordinates at the current frame
        if (moveDirty) {
            if (movingImage != null) {
                movingImage.expandBounds(dirtyBox, fromX + offsetX, fromY + offsetY);
                if (offsetX != deltaX || offsetY != deltaY) {
                    movingImage.expandBounds(dirtyBox, fromX + deltaX, fromY + deltaY);
                }
            } else {
                moveDirty = false;
                dirty = pieceDirty;
            }

        }
    }

    protected int frameIndex(int type, TileSprite sprite, long startTime, long now) {
        int frameIndex = 0;
        if (type == 0) {

            // Static bitmap, just leave it
        } else {
            // 30 frames per second. For example, 500 ms after the start gives frame 15.
            int multiplier = 30;

            // Default rate
            frameIndex = (int) (((now - startTime) * multiplier) / 1000);
            int count = sprite.frameCount;
            if (type == 3) {
                // Type 3 wraps around, so with 8 frames, frame 15 becomes 7. Other types stop at
                // the last frame.
                frameIndex %= count;
            } else if (frameIndex >= count) {
                frameIndex = count - 1;
            }
        }
        return frameIndex;
    }

    protected boolean hasNextFrame(int type, TileSprite sprite, int frameIndex) {
        if (sprite != null && type != 0) {
            // A looping type always has a next frame, so that image stays dirty and is redrawn
            // every frame.
            return type == 3 || frameIndex + 1 < sprite.frameCount;
        }
        return false;
    }

    /**
     * Blits an image to the given graphics object
     * @param g The canvas context to use
     * @param now The system time
     */
    public void drawPiece(Canvas g, long now) {
        int frameIndex = 0;
        if (pieceImage != null) {
            frameIndex = frameIndex(animType, pieceImage, animStart, now);
            pieceImage.draw(g, fromX, fromY, frameIndex);
        }

        // If the animator has not finished, remember to come back next frame
        pieceDirty = hasNextFrame(animType, pieceImage, frameIndex);
        dirty = pieceDirty || moveDirty;
    }

    /**
     * Blits an image to the given graphics object
     * @param g The canvas context to use
     * @param now The system time
     */
    public void drawMove(Canvas g, long now) {
        if (movingImage == null) {
            moveDirty = false;
            dirty = pieceDirty;
        } else {
            int frameIndex = frameIndex(moveType, movingImage, moveStart, now);
            // By default the image is drawn at its full delta, the end of the move. The offsets
            // are only replaced while the move is still partway along.
            offsetX = deltaX;
            offsetY = deltaY;

            // Calculate the position along the move
            if (deltaX != 0 || deltaY != 0) {
                int range = Math.max(Math.abs(deltaX), Math.abs(deltaY));
                int position = (int) (now - moveStart);
                if (moveType == 2) {
                    // The move lasts frameCount / 30 seconds whatever the distance. For example,
                    // with 10 frames and a range of 64, 200 ms gives 200*64*30/10000 = 38, and 64
                    // is reached at about 333 ms.
                    position = (position * range * 30) / (movingImage.frameCount * 1000);
                } else {
                    // For example, a speed of 300 after 100 ms gives 30 pixels.
                    position = (position * animationSpeed) / 1000;
                }

                // Only need to calculate if it is in the middle of the line
                if (position < range) {
                    // Linear steps along the line. Integer division rounds toward zero.
                    offsetX = (deltaX * position) / range;
                    offsetY = (position * deltaY) / range;
                }
            }

            // Blit the image
            movingImage.draw(g, fromX + offsetX, fromY + offsetY, frameIndex);
            // Stays dirty until the move reaches its delta and the animation has no frame left.
            moveDirty = offsetX != deltaX || offsetY != deltaY || hasNextFrame(moveType, movingImage, frameIndex);
            dirty = pieceDirty || moveDirty;
        }
    }

    /**
     * If this is the piece's final move frame, take any chained animation into account
     * @param now The system time
     */
    public void chainNext(long now) {
        // Chaining only happens once this piece's move has finished.
        boolean doChain = !moveDirty && nextAnim != null;
        if (doChain) {
            PieceAnimation next = nextAnim;
            nextAnim = null;

            // Select suitable sample frames for (final move) -> (next move)
            TileSprite nextMove;
            if (movingImage == null || movingImage.getNext() == null) {
                nextMove = movingImage;
            } else {
                nextMove = movingImage.getNext();
            }
            TileSprite prevMove = movingImage;

            // Reduce the overlapping animation back to a piece
            setMove(null, 0, now, 0, 0, null);

            // prevMove can't be null past this test, because a null moving image makes nextMove
            // null. A sprite from another sheet loops as the next piece's image, and one from the
            // same sheet plays as its move with zero delta.
            if (nextMove == null || nextMove.frameCount == 1) {
                next.setImage(nextMove, 0, now);
            } else if (prevMove.sheet != nextMove.sheet) {
                next.setImage(nextMove, 3, now);
            } else {
                next.setMove(nextMove, 1, now, 0, 0, next);
            }
            next.dirty = true;
            next.pieceDirty = true;
            dirty = true;
            pieceDirty = true;
        }
    }

    /**
     * Assign a bitmap to the final position of the piece.
     * @param image The new image (or null) for its final position
     * @param type The type of animation
     * @param startTime The system time for the best animation effect
     */
    public void setImage(TileSprite image, int type, long startTime) {
        if (image == null || image.frameCount == 1) {
            type = 0;
        }
        // Types 1 and 2 restart even with the same image, so the animation plays again. Types 0
        // and 3 with unchanged input are left running.
        if (pieceImage != image || animType != type || type == 1 || type == 2) {
            dirty = true;
            pieceDirty = true;
            animType = type;
            pieceImage = image;
            animStart = startTime;
        }
    }

    /**
     * Assign a bitmap and initial position to the piece's moving image
     * @param image The new image (or null)
     * @param type The type of animation
     * @param startTime The system time for the best animation effect
     * @param deltaX The source x coordinate relative to this piece's position
     * @param deltaY The source y coordinate relative to this piece's position
     * @param trackedPiece The piece to update again after the move ends
     */
    public void setMove(TileSprite image, int type, long startTime, int deltaX, int deltaY, PieceAnimation trackedPiece) {
        // Turn missing and single-frame animations into non-moving bitmaps
        if (image == null || image.frameCount == 1) {
            type = 0;
        }
        // A tracked piece, or an existing chain, always resets the move so the chain is rebuilt.
        if (movingImage != image || moveType != type || type == 1 || type == 2 || this.deltaX != deltaX || this.deltaY != deltaY || trackedPiece != null || nextAnim != null) {
            dirty = true;
            moveDirty = true;
            moveType = type;
            movingImage = image;
            moveStart = startTime;
            this.deltaX = deltaX;
            this.deltaY = deltaY;
            this.offsetX = 0;
            this.offsetY = 0;
            nextAnim = trackedPiece;
        }
    }
}
