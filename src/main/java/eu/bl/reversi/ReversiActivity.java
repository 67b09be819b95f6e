/*
 * Plays Reversi on top of BoardActivity: it loads the sounds, animates applied moves and drives
 * the computer player. A request goes to aiThread, whose evaluateMove copies the board into a
 * private ReversiGame and runs a negamax search. The chosen cell comes back through onAiResult and
 * is played by tryMove like a human move.
 */
package eu.bl.reversi;

import android.os.Bundle;
import android.os.SystemClock;

import eu.bl.common.LayoutRes;
import eu.bl.common.board.BoardActivity;
import eu.bl.common.board.Move;
import eu.bl.common.drawing.BitmapCache;

/**
 * The game screen: Reversi against the computer (mode 3) or between two players (mode 5).
 */
public class ReversiActivity extends BoardActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        layoutId = LayoutRes.ratinggamelayout;
        boardViewId = R.id.board;
        super.onCreate(icicle);
        // no sound pool when the screen went to the splash screen first
        if (soundPool != null) {
            loadSound(-1, R.raw.sound_not_possible);
            loadSound(-2, R.raw.sound_undo);
            // Each side has its own pass key, side minus 10, which keeps it apart from -1 and -2.
            loadSound(1 - 10, R.raw.sound_pass);
            loadSound(2 - 10, R.raw.sound_pass);
            loadSound(resultWin, R.raw.sound_win);
            loadSound(resultLoss, R.raw.sound_loss);
            loadSound(resultDraw, R.raw.sound_draw);
        }
    }

    /**
     * The computer is asked for its move whenever the side to move is its own.
     */
    @Override
    public void playRandomMove() {
        if (!getGameModel().isMyTurn()) {
            aiThread.requestMove();
        }
    }

    /**
     * The placed piece appears and each captured piece turns over.
     */
    @Override
    public void onMoveApplied(int side, int moveX, int moveY, int x, int y, int flags) {
        // The placed cell gets the side's tile 0 and each flipped cell tile 1, stamped with the
        // current time.
        boolean placed = x == moveX && y == moveY;
        boardView.getCell(x, y).setImage(BitmapCache.instance.findTile(side, placed ? 0 : 1), 1, SystemClock.uptimeMillis());
    }

    /**
     * Runs on the AI thread, on a game of its own. Returns the chosen cell, y * 8 + x, or -1.
     */
    @Override
    protected long evaluateMove(int[] boardLayout, int side, int depth) {
        ReversiGame game = new ReversiGame(3);
        System.arraycopy(boardLayout, 0, game.board, 0, game.board.length);
        // Needed after the copy, since search reads the counts, not the board.
        game.countPieces();
        // Lets search hand back the cell; it stays -1 when the side must pass.
        int[] chosen = { -1 };
        search(game, side, depth, chosen);
        return chosen[0];
    }

    @Override
    protected void onAiResult(long cell) {
        if (cell >= 0) {
            // Decodes y * 8 + x: cell 19 gives x = 19 & 7 = 3 and y = 19 >> 3 = 2.
            int x = (int) cell & 7, y = (int) cell >> 3;
            tryMove(x, y, x, y, 0, true);
        }
    }

    /**
     * The lead side can keep over depth plies, the other side answering its best; a finished game
     * counts a hundred times. The best move's cell goes to chosen, when given.
     */
    static int search(ReversiGame game, int side, int depth, int[] chosen) {
        int lead = game.counts[side] - game.counts[3 - side];
        boolean canMove = game.canMove(side);
        if (!canMove && !game.canMove(3 - side)) {
            // Neither side can move, so the game is over: a 40 to 24 finish scores 16 * 100 =
            // 1600.
            return lead * 100;
        }
        if (depth <= 0) {
            return lead;
        }
        if (!canMove) {
            // A pass uses up a ply and picks no cell.
            return -search(game, 3 - side, depth - 1, null);
        }
        int best = Integer.MIN_VALUE;
        // Taken once before the loop and copied back, with the counts redone, after each try, so
        // every candidate starts from the same position.
        int[] board = game.board.clone();
        for (int cell = 0; cell < board.length; cell++) {
            int x = cell & 7, y = cell >> 3;
            if (game.isLegalMove(side, x, y)) {
                game.applyMove(side, new Move(x, y, x, y, 0), null);
                int value = -search(game, 3 - side, depth - 1, null);
                System.arraycopy(board, 0, game.board, 0, board.length);
                game.countPieces();
                // Strict comparison keeps the lowest cell among equal values.
                if (value > best) {
                    best = value;
                    if (chosen != null) {
                        chosen[0] = cell;
                    }
                }
            }
        }
        return best;
    }
}
