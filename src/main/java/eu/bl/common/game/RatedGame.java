package eu.bl.common.game;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.widget.Toast;

import eu.bl.common.StringRes;
import eu.bl.common.base.App;
import eu.bl.common.board.BoardActivity;
import eu.bl.common.board.Move;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Represents a rated game/config and related game-state operations.
 *
 * Holds move history, undo counts, board/side/difficulty settings and
 * helper methods for serialization, rating calculations and UI helpers.
 */
public class RatedGame extends GameConfig {

    /**
     * Entries may be null, because Move.read returns null for a 0 marker. undo skips over such
     * entries.
     */
    public Vector moves = new Vector(); // ходы игры
    public Vector sources = new Vector();
    public Vector targets = new Vector();
    public Vector pointPool = new Vector(); // кэш свободных точек для повторного использования
    public int undoCount = 0; // кол-во откатов ходов игры
    public int[] board;

    // при создании задаем тип игры
    /**
     * @param type тип игры
     */
    public RatedGame (int type){
        super(type);
    }

    /**
     * Check whether the game has ended based on the move count.
     *
     * Uses side/previousSide and the stored move list to determine game completion.
     *
     * @return true if the game ended
     */
    public boolean isFinished(){
        // Checks against the chosen side when rating is active, otherwise against previousSide.
        // Example: with side 2 the game counts as finished once 2 moves exist. Type 4 also
        // requires fewer than 5 undos.
        int side = isRatingActive() ? getSide() : previousSide();
        return ((moves.size() >= side) && (side >= 1))
               ? ((type != 4) || (undoCount < 5))
               : false;
    }

    /**
     * Compute the effective rating for the current game, taking undo counts into account.
     *
     * Uses computeRating() and applies penalty for multiple undos.
     *
     * @return rating value (or a negative value if invalid)
     */
    @Override
    public double getRating(){
        // A negative value from computeRating is passed through unchanged. Otherwise each undo
        // beyond the first costs 0.1. Example: 0.5 with 3 undos gives 0.3. The result never drops
        // below 0.
        double res = 0.0, rating = computeRating();
        if (rating < 0.0) res = rating;
        else {
            res = (undoCount - 1) * 0.1;
            if (res > 0.0) rating -= res;
            res = (rating >= 0.0) ? rating : 0.0;
        }
        return res;
    }

    /**
     * Return the current side index based on move count, accounting for turn rotation.
     *
     * @return current side (1..N)
     */
    public int currentSide(){
        // sideCount must be nonzero. Example: with 2 sides and 3 moves this returns side 2.
        return moves.size() % sideCount + 1;
    }

    /**
     * Return the previous side index based on move count, accounting for turn rotation.
     *
     * @return previous side (1..N)
     */
    public int previousSide(){
        // Example: with 2 sides and 0 moves this gives 2, and with 3 moves it gives 1.
        return (moves.size() + sideCount - 1) % sideCount + 1;
    }

    /**
     * Determine whether it's the local player's turn based on side and difficulty settings.
     *
     * Uses side, difficulty and currentSide() to resolve whose move it is.
     *
     * @return true if it is the local player's turn
     */
    public boolean isMyTurn(){
        // Difficulty 0 treats every turn as local.
        return (difficulty == 0) || (side == currentSide());
    }

    /**
     * Serialize the game config and move history into the provided ByteBuffer.
     *
     * Calls super.write() then writes undoCount, moves count and each Move.
     *
     * @param buf ByteBuffer to write into
     * @return true on success
     */
    @Override
    public boolean write (ByteBuffer buf){
        boolean res = false;
        if (super.write(buf)){
            // The order undoCount, move count, moves must match read.
            buf.putInt(undoCount);
            buf.putInt(moves.size());
            int s = moves.size();
            for (int i = 0; i < s; i++) {
                Move.write(buf, (Move)(moves.get(i)));
            }
            res = true;
        }
        return res;
    }

    /**
     * Load settings when no board has been chosen yet.
     */
    @Override
    public void init(){
        // -2 is the constructor's value for a board not yet chosen.
        if (boardId == -2) loadSettings();
    }

    /**
     * Deserialize game state, undo count and move history from buffer.
     *
     * Calls super.read() and then reads undoCount, move count and each Move object.
     * Invokes replayMoves() after loading.
     *
     * @param buf ByteBuffer to read from
     * @return true on success
     */
    @Override
    public boolean read (ByteBuffer buf){
        boolean res = false;
        if (super.read(buf)){
            // Moves are appended to whatever the list already holds.
            undoCount = buf.getInt();
            int s = buf.getInt();
            for (int i = 0; i < s; i++){
                Move mv = Move.read(buf);
                moves.add(mv);
            }	
            replayMoves();
            res = true;
        }
        return res;
    }

    /**
     * Return whether this game result is considered "rated".
     *
     * Counts the full rounds played by the chosen side plus the undo count.
     *
     * @return true if the game counts towards rating
     */
    @Override
    public boolean isRated(){
        // засчитывается ли результат игры в рейтинг
        boolean res = false;
        // Counts the rounds reached by the chosen side, then adds undos. Example: 2 sides, side 1,
        // 3 moves gives (3+2-1)/2 = 2, so the game is rated. With 1 move it gives 1 and needs at
        // least one undo.
        int i = moves.size() + sideCount - side;
        i = i / sideCount;
        i += undoCount;
        res = i >= 2;
        return res;
    }

    /**
     * Determine if the given side has a move.
     *
     * @param side side index to test
     * @return always false here
     */
    public boolean canMove(int side){
        return false;
    }

    /**
     * Check if the game has its result: no side can move.
     *
     * Iterates sides and uses canMove(i) to find a side that still has a move.
     *
     * @return true if no side can move
     */
    @Override
    public boolean hasResult(){
        // проверим зафиксированность всех сторон получившегося состояния на ход
        boolean res = true;
        for (int i = 1; i <= sideCount; i++) {
            if (canMove(i)){
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Load persistent rating settings and update the current game/snapshot accordingly.
     *
     * Reads preferences, updates difficulty/side, advances the stored side if configured and saves the state.
     */
    public void loadSettings(){
        App app = App.getInstance();
        GameState state = app.getGameState();
        // The score and the state are saved only when a board was already set. saveScore runs
        // before the history is cleared, because the rating depends on that history.
        int oldMode = (boardId == -2) ? 1 : 0;
        boolean showToast = (oldMode == 0) ? saveScore() : false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
        difficulty = side = undoCount = 0;
        moves.clear();
        if (type == 3) {
            // parseInt throws NumberFormatException on a non-numeric preference string.
            setBoard(Integer.parseInt(
                prefs.getString("preference_rating_board", "0")
                )
            );
            side = Integer.parseInt(
                prefs.getString("preference_rating_side", "1")
            );
            difficulty = Integer.parseInt(
                prefs.getString("preference_rating_difficulty", "1")
            );
            // An out-of-range side falls back to 1; side 0 is kept. Switching only stores the side
            // for the next game. Example: 2 sides, side 2 stores 1.
            if (side > sideCount) side = 1;
            if ((side > 0) 
            && prefs.getBoolean("preference_rating_switch_sides", false)) {
                // сторона для следующей игры
                int nextSide = side % sideCount + 1;
                prefs.edit().putString("preference_rating_side", "" + nextSide).commit();
            }
        } else if (type == 5) {
            difficulty = side = 0;
            setBoard(0);
        } else {
            difficulty = side = 1;
            setBoard(0);
        }
        replayMoves();
        if (oldMode == 0) state.save();
        if (showToast) {
            if (type == 3) {
                app.showMessage(
                    StringRes.msg_actual_rating,
                    state.getRating().getScore(),
                    Toast.LENGTH_LONG
                );
            } else {
                app.showMessage(
                    StringRes.msg_actual_zenscore,
                    state.getZenScore().getScore(),
                    Toast.LENGTH_LONG
                );
            }
        }
    }

    /**
     * Rebuild the position by replaying the move history; the base implementation returns 1.
     *
     * @return the side to move next
     */
    public int replayMoves(){
        return 1;
    }

    /**
     * The AI's search depth: one more ply per difficulty level.
     */
    public int getSearchDepth(){
        return difficulty;
    }

    /**
     * Called when no side can move, before the end-of-game handling: the move lists are refreshed.
     */
    public void nextTurn(){
        onBoardChanged(-1, -1);
    }

    /**
     * Record a move made by a side (no-op here).
     *
     * @param side side that made the move
     * @param move the move
     * @param activity board activity
     */
    protected void applyMove(int side, Move move, BoardActivity activity){
    }

    /**
     * Add a move to the history and trigger move recording if BoardActivity provided.
     *
     * Calls applyMove (protected) when activity is not null.
     *
     * @param mv Move to add
     * @param activity optional BoardActivity reference
     */
    public void addMove(Move mv, BoardActivity activity){
        // The side is taken before the move is appended, because currentSide depends on the size
        // of the history.
        if (activity != null) applyMove(currentSide(), mv, activity);
        moves.add(mv);
        onBoardChanged(-1, -1);
    }

    /**
     * Undo moves of the specified side, stepping back a round at a time while the game keeps its
     * result.
     *
     * Skips empty moves, truncates the history and increments undoCount.
     *
     * @param side side whose last moves should be undone
     */
    public void undo(int side){
        // вернемся на последний не зафиксированный ход стороны - иначе мимо
        int i, p;
        i = moves.size();
        // p is the index of this side's latest move. Example: 2 sides, 5 moves, side 1 gives 5 - 1
        // = 4; side 2 gives 3.
        p = i - ((i - side + sideCount) % sideCount + 1);
        do {
            // A null move is skipped by stepping one full round back.
            if ((p >= 0) && (moves.get(p) == null)) p -= sideCount;
            else { 
                // Truncates and keeps stepping back while the game keeps its result. If it reaches
                // p < 0 it returns without counting an undo.
                if (p >= 0) {
                    moves.setSize(p);
                    replayMoves();
                    if (hasResult()) p -= sideCount;
                    else break;
                } else return;
            }
        } while (true);
        undoCount++;
    }

    /**
     * Вызывается после изменения доски (после добавления хода с аргументами -1, -1)
     * @param boardId первый аргумент
     * @param playerNum второй аргумент
     */
    public void onBoardChanged(int boardId, int playerNum){}

    /**
     * Obtain a Point instance from the internal pool or allocate a new one.
     *
     * Useful to avoid repeated allocations when needing temporary coordinate points.
     *
     * @param x x-coordinate
     * @param y y-coordinate
     * @return point set to (x, y)
     */
    public Point obtainPoint(int x, int y){
        Point pnt = null;
        int s = pointPool.size();
        if (s > 0) {
            pnt = (Point)pointPool.lastElement();
            // Takes the last pooled point, so removal is just a shrink.
            pointPool.setSize(s - 1);
            pnt.set(x, y);
        } else pnt = new Point(x, y);
        return pnt;
    }

    /**
     * Return a collection of Point objects back into the internal pool for reuse.
     *
     * Clears the provided Vector after adding items to the pool.
     *
     * @param ptrs Vector containing Point objects to recycle
     */
    public void recyclePoints(Vector ptrs){
        // The caller's vector is emptied; its points now belong to the pool and may be handed out
        // again.
        pointPool.addAll(ptrs);
        ptrs.clear();
    }

}
