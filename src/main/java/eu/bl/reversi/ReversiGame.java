/*
 * Holds a Reversi position on an 8x8 board stored row-major in a 64-entry array, where 0 is an
 * empty square and 1 or 2 is a player's piece. replayMoves rebuilds the position from the skin's
 * starting cells and the recorded move list. applyMove places a piece and flips bracketed runs
 * through flipDirection, which relies on canFlip to check a run before changing it. countPieces
 * keeps counts current so getPlayerMask and getTitle can report the leader and score.
 * onBoardChanged refills targets with the legal squares for the side to move.
 */
package eu.bl.reversi;

import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import eu.bl.common.base.App;
import eu.bl.common.board.BoardActivity;
import eu.bl.common.board.BoardInfo;
import eu.bl.common.board.BoardSkin;
import eu.bl.common.board.Move;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.drawing.TileDrawable;
import eu.bl.common.drawing.TileSheet;
import eu.bl.common.game.RatedGame;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ReversiGame extends RatedGame {
    
    /**
     * Stored as a single byte after the superclass data; read sign-extends it, so only values from
     * -128 to 127 survive a write and read.
     */
    int savedState;
    
    /**
     * Indexed by cell value: slot 0 counts empty squares, slots 1 and 2 count each player's
     * pieces.
     */
    public int[] counts = new int[3];
    
    public ReversiGame(int type) {
        super(type);
        // Square (x, y) lives at index y * 8 + x, so row 0 fills indices 0 to 7.
        board = new int[64];
    }
    
    @Override
    public int replayMoves() {
        final BoardInfo skin = ((BoardSkin)skinRef.get()).getSkin(boardId);        
        final int[] values = skin.cells;
        for (int i = 0; i < 64; i++) {
            board[i] = values[i];
        }  
        countPieces();
        
        final int sides = skin.sides;
        sideCount = sides;
        // Player 1 moves first; a null entry is a pass that leaves the board alone, but the turn
        // still alternates at the end of the loop.
        int side = 1;
        
        final int mc = moves.size();
        for (int i = 0; i < mc; i++) {
            Move m = (Move) moves.get(i);        
            
            if (m != null)
                applyMove(side, m, null);
            
            side = 3 - side;
        }        
        // The arguments are ignored; the call recomputes the legal targets for the side now to
        // move.
        onBoardChanged(-1, -1);
        countPieces();
        
        // Returns the side to move next, for example 2 after three recorded moves.
        return side;
    }
    
    @Override
    public int getPlayerMask() {
        // Sets bit 1 << player for each player holding the highest count, so a tie sets both.
        // Example: counts 12 and 20 give mask 4; counts 10 and 10 give 2 | 4 = 6; an empty board
        // also gives 6.
        int maxVal = 0;
        int mask = 0;
        for (int i = 1; i < 3; i++) {
            int count = counts[i];
            if (count > maxVal) {
                maxVal = count;
                mask = 1 << i;
            }
            if (count == maxVal) {
                mask |= 1 << i;
            }            
        }
        return mask;
    }
    
    /**
     * Counts pieces of each player and stores data in counts array.
     */
    protected void countPieces() {
        final int[] counts = this.counts;
        
        Arrays.fill(counts, 0);        
        
        int bufSize = board.length;
        for (int i = 0; i < bufSize; i++) {
            final int v = board[i];
            // Cell values must stay within 0 to 2, the indices of counts.
            if (v >= 0) ++counts[v];
        }
    }
    
    // BOARD

    @Override
    public boolean canMove(int side) {
        // Stops at the first legal square; false means the side has to pass.
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (isLegalMove(side, x, y))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onBoardChanged(int x, int y) {
        // Old points are recycled before refilling so targets holds only this turn's moves; x and
        // y are reused as loop counters.
        recyclePoints(targets);
        final int side = currentSide();
        for (y = 0; y < 8; y++) {
            for (x = 0; x < 8; x++) {
                if (isLegalMove(side, x, y)) {
                    targets.add(obtainPoint(x, y));
                }
            }
        }
    }

    @Override
    protected void applyMove(int side, Move m, BoardActivity activity) {
        if (m == null) return;
        final int x = m.toX;
        final int y = m.toY;
        final int id = (y * 8) + x;
        final int[] values = board;
        // The piece is placed before flipping, so every run canFlip finds ends at a piece of the
        // mover's colour.
        values[id] = side;
        if (activity != null) {
            activity.onMoveApplied(side, x, y, x, y, 0);
        }
        int dx, dy;
        for (dx = -1; dx < 2; dx++) {
            for (dy = -1; dy < 2; dy++) {
                // The dx = dy = 0 pass does nothing: canFlip sees the mover's own piece on the
                // starting square, not an opponent.
                flipDirection(side, m, activity, x, y, dx, dy);
            }
        }
        
        countPieces();
    }

    protected void flipDirection(int side, Move m, BoardActivity activity, int x, int y, int dx, int dy) {
        // The whole run is checked first, so a run that ends at an empty square or the board edge
        // flips nothing.
        if (!canFlip(side, x, y, dx, dy)) return;
        
        final int opponent = 3 - side;
        
        final int[] values = board;
        do {
            x += dx;
            y += dy;
            if (x < 0 || x > 7 || y < 0 || y > 7)
                return;
            
            final int id = (y * 8) + x;
            if (values[id] != opponent)
                return;
            // Each flipped square is reported together with the square the move was placed on.
            if (activity != null) activity.onMoveApplied(
                      side, m.toX, m.toY, 
                      x, y, 0);
              
            values[id] = side;
        } while (true);
    }
    
    @Override
    public Drawable getBoardIcon(int player, Drawable d) {
        
        final int themeId = Integer.parseInt(PreferenceManager
                .getDefaultSharedPreferences(
                        App.getInstance().getApplicationContext())
                .getString("preference_display_theme", "0")); 

        // Two tiles per theme, one per player: theme 1, player 2 gives index 1 * 2 + 2 - 1 = 3.
        final int index = (themeId * 2) + player - 1;
        final TileSheet sheet = BitmapCache.getDrawable(R.id.atlas_sides);

        // An existing TileDrawable is updated in place rather than replaced.
        if (d instanceof TileDrawable) {
            ((TileDrawable) d).update(sheet, index, 1.0f);
        } else {
            d = new TileDrawable(sheet, index, 1.0f);
        }        
        
        return d;
    }
    
    @Override
    public String getTitle() {
        final String title;                

        if (isRated() && (isRatingActive() || hasResult())) {
            int first = counts[1];
            int second = counts[2];
            
            // the leading player is credited with the empty squares
            if (first > second) {                
                // Example: counts 30 and 20 show "44 - 20"; counts 20 and 30 take the else branch
                // and show "20 - 44".
                first = 64 - second;
            } else {                
                second = 64 - first;
            }        
            
            title = first + " - " + second;
        } else {
            // A dash is shown for unrated games, or for rated ones with rating inactive and no
            // result.
            title = "-";
        }
        
        return title;
    }
    
    @Override
    public boolean write(ByteBuffer w) {
        if (!super.write(w))
            return false;
        
        // Appended after the superclass data, so read must take it back in the same order.
        w.put((byte) savedState);
        
        return true;
    }
    
    @Override
    public boolean read(ByteBuffer r) {
        if (!super.read(r))
            return false;
        
        savedState = r.get();
        
        return true;
    }    
    
    public boolean isLegalMove(int side, int x, int y) {
        final int id = (y << 3) + x;        
        // Occupied squares are never legal; x and y must lie in 0 to 7 or the index leaves the
        // array.
        if (board[id] != 0) return false;
        
        for (int dy = -1; dy < 2; dy++) {
            for (int dx = -1; dx < 2; dx++) {
                if (canFlip(side, x, y, dx, dy))                
                    return true;
            }
        }
        return false;
    }

    public boolean canFlip(int side, int x, int y, int dx, int dy) {
        x += dx;
        y += dy;
        // A neighbour off the board cannot start a capture.
        if (x < 0 || x > 7 || y < 0 || y > 7) return false;
                
        side = 3 - side;
        
        final int[] values = board;        
        
        // The adjacent square must hold an opponent piece, otherwise nothing is bracketed in this
        // direction.
        if (values[(y << 3) + x] != side) return false;
        
        while (true) {
            x += dx;
            y += dy;
            if (x < 0 || x > 7 || y < 0 || y > 7) return false;            
            
            // If we encountered a blank space, it's not a valid capture
            // If we found our own piece, it is a valid capture
            final int o = values[(y << 3) + x];
            // Keep walking over opponent pieces. Example: side 1 at (2,3) with dx = 1 and pieces
            // 2, 2, 1 at (3,3), (4,3) and (5,3) returns true; if (5,3) were empty it returns
            // false.
            if (o == side) continue;            
            return o != 0;
        }        
    }


}
