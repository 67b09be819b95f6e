/*
 * Holds the process-wide state that every screen reads: the bitmap cache, the board skin, the
 * saved games and the main menu. onCreate publishes the instance statically. The load sequence is
 * onLoadStarted, then loadResources on a background thread, then onLoadFinished, which marks the
 * app initialized and starts the version check. Until loadResources has run, getGameState,
 * getBoardSkin and getMenuItems return null. Activities report their lifecycle through
 * onActivityCreated, onActivityStarted and onActivityStopped, which keep a weak reference to the
 * newest screen and a count of started screens; notifyResult and the toast helpers act on that
 * state.
 */
package eu.bl.common.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import eu.bl.common.DrawableRes;
import eu.bl.common.IdRes;
import eu.bl.common.SoundActivity;
import eu.bl.common.StringRes;
import eu.bl.common.StyleRes;
import eu.bl.common.ads.EmptyAdBannerHandler;
import eu.bl.common.board.BoardSkin;
import eu.bl.common.board.StateSnapshot;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.drawing.TileLibrary;
import eu.bl.common.drawing.TileSheet;
import eu.bl.common.game.GameConfig;
import eu.bl.common.game.GameEntry;
import eu.bl.common.game.GameType;
import eu.bl.common.game.Rating;
import eu.bl.common.menu.MenuEntry;
import eu.bl.common.menu.WebLayout;
import eu.bl.common.preference.Preferences;
import eu.bl.reversi.R;
import eu.bl.reversi.ReversiActivity;
import eu.bl.reversi.ReversiGame;
import eu.bl.reversi.ThemedBoardView;

/**
 * The application. Its graphics, board skin and saved game state are loaded once, in the background
 * behind the splash screen, and serve every screen after that.
 */
public class App extends Application {

    /**
     * Set in onCreate, which Android runs before any activity is created; getInstance and the
     * static context are null before that.
     */
    public static App instance;
    public static Context context;

    /**
     * Where the newest version is asked for, from the version_url setting; null when it is empty.
     */
    public String versionUrl;
    /**
     * Objects kept alive for the life of the process.
     */
    public Vector retainedObjects = new Vector();

    /**
     * Becomes true only in onLoadFinished and is never reset.
     */
    protected boolean initialized;
    protected StateSnapshot gameState;
    protected BoardSkin boardSkin;
    protected MenuEntry[] menuItems;
    /**
     * Weak, so a finished screen can still be collected; it points at the most recently created or
     * started activity, and notifyResult reads it.
     */
    protected WeakReference activityRef;
    /**
     * Incremented on every start and decremented on every stop, so a value above zero means at
     * least one screen is started.
     */
    protected int startedCount;
    /**
     * The last toast shown, kept so onActivityDestroy can cancel it; each new message replaces the
     * reference, so only the newest one is ever cancelled.
     */
    protected Toast message;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        String url = getString(R.string.version_url);
        // An empty setting turns the version check off, because onLoadFinished only starts it when
        // versionUrl is non-null.
        versionUrl = url.length() != 0 ? url : null;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void onLoadStarted() {
        ViewReleaser.registerOnce();
    }

    /**
     * Runs on the splash screen's background thread.
     */
    public void loadResources() {
        BitmapCache cache = new BitmapCache();
        // one row per player in the secondary surface, read by the state views
        BitmapCache.rowCount = 2;

        // one tile library per theme; the theme preference selects the frame
        int[] themeTiles = { R.array.theme_tiles_0, R.array.theme_tiles_1 };
        cache.allocateThemes(1, themeTiles.length);
        for (int theme = 0; theme < themeTiles.length; theme++) {
            TileLibrary library = new TileLibrary(themeTiles[theme], 0);
            // the theme's background and cell images in game_board_images
            library.boardImage = theme * 2;
            // Theme t uses images 2t and 2t+1, so theme 0 takes images 0 and 1 and theme 1 takes
            // images 2 and 3.
            library.cellImage = theme * 2 + 1;
            library.loadSequence(1, R.array.sequence_side1);
            library.loadSequence(2, R.array.sequence_side2);
            library.loadSequence(3, R.array.sequence_marks);
            library.loadSequence(129, R.array.sequence_state1);
            library.loadSequence(130, R.array.sequence_state2);
            library.preloadBitmaps();
            cache.setThemeLibrary(0, theme, theme == 0, library);
        }

        cache.putDrawable(IdRes.atlas_sides, new TileSheet(R.drawable.atlas_sides_4x4));
        cache.putDrawable(IdRes.atlas_star_rating, new TileSheet(R.drawable.atlas_star_rating_4x4));
        cache.putDrawable(IdRes.atlas_star_puzzle, new TileSheet(R.drawable.atlas_star_puzzle_3x3));
        cache.putDrawable(IdRes.atlas_board_thumbnails, new TileSheet(R.drawable.atlas_board_thumbnails));
        cache.putBitmap(IdRes.image_background, cache.decodeBitmap(R.drawable.image_background, 0, true));
        cache.putBitmap(IdRes.image_background_2, cache.decodeBitmap(R.drawable.image_background_2, 0, true));
        cache.putBitmap(IdRes.image_stateview_mask, cache.decodeBitmap(R.drawable.image_stateview_mask, 0, true));
        cache.putBitmap(IdRes.image_stateview_selected, cache.decodeBitmap(R.drawable.image_stateview_selected, 0, true));

        // 36 px cells on a 320 px screen, 8 x 8
        boardSkin = new ThemedBoardView();
        // Eight cells of 36 px give the 288 px board width and height.
        boardSkin.setCellSize(36, 36, 288, 288);
        boardSkin.selectSkin(0);

        gameState = new StateSnapshot();
        // the rating is saved under its own record type, apart from the game's 3
        gameState.addEntry(createEntry(new ReversiGame(3), DrawableRes.ic_play_rating, new Rating(103, 0, 0),
                "preference_rating_difficulty"));
        // This entry has no rating handler and no preference key; its game type 5 is the same
        // value the second menu item passes.
        gameState.addEntry(createEntry(new ReversiGame(5), DrawableRes.ic_play, null, null));
        // Both entries are added before load is called, so it runs over the complete entry list,
        // and ensureCurrent runs only after load.
        gameState.load();
        gameState.ensureCurrent();

        // The parameters 3 and 5 given to the two game items are the same game types used for the
        // two entries above.
        menuItems = new MenuEntry[] {
                new MenuEntry(ReversiActivity.class, DrawableRes.ic_play_rating, StringRes.playmenu_title_play_rating,
                        StringRes.mainmenu_description_play).putParamInt(3),
                new MenuEntry(ReversiActivity.class, DrawableRes.ic_play, StringRes.gamemode_human_vs_human, 0).putParamInt(5),
                new MenuEntry(Preferences.class, DrawableRes.ic_preferences, StringRes.mainmenu_title_preferences,
                        StringRes.mainmenu_description_preferences),
                new MenuEntry(WebLayout.class, DrawableRes.ic_help, StringRes.mainmenu_title_help,
                        StringRes.mainmenu_description_help).putParamString("help.html"),
                new MenuEntry(WebLayout.class, DrawableRes.ic_info_details, StringRes.mainmenu_title_about,
                        StringRes.mainmenu_description_about).putParamString("about.html"),
        };
    }

    /**
     * gameId is read from game.getType() rather than passed in, so the id always follows the game
     * object; typeHandler and prefKey may be null, as for the second game.
     */
    protected GameEntry createEntry(GameConfig game, int iconRes, GameType typeHandler, String prefKey) {
        GameEntry entry = new GameEntry();
        entry.game = game;
        entry.gameId = game.getType();
        entry.iconRes = iconRes;
        entry.typeHandler = typeHandler;
        entry.prefKey = prefKey;
        return entry;
    }

    /**
     * Stores this version under preference_version and asks for the newest one.
     */
    public void onLoadFinished() {
        // Set first, so isInitialized reports true even when reading the version fails.
        initialized = true;
        try {
            // A missing package only skips storing the version; the version check below still
            // runs.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // commit writes synchronously, so the value is stored before the version check starts.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("preference_version", version).commit();
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (versionUrl != null) {
            VersionCheckTask task = new VersionCheckTask(this);
            // Added to retainedObjects so the running task stays strongly referenced for the life
            // of the process.
            retainedObjects.add(task);
            task.execute();
        }
    }

    public void reportLoadTime(int milliseconds) {
        Log.i("App", "loaded in " + milliseconds + " ms");
    }

    public void onActivityCreated(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    /**
     * Starting a screen makes it the current one again, so returning to an earlier screen points
     * activityRef back at it.
     */
    public void onActivityStarted(Activity activity) {
        activityRef = new WeakReference(activity);
        startedCount++;
    }

    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    /**
     * A message of the screen's game is stale once the game is left, undone or started anew.
     */
    public void onActivityDestroy() {
        if (message != null) {
            message.cancel();
            message = null;
        }
    }

    /**
     * Ads are not shown: each screen's ad slot gets a blank banner.
     */
    public Handler createHandler(Activity activity) {
        return new EmptyAdBannerHandler();
    }

    public StateSnapshot getGameState() {
        return gameState;
    }

    public BoardSkin getBoardSkin() {
        return boardSkin;
    }

    public MenuEntry[] getMenuItems() {
        return menuItems;
    }

    public int getDialogTheme() {
        return StyleRes.Theme_Dialog;
    }

    /**
     * Writes the bytes written to the buffer so far to a private file.
     */
    public void saveBuffer(String name, ByteBuffer buffer) {
        try {
            // Only bytes 0 to position are written and the buffer's position is not changed; a
            // buffer filled to 12 bytes of a 64 byte array gives a 12 byte file. The buffer must
            // be array-backed, and Files.write replaces any earlier file of that name.
            Files.write(getFileStreamPath(name).toPath(), Arrays.copyOf(buffer.array(), buffer.position()));
        } catch (IOException e) {
            // A failed write is logged and dropped; the caller is not told.
            Log.w("App", "not saved: " + name, e);
        }
    }

    /**
     * Returns null when the file can't be read.
     */
    public ByteBuffer loadBuffer(String name) {
        try {
            // The returned buffer starts at position 0 with its limit at the file length, ready
            // for reading.
            return ByteBuffer.wrap(Files.readAllBytes(getFileStreamPath(name).toPath()));
        } catch (IOException e) {
            // A missing file throws NoSuchFileException, which is an IOException, so it also gives
            // null.
            return null;
        }
    }

    /**
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public void showMessage(int resId, int duration) {
        showText(getString(resId), duration);
    }

    /**
     * Shows the string with the value formatted into it.
     */
    public void showMessage(int resId, int value, int duration) {
        showText(getString(resId, value), duration);
    }

    protected void showText(String text, int duration) {
        message = Toast.makeText(this, text, duration);
        message.show();
    }

    /**
     * Plays the result sound (-3 win, -4 loss, -5 draw) in the screen in front.
     */
    public void notifyResult(int resultId) {
        // With no screen recorded yet, or once that screen has been collected, the reference
        // yields null and nothing plays.
        Object activity = activityRef != null ? activityRef.get() : null;
        // Screens that are not SoundActivity instances get no sound.
        if (activity instanceof SoundActivity) {
            ((SoundActivity) activity).playSound(resultId, 1.0f, 0);
        }
    }
}
