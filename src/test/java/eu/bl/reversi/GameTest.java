/*
 * Plays Reversi through the real screens under Robolectric. Each test launches to the main menu,
 * opens the game screen on a position built from a move table, and acts by taps, keys and menu
 * clicks. Time passes through AppDriver.runUntil, which also lets the computer's search thread
 * run, so waits on the computer are conditions with a timeout. WatchedScreen stands in for the
 * game screen where a test must hold the search and see what it was given.
 */
package eu.bl.reversi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.bl.common.IdRes;
import eu.bl.common.base.App;
import eu.bl.common.board.BoardView;
import eu.bl.common.board.Move;
import eu.bl.common.board.PieceAnimation;
import eu.bl.common.dialog.GameResultDialog;
import eu.bl.common.dialog.RatingDialog;
import eu.bl.common.drawing.BitmapCache;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** A game player 1 wins by taking every piece, with the winning move last. */
    static final int[][] PLAYER1_TAKES_ALL = { { 3, 2 }, { 2, 2 }, { 1, 2 }, { 3, 1 }, { 4, 0 }, { 3, 5 }, { 3, 6 }, { 4, 2 }, { 5, 3 } };
    /**
     * A game player 2 wins by taking every piece, with the winning move last, played in the
     * two-player mode.
     */
    static final int[][] PLAYER2_TAKES_ALL = { { 3, 2 }, { 2, 2 }, { 1, 2 }, { 4, 2 }, { 5, 4 }, { 0, 2 }, { 2, 3 }, { 4, 5 }, { 5, 3 }, { 6, 3 } };
    /** After the last of these moves player 2 has no move, player 1 has. */
    static final int[][] PLAYER2_MUST_PASS = { { 3, 2 }, { 2, 2 }, { 1, 2 }, { 1, 1 }, { 2, 3 }, { 0, 2 }, { 0, 0 }, { 4, 2 }, { 0, 1 }, { 2, 4 }, { 0, 3 } };

    /** The game screen, holding the computer's searches until the test lets them go. */
    public static class WatchedScreen extends ReversiActivity {
        /**
         * Polled on the search thread and set by the test thread, hence volatile.
         */
        volatile boolean go;
        /**
         * Counts calls to evaluateMove, one for each search that runs.
         */
        final AtomicInteger searches = new AtomicInteger();
        volatile boolean boardChangedDuringSearch;
        volatile Thread searcher;

        @Override
        protected long evaluateMove(int[] boardLayout, int side, int depth) {
            searches.incrementAndGet();
            // Kept so the test can wake this thread later.
            searcher = Thread.currentThread();
            // A copy taken on entry, compared after the wait to see whether the array changed
            // while the search was held.
            int[] before = boardLayout.clone();
            // sleeps, as a search takes time, and leaves the thread's wakeups alone
            while (!go) {
                AppDriver.sleep(5);
            }
            boardChangedDuringSearch |= !Arrays.equals(before, boardLayout);
            // The real search then runs on the array as it is now.
            return super.evaluateMove(boardLayout, side, depth);
        }
    }

    Activity menu;

    @Before
    public void launch() {
        AppDriver.setDeviceId("5eed0f0d1ce0ba5e");
        menu = AppDriver.launch();
    }

    /** Opens the game screen from its menu row (0 against the computer, 1 two players) on a game of the first count moves. */
    ReversiActivity open(int row, int[][] moves, int count) {
        // Row 0 plays mode 3 against the computer, and row 1 mode 5 for two players.
        ReversiGame game = (ReversiGame) App.getInstance().getGameState().getGame(row == 0 ? 3 : 5);
        game.init();
        for (int i = 0; i < count; i++) {
            // Each move is a placement from -1, -1, and replayMoves then rebuilds the board from
            // the list.
            game.moves.add(new Move(-1, -1, moves[i][0], moves[i][1], 0));
        }
        game.replayMoves();
        ReversiActivity screen = AppDriver.openFromMenu(menu, row);
        // 300 ms lets the screen come up and draw before the test acts.
        AppDriver.run(screen, 300);
        return screen;
    }

    static BoardView board(Activity screen) {
        return screen.findViewById(R.id.board);
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Plays the last move of the game and returns the end-of-game dialog, shown and focused. */
    Dialog finish(ReversiActivity screen, int[][] moves) {
        int[] last = moves[moves.length - 1];
        AppDriver.tap(board(screen), last[0], last[1]);
        // Waits up to 2 seconds for any dialog.
        AppDriver.runUntil(screen, () -> ShadowDialog.getLatestDialog() != null, 2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog is given window focus by hand before the test reads it.
        dialog.onWindowFocusChanged(true);
        return dialog;
    }

    @Test
    public void boardShowsThePossibleMovesAndTheSideToMove() {
        ReversiActivity screen = open(0, null, 0);
        BoardView board = board(screen);
        // (3, 2) is one of player 1's opening moves.
        PieceAnimation possible = board.getCell(3, 2);

        Bitmap picture = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(picture));
        // The possible-move mark is drawn at that cell's point, the empty corner (0, 0) draws
        // nothing there, and (3, 3) holds a starting piece.
        assertEquals(0xff, Color.red(picture.getPixel(possible.fromX, possible.fromY)));
        assertEquals(0, picture.getPixel(board.getCell(0, 0).fromX, board.getCell(0, 0).fromY));
        assertNotNull(board.getCell(3, 3).pieceImage);
        // Player 1 is to move, so only its state view shows yellow.
        assertTrue(AppDriver.yellowPixels(screen.findViewById(IdRes.state_player1)) > 0);
        assertEquals(0, AppDriver.yellowPixels(screen.findViewById(IdRes.state_player2)));

        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("preference_display_show_possible_moves", false).commit();
        // The focus change makes the board read the preference again, after which no mark is
        // drawn.
        board.onWindowFocusChanged(true);
        picture.eraseColor(0);
        board.draw(new Canvas(picture));
        assertEquals(0, picture.getPixel(possible.fromX, possible.fromY));
    }

    @Test
    public void humanMoveFlipsTheClosedInPieces() {
        ReversiActivity screen = open(0, null, 0);
        ReversiGame game = AppDriver.game();

        // (0, 0) is no legal move, so nothing is played.
        AppDriver.tap(board(screen), 0, 0);
        assertEquals(0, game.moves.size());
        // from the middle cell (4, 4) to (2, 3) by keys
        for (int key : new int[] { KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_ENTER }) {
            // Left to (3, 4), up to (3, 3), left to (2, 3), then Enter plays there.
            board(screen).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals(1, game.moves.size());
        assertEquals(1, game.board[3 * 8 + 2]);
        assertEquals(1, game.board[3 * 8 + 3]);
        // counts holds empty cells, side 1 and side 2: the opening 2 to 2 becomes 4 to 1 after one
        // flip, leaving 59 empty cells.
        assertArrayEquals(new int[] { 59, 4, 1 }, game.counts);
    }

    @Test
    public void computerAnswersWithALegalMove() {
        ReversiActivity screen = open(0, null, 0);
        ReversiGame game = AppDriver.game();

        AppDriver.tap(board(screen), 2, 3);
        Set<Point> legal = new HashSet<>();
        // Right after the move the targets are the computer's legal answers, copied before the
        // game changes them.
        for (Object cell : game.targets) {
            legal.add(new Point((Point) cell));
        }
        assertTrue(AppDriver.runUntil(screen, () -> game.moves.size() == 2, 10000));
        Move answer = (Move) game.moves.get(1);
        assertTrue(legal.contains(new Point(answer.toX, answer.toY)));
        // After the answer the turn is the player's again.
        assertTrue(game.isMyTurn());
    }

    @Test
    public void computerSearchesEachRequestOnceOnItsOwnBoard() {
        ((ReversiGame) App.getInstance().getGameState().getGame(3)).init();
        shadowOf((ListView) menu.findViewById(android.R.id.list)).performItemClick(0);
        // The intent the menu row started is sent to WatchedScreen instead.
        WatchedScreen screen = AppDriver.start(shadowOf(menu).getNextStartedActivity().setClass(menu, WatchedScreen.class));
        AppDriver.run(screen, 300);
        ReversiGame game = AppDriver.game();

        // the player takes the move back while the computer searches, and plays another
        AppDriver.tap(board(screen), 2, 3);
        // The first search is now held inside evaluateMove.
        assertTrue(AppDriver.runUntil(screen, () -> screen.searches.get() == 1, 2000));
        shadowOf(screen).clickMenuItem(IdRes.game_undo);
        screen.onWindowFocusChanged(true);
        AppDriver.run(screen, 300);
        AppDriver.tap(board(screen), 4, 5);
        // Releases the searches: the first one, started for the undone position, must not have its
        // answer played.
        screen.go = true;
        assertTrue(AppDriver.runUntil(screen, () -> game.moves.size() == 2, 10000));
        // The search worked on an array that neither the undo nor the new move changed.
        assertFalse(screen.boardChangedDuringSearch);

        // a wakeup without a request starts no search
        LockSupport.unpark(screen.searcher);
        AppDriver.run(screen, 300);
        // Two searches: the held one and the one after the move at (4, 5).
        assertEquals(2, screen.searches.get());
        // The game opens with the player's move at (4, 5), not the undone (2, 3).
        assertEquals(4, ((Move) game.moves.get(0)).toX);
    }

    @Test
    public void sideWithoutMovePassesAndIsAnnounced() {
        // All but the last move, which the test plays by a tap.
        ReversiActivity screen = open(0, PLAYER2_MUST_PASS, PLAYER2_MUST_PASS.length - 1);
        ReversiGame game = AppDriver.game();

        int[] last = PLAYER2_MUST_PASS[PLAYER2_MUST_PASS.length - 1];
        AppDriver.tap(board(screen), last[0], last[1]);
        // The pass is stored as one more move, a null one.
        assertEquals(PLAYER2_MUST_PASS.length + 1, game.moves.size());
        assertNull(game.moves.lastElement());
        // After the pass the player moves again.
        assertTrue(game.isMyTurn());
        assertEquals("Player 2 has no move and passes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endDialogShowsTheWinnerAndTheRatingCalculation() {
        ReversiActivity screen = open(0, PLAYER1_TAKES_ALL, PLAYER1_TAKES_ALL.length - 1);

        Dialog dialog = finish(screen, PLAYER1_TAKES_ALL);
        assertTrue(dialog instanceof RatingDialog);
        assertEquals("You win!", text(dialog, IdRes.title_text));
        // Player 1 holds all 64 pieces.
        assertEquals("64 - 0", text(dialog, IdRes.title_gamestat));
        assertEquals("Rating calculation", text(dialog, IdRes.calculation_title));
        assertEquals("0\n200\n0\n1.0", text(dialog, IdRes.calculation_values));
        assertEquals("12", text(dialog, IdRes.calculation_result));
        assertEquals("200", text(dialog, IdRes.nextgame_computer_rating));
    }

    @Test
    public void newGameAfterAWonRatedGameRaisesTheRating() {
        ReversiActivity screen = open(0, PLAYER1_TAKES_ALL, PLAYER1_TAKES_ALL.length - 1);
        Dialog dialog = finish(screen, PLAYER1_TAKES_ALL);

        // The new game button applies the change of 12 shown in the dialog, starts an empty game
        // and closes the dialog.
        dialog.findViewById(IdRes.game_new_game).performClick();
        assertEquals(12, App.getInstance().getGameState().getRating().getScore());
        assertEquals("Your rating is now 12", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppDriver.game().moves.size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void undoGivesThePlayerTheTurnBackOnTheEarlierBoard() {
        ReversiActivity screen = open(0, null, 0);
        ReversiGame game = AppDriver.game();
        int[] start = game.board.clone();
        AppDriver.tap(board(screen), 2, 3);
        assertTrue(AppDriver.runUntil(screen, () -> game.moves.size() == 2, 10000));

        // One undo takes back both the player's move and the computer's answer, and undoCount
        // counts it once.
        shadowOf(screen).clickMenuItem(IdRes.game_undo);
        assertEquals(0, game.moves.size());
        assertArrayEquals(start, game.board);
        assertEquals(1, game.undoCount);
        assertTrue(game.isMyTurn());
    }

    @Test
    public void twoPlayerGameEndsInTheResultDialogNamingTheWinner() {
        ReversiActivity screen = open(1, PLAYER2_TAKES_ALL, PLAYER2_TAKES_ALL.length - 1);

        Dialog dialog = finish(screen, PLAYER2_TAKES_ALL);
        // The two-player mode ends in GameResultDialog rather than RatingDialog.
        assertTrue(dialog instanceof GameResultDialog);
        assertEquals("Player 2 wins", text(dialog, IdRes.title_text));
        assertEquals("0 - 64", text(dialog, IdRes.title_gamestat));
    }

    @Test
    public void gameLeftAndStartedAgainGoesOnFromItsPosition() {
        ReversiActivity screen = open(0, null, 0);
        AppDriver.tap(board(screen), 2, 3);
        assertTrue(AppDriver.runUntil(screen, () -> AppDriver.game().moves.size() == 2, 10000));
        int[] position = AppDriver.game().board.clone();
        // The screen goes through pause, stop and destroy, as when the user leaves it.
        AppDriver.controller(screen).pause().stop().destroy();

        // the app started again
        App.getInstance().loadResources();
        // The reloaded game keeps both moves, its board and the player's turn, and the new screen
        // draws the piece at (2, 3).
        ReversiActivity again = AppDriver.openFromMenu(menu, 0);
        assertEquals(2, AppDriver.game().moves.size());
        assertArrayEquals(position, AppDriver.game().board);
        assertTrue(AppDriver.game().isMyTurn());
        assertNotNull(board(again).getCell(2, 3).pieceImage);
    }

    @Test
    public void soundPlaysOnlyWhenItIsOn() {
        ReversiActivity screen = open(0, null, 0);

        // Key -1 is the sound onCreate loaded for a move that is not possible.
        assertNotEquals(0, screen.playSound(-1, 1f, 0));
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("preference_sound_sound", false).commit();
        // onContentRefresh makes the screen read the sound preference again.
        screen.onContentRefresh();
        assertEquals(0, screen.playSound(-1, 1f, 0));
    }

    @Test
    public void themeSwitchSelectsItsFramesAndDrawsTheBoardAgain() {
        ReversiActivity screen = open(0, null, 0);
        BoardView board = board(screen);
        // A point 18 pixels into the board, read from the shared surface the board is drawn on.
        int x = board.getLeft() + 18, y = board.getTop() + 18;
        assertEquals(0xff2e8b57, BitmapCache.instance.surface.getPixel(x, y));

        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("preference_display_theme", "1").commit();
        // The focus change makes the screen read the theme preference and draw the board again.
        screen.onWindowFocusChanged(true);
        assertEquals(1, BitmapCache.instance.themeIndex);
        assertEquals(0xffc8a165, BitmapCache.instance.surface.getPixel(x, y));
    }
}
