/*
 * Draws the Reversi board from the current game position. onGameChanged sets each cell's piece
 * tile, and the base class's drawing hooks add marks for possible moves, the last move and the
 * selected cell. A piece tile is looked up by its side, 1 or 2, and a mark by 3 with its kind, and
 * marks are drawn at the cell's fromX, fromY.
 */
package eu.bl.reversi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;

import eu.bl.common.board.BoardView;
import eu.bl.common.board.Move;
import eu.bl.common.board.PieceAnimation;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.game.RatedGame;

/**
 * The Reversi board: a piece of its side on each taken cell, and the marks of the possible moves,
 * the last move and the selected cell.
 */
public class ReversiBoardView extends BoardView {

    public ReversiBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every cell is set again from the game's board.
     */
    @Override
    public void onGameChanged() {
        super.onGameChanged();
        int[] board = getGamePosition().board;
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                // The board is stored row by row as y * columns + x, while cells is indexed
                // [x][y]; side 0 leaves the cell without an image.
                int side = board[y * columns + x];
                cells[x][y].setImage(side > 0 ? BitmapCache.instance.findTile(side, 0) : null, 0, 0);
            }
        }
        invalidate();
    }

    @Override
    public boolean shouldDrawLastMove(Canvas canvas) {
        RatedGame game = getGamePosition();
        // A pass is stored as a null move, so right after a pass no mark is drawn.
        Move last = game.moves.isEmpty() ? null : (Move) game.moves.lastElement();
        boolean draw = super.shouldDrawLastMove(canvas) && last != null;
        if (draw) {
            mark(canvas, 1, last.toX, last.toY);
        }
        return draw;
    }

    @Override
    public boolean shouldDrawPossibleMoves(Canvas canvas) {
        boolean draw = super.shouldDrawPossibleMoves(canvas);
        if (draw) {
            for (Object cell : getGamePosition().targets) {
                mark(canvas, 0, ((Point) cell).x, ((Point) cell).y);
            }
        }
        return draw;
    }

    @Override
    public void drawOverlay(Canvas canvas) {
        // A negative selectedX means no cell is selected.
        if (selectedX >= 0) {
            mark(canvas, 2, selectedX, selectedY);
        }
    }

    /**
     * kind 0: a possible move, 1: the last move, 2: the selected cell.
     */
    protected void mark(Canvas canvas, int kind, int x, int y) {
        PieceAnimation cell = cells[x][y];
        BitmapCache.instance.findTile(3, kind).draw(canvas, cell.fromX, cell.fromY, 0);
    }
}
