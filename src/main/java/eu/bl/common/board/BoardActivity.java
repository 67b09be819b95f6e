package eu.bl.common.board;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import eu.bl.common.DrawableRes;
import eu.bl.common.IdRes;
import eu.bl.common.MenuRes;
import eu.bl.common.SoundActivity;
import eu.bl.common.StringRes;
import eu.bl.common.base.App;
import eu.bl.common.dialog.GameResultDialog;
import eu.bl.common.dialog.RatingDialog;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.game.GameEntry;
import eu.bl.common.game.RatedGame;
import eu.bl.common.preference.Preferences;

import java.util.Random;

/**
 * Board game screen. AI moves are computed on an AiThread; an AI move that arrives while the board
 * can't take it is kept in pendingMove, and pass and end-of-game handling are posted on
 * delayHandler with delays.
 */
public class BoardActivity extends SoundActivity {

    protected static long lastMoveTime = 0;
    protected static long lastAiTime = 0;

    protected AiThread aiThread;
    protected StateView[] playerStateViews;
    protected Runnable endgameTask;
    protected Runnable delayedMoveTask;
    /**
     * A fromX of -1 means no queued move. DelayedMoveTask and releaseResources both rely on that
     * marker.
     */
    protected Move pendingMove = new Move();
    protected BoardView boardView;

    /**
     * 0 means the board has not been set up for the current game yet, so the next focus gain calls
     * resetBoard. tryMove and resetBoard move it to 1, and undoMove and newGame put it back to 0.
     */
    protected int turnPhase;
    protected int boardViewId;
    protected int layoutId;
    protected int gameMode;

    /**
     * Indexed by game.previousSide(), so sides run from 1 to 3 and index 0 is only a placeholder.
     */
    static final int[] passPlayerResIds = new int[] {
            0, StringRes.pass_player1, StringRes.pass_player2, StringRes.pass_player3
    };

    /**
     * Called when the activity is created
     * @param icicle Bundle containing the old game state
     */
    @Override
    protected void onCreate(Bundle icicle) {
        // When the splash redirect happens, none of the fields below are set and they stay null.
        if (redirectToSplashIfNeeded(icicle)) {
        } else {
            updateTheme();
            aiThread = new AiThread(this);
            aiThread.start();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The "param" extra selects the game mode, and -1 means it is absent, which keeps
                // the current mode. openPreferences sends gameMode under the same key.
                int mode = extras.getInt("param", -1);
                if (mode != -1) {
                    getGameState().selectEntry(mode);
                    gameMode = mode;
                }
            }
            super.onCreate(icicle);
            setContentView(layoutId);
            // Cancels any AI request left from before and clears the queued move before the board
            // is shown.
            releaseResources();

            boardView = (BoardView) findViewById(boardViewId);
            boardView.setFocusable(true);
            boardView.setFocusableInTouchMode(true);
            boardView.onGameChanged();

            // One view per side. DelayedMoveTask indexes this array with currentSide() - 1.
            playerStateViews = new StateView[3];
            playerStateViews[0] = (StateView) findViewById(IdRes.state_player1);
            playerStateViews[1] = (StateView) findViewById(IdRes.state_player2);
            playerStateViews[2] = (StateView) findViewById(IdRes.state_player3);

            endgameTask = new EndgameDialogTask(this);
            delayedMoveTask = new DelayedMoveTask(this);
        }
    }

    /**
     * Refresh the bitmaps if the GUI theme has changed
     * @return True if the bitmaps were reloaded
     */
    public boolean updateTheme() {
        boolean themeChanged = false;
        BitmapCache cache = BitmapCache.instance;
        // The theme preference is only followed when the cache holds mismatched frames.
        boolean followTheme = cache.hasThemeChoice();
        if (followTheme) {
            String value = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("preference_display_theme", "0");
            // The theme is stored as a string preference, and its number is used directly as the
            // cache theme index.
            int themeSelection = Integer.parseInt(value);
            if (themeSelection != cache.themeIndex) {
                cache.selectTheme(themeSelection);
                App.getInstance().getBoardSkin().refreshSkin();
                themeChanged = true;
            }
        }
        return themeChanged;
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        if (isDestroyHandled()) {
        } else {
            if (aiThread != null) {
                // resetRequest runs before interrupt so that a result still on its way is dropped.
                // It makes lastSeenCount equal requestCount, and AiResultPoster.run ignores any
                // result whose count is not above that.
                aiThread.resetRequest();
                // The run loop checks isInterrupted, and LockSupport.park returns on interrupt, so
                // the thread leaves its loop.
                aiThread.interrupt();
                aiThread = null;
            }
            super.onDestroy();
            delayedMoveTask = null;
            endgameTask = null;
            boardView = null;
            for (int index = 0; index < playerStateViews.length; ++index) {
                playerStateViews[index] = null;
            }
            playerStateViews = null;
        }
    }

    /**
     * Replays the queued AI move without the move animation.
     */
    public void applyPendingMove(){
        setBusy(true);
        boardView.setMoveAnim(false);
        tryMove(pendingMove.fromX, pendingMove.fromY, pendingMove.toX, pendingMove.toY, pendingMove.flags, true);
    }

    public final StateSnapshot getGameState() {
        return (StateSnapshot) App.getInstance().getGameState();
    }

    public final RatedGame getGameModel() {
        return (RatedGame) App.getInstance().getGameState().getCurrent();
    }

    /**
     * Checks whether a move may be input.
     * @param fromX The move's source x
     * @param fromY The move's source y
     * @param toX The move's destination x
     * @param toY The move's destination y
     * @return True to allow the move, false to block
     */
    public boolean canAcceptInput(int fromX, int fromY, int toX, int toY) {
        // Input is refused while the board view still has a layout pending.
        return !boardView.layoutPending;
    }

    public void setBusy(boolean busy) {
    }

    /**
     * Attempt to move a playable piece.
     * @param fromX The source x coordinate
     * @param fromY The source y coordinate
     * @param toX The destination x coordinate
     * @param toY The destination y coordinate
     * @param flags Extra move data
     * @param fromAi True if the move was selected by the Ai
     * @return True if the move was played or queued
     */
    public boolean tryMove(int fromX, int fromY, int toX, int toY, int flags, boolean fromAi) {
        boolean movePlayed = false;
        RatedGame game = getGameModel();

        // Check whether a move should be played
        if (!game.isMyTurn() != fromAi) {
            if (fromAi == false) {
                playSound(-1, 1.0f, 0); // Not my turn
            }
            return movePlayed;

        // Queue the move if the view is not in a state to receive it
        } else if (fromAi) {
            if (boardView.canInteract() == false) {
                // The move is replayed later by applyPendingMove or DelayedMoveTask. Returning
                // true reports it as queued.
                pendingMove.set(fromX, fromY, toX, toY, flags);
                return true;
            }
            // Nothing to play
            if (fromX == -1) {
                return movePlayed;
            }
            // Clears the queue so DelayedMoveTask won't replay a move that is played now.
            pendingMove.set(-1, -1, -1, -1, -1);

        // The view does not accept a human move now
        } else if (!boardView.isActive()) {
            playSound(-1, 1.0f, 0);
            return movePlayed;
        }

        playMove(new Move(fromX, fromY, toX, toY, flags));
        boardView.refresh();

        if (game.hasResult()) {
            if (turnPhase == 0) {
                turnPhase = 1;
            }
            movePlayed = true;
            advanceTurn();

        } else {
            boardView.updatePhase();

            // Passes with a null move while no source or destination exists. With the base
            // isAiTurn, which returns false, this stops after one pass.
            while (game.sources.size() == 0 && game.targets.size() == 0) {
                playMove(null);
                passTurn();
                if (!isAiTurn()) break;
                boardView.updatePhase();
            }
            // This calls back into tryMove with fromAi set to true, so random play keeps going
            // until isMyTurn() holds or no extra moves are left.
            playRandomMove();
            return true;
        }

        return movePlayed;
    }

    /**
     * Select the next turn, and update the UI.
     */
    public void advanceTurn() {
        RatedGame game = getGameModel();
        game.nextTurn();
        // Process 0 only posts endgameTask after 500 ms. It does not start a new game.
        handleNewGame(0);
    }

    /**
     * Create the dialog for the given id
     * @param id Which dialog to create
     * @return The created dialog, or null
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        RatedGame game;
        Dialog dialog = null;
        switch (id) {
            case 1:// End game
                game = getGameModel();
                int type = game.getType();
                // Only game types 3 and 5 get a dialog. For any other type this returns null.
                if (type == 3) {
                    dialog = new RatingDialog(this, 0);
                }
                if (type == 5) {
                    dialog = new GameResultDialog(this, 0);
                }

                break;
        }

        if (dialog != null) {
            dialog.setOwnerActivity(this);
        }
        return dialog;
    }

    public void onButtonPressed(Button button) {
    }

    /**
     * Execute the action for a button.
     * @param button The pressed button
     */
    @Override
    public boolean onButtonClick(Button button) {
        int id = button.getId();
        if (id == IdRes.game_undo) {
            undoMove();
        } else if (id == IdRes.game_preferences) {
            onBackPressed();
        } else if (id == IdRes.game_new_game) {
            handleNewGame(1); // Note this return value is ignored
        } else {
            return super.onButtonClick(button);
        }
        return true;
    }

    public void onMoveApplied(int side, int moveX, int moveY, int x, int y, int flags) {
    }

    protected boolean isAiTurn() {
        return false;
    }


    /**
     * Display a "no move" warning and delay until the player is ready.
     * @return True if the board was updated without a delay
     */
    protected boolean passTurn() {
        boolean noDelay = false;
        RatedGame game = getGameModel();
        // The pass delay preference works like this: 0 means no delay, 1 waits 2000 ms, and 2
        // waits 4000 ms and also shows the pass message long.
        int delayType = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("preference_display_passdelay", "1"));

        // Play a warning sound
        playSound(game.previousSide() - 10, 1.0f, 0);
        // previousSide() must be between 1 and 3 to index this table.
        int resId = passPlayerResIds[game.previousSide()];

        boolean foundMoves = false;
        // The delay is only scheduled when the side now to play has something to move.
        if (!game.isMyTurn()) {
            int moveCount = game.sources.size();
            moveCount += game.targets.size();
            if (moveCount != 0) {
                foundMoves = true;
            }
        }

        App.getInstance().showMessage(resId, delayType == 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if (!foundMoves || delayType == 0) {
            noDelay = true;
        } else {
            // Schedule a time for the next pass
            int delay = 2000;
            if (delayType == 2) delay *= 2;
            // When the delay ends, DelayedMoveTask updates the phase and then either replays the
            // queued move or marks the side's state view.
            delayHandler.postDelayed(delayedMoveTask, delay);
        }

        if (noDelay) {
            boardView.updatePhase();
        }
        return noDelay;
    }

    /**
     * Play a move and refresh the board.
     * @param move The move to play
     */
    public void playMove(Move move) {
        boardView.setMoveAnim(true);
        RatedGame game = getGameModel();
        game.addMove(move, this);
        refreshState();
    }

    /**
     * Shows the side to move as active in its player's state view, and every other side as idle.
     */
    public void refreshState() {
        RatedGame game = getGameModel();
        int active = game.hasResult() ? 0 : game.currentSide();
        for (int index = 0; index < playerStateViews.length; ++index) {
            if (playerStateViews[index] != null) {
                playerStateViews[index].setState(index + 1 == active ? 1 : 0);
            }
        }
    }

    /**
     * When it is not the player's turn, pick a random move from the available ones and play it.
     */
    public void playRandomMove() {
        RatedGame game = getGameModel();
        // Only picks a move when isMyTurn() is false and at least one source is in sources.
        if (game.isMyTurn()) return;
        Random random = App.getInstance().getGameState().getRandom();

        int size = game.sources.size();
        if (size == 0) return;
        int index = random.nextInt(size);

        int x = ((Point) game.sources.get(index)).x;
        int y = ((Point) game.sources.get(index)).y;

        game.onBoardChanged(x, y);
        size = game.targets.size();
        // The destination comes from the first six targets at most. For example, 10 entries
        // give nextInt(6), so 0 to 5, and 4 entries give 0 to 3.
        size = random.nextInt(size > 6 ? 6 : size);
        tryMove(x, y, ((Point) game.targets.get(size)).x, ((Point) game.targets.get(size)).y, 0, true);
    }

    /**
     * Inflate the game menu and set its icons.
     * @param menu The menu to set up.
     * @return True to allow the menu to be displayed, false to hide it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        GameEntry entry = App.instance.getGameState().findDefaultEntry();
        inflater.inflate(MenuRes.gamemenu, menu);
        menu.getItem(0).setIcon(new BitmapDrawable(getResources(), BitmapCache.getCachedBitmap(DrawableRes.ic_undo)));
        menu.getItem(2).setIcon(entry.iconRes);
        return true;
    }

    /**
     * Update the menu items' state before the menu is displayed.
     * @param menu The menu to show.
     * @return boolean True to allow the menu to be displayed, false to hide it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RatedGame game = getGameModel();
        // Undo is enabled under the same isFinished() check that undoMove uses.
        menu.getItem(0).setEnabled(game.isFinished());
        return true;
    }

    /**
     * Respond to the user selecting a menu item.
     * @param item The selected menu item.
     * @return boolean True to consume the selection, false to perform the default action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == IdRes.game_undo) {
            undoMove();
        } else if (id == IdRes.game_preferences) {
            openPreferences((String)null);
        } else if (id == IdRes.game_new_game) {
            handleNewGame(2); // Note this return value is ignored
        }
        // Always returns false, so the selection is never reported as consumed.
        return false;
    }

    /**
     * Undoes the last moves made in the current game, if allowed.
     */
    public void undoMove() {
        RatedGame game = getGameModel();
        if (game.isFinished()) {
            releaseResources();
            // Undoes back to the player's own side when playing rated, otherwise the previous side's
            // move.
            int side = game.isRatingActive() ? game.getSide() : game.previousSide();
            game.undo(side);
            boardView.onGameChanged();
            playSound(-2, 1.0f, 0);
            // Resetting the phase makes the next focus gain set the board up again.
            turnPhase = 0;
        }
    }

    /**
     * Open the preferences activity.
     * @param category If non-null, passed to the preferences as the "remove" extra
     */
    public void openPreferences(String category) {
        Intent intent = new Intent();
        intent.setClass(this, Preferences.class);
        intent.putExtra("param", gameMode);
        if (category != null) {
            intent.putExtra("remove", category);
        }
        startActivity(intent);
    }

    /**
     * Starts a new game or schedules the end-of-game handling.
     * @param process 0: run the end-of-game handling after a delay,
     *        2: ask the player first if the end-game dialog is enabled,
     *        otherwise: start a new game.
     * @return True if a new game was started
     */
    public boolean handleNewGame(int process) {
        RatedGame game = (RatedGame) App.getInstance().getGameState().getCurrent();
        if (process != 0) {
            // Ask the player if they want to start a new game
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean askFirst = preferences.getBoolean("preference_display_endgame_dialog", true);
            // Only process 2 asks first. Process 1, used by the button, starts a new game even
            // when the dialog preference is on.
            if (process == 2 && askFirst) {
                showDialog(1);
                return false;
            }

            newGame();
            return true;
        }

        // Wait for the "game over" board to be displayed
        delayHandler.postDelayed(endgameTask, 500);
        return false;
    }

    /**
     * Reload the theme if needed and set up the board when the window gets focus.
     * @param focused Whether the window has focus
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (App.getInstance().isForeground()) {
            // Change the theme again if needed
            boolean themeChanged = updateTheme();
            if (themeChanged) {
                boardView.onGameChanged();
            }

            // Only the first focus gain after a new game or an undo sets the board up. Later focus
            // changes leave it alone.
            if (turnPhase == 0) {
                resetBoard(200);
            }
        }

        super.onWindowFocusChanged(focused);
    }

    /**
     * Set the board up for play, playing the opening moves if needed.
     * @param delay Not used
     */
    public void resetBoard(long delay) {
        setBusy(true);

        RatedGame game = getGameModel();
        turnPhase = 0;
        if (!game.hasResult()) {
            // Pass until there are moves to choose from
            while (true) {
                // Passes with null moves until a source or destination exists.
                int check = game.sources.size();
                check += game.targets.size();
                if (check != 0) break;
                playMove(null);
            }
            boardView.updatePhase();
            refreshState();
            playRandomMove();

        } else {
            // The phase is set before advanceTurn so later focus changes don't run the setup
            // again.
            turnPhase = 1;
            advanceTurn();
        }
    }

    /**
     * Start a new game and reset the board view.
     */
    public void newGame() {
        // Cancelling first keeps an AI result or queued move from the old game from being applied
        // to the new one.
        releaseResources();
        RatedGame game = (RatedGame) App.getInstance().getGameState().getCurrent();
        game.loadSettings();

        turnPhase = 0;
        boardView.onGameChanged();
    }

    /**
     * Cancel the AI request and any queued move.
     */
    @Override
    protected void releaseResources() {
        if (aiThread != null) {
            aiThread.resetRequest();
        }
        pendingMove.set(-1, -1, -1, -1, -1);
        super.releaseResources();
    }

    protected void onAiPrepare() {
    }

    protected void onAiStart() {
    }

    // Runs on the AI thread; the result is passed to onAiResult on the UI thread
    protected long evaluateMove(final int[] boardLayout, final int side, final int depth) {
        return 0L;
    }

    protected void onAiResult(long resultScore) {
    }
}
