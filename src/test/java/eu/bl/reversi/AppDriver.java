/*
 * Drives the app under Robolectric as a user and a display would. start builds each activity
 * through its lifecycle and keeps its controller. follow and openFromMenu start whatever screen
 * the previous one asked for. tap, idle and runUntil supply input and time: idle advances the main
 * looper's clock, and runUntil also draws frames and sleeps briefly in real time so the app's own
 * threads make progress. texts, yellowPixels and screenshot read back what was drawn.
 */
package eu.bl.reversi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.bl.common.base.App;
import eu.bl.common.board.BoardView;
import eu.bl.common.board.PieceAnimation;

/**
 * Runs the app as a device would under Robolectric: from the launcher through the loading, screen
 * by screen.
 */
public final class AppDriver {

    /**
     * Filled by start and never emptied, so a test can later pause, stop or destroy an activity
     * through controller.
     */
    static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** The device's id, which the saved game state is bound to. */
    public static void setDeviceId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Starts the manifest's launcher activity and returns the screen it leads to once loading is done. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher activity waits out the loading; launch then starts the screen it asked for.
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        waitForLoading(splash);
        return follow(splash);
    }

    public static void waitForLoading(Activity splash) {
        // Up to 60 seconds, checked at each 33 ms step.
        runUntil(splash, () -> App.getInstance().isInitialized(), 60000);
    }

    /**
     * Creates the activity the intent names, then starts, resumes and focuses it, or destroys it
     * when it finished in onCreate, as Android does.
     */
    public static <T extends Activity> T start(Intent intent) {
        Class<T> type;
        try {
            // The class is found by name, so the intent must carry an explicit component.
            type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            controller.destroy();
        } else {
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        }
        controllers.put(controller.get(), controller);
        // Runs the tasks already queued on the main looper without moving its clock.
        idle(0);
        return controller.get();
    }

    /** The lifecycle of an activity that start made. */
    public static ActivityController<?> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** Clicks the main menu's row and starts the screen it opens. */
    public static <T extends Activity> T openFromMenu(Activity menu, int row) {
        ListView list = menu.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(row);
        return follow(menu);
    }

    /** Touches the board's cell and lets go of it there, as a finger would. */
    public static void tap(BoardView board, int x, int y) {
        PieceAnimation cell = board.getCell(x, y);
        long time = SystemClock.uptimeMillis();
        // Down and up go to the same point, the cell's fromX, fromY, 100 ms apart, so the finger
        // does not move between them.
        board.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, cell.fromX, cell.fromY, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, cell.fromX, cell.fromY, 0));
    }

    /** The game the game screen shows. */
    public static ReversiGame game() {
        return (ReversiGame) App.getInstance().getGameState().getCurrent();
    }

    /** Starts the screen the activity started last. */
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException(from + " started nothing");
        }
        return start(next);
    }

    /**
     * Lets the screen run for a while as a display would, drawing it about 30 times a second and
     * giving the app's background threads time, until the condition holds; false when it never did.
     */
    public static boolean runUntil(Activity activity, BooleanSupplier condition, long millis) {
        View root = activity.getWindow().getDecorView();
        // At least 1 x 1, since Bitmap.createBitmap rejects a zero size and the window may not be
        // laid out yet.
        Bitmap frame = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Steps of 33 ms: 300 ms gives ten steps, at 0, 33, ..., 297.
        for (long time = 0; time < millis; time += 33) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // Drawing at each step lets animations that advance as they are drawn move on.
            root.draw(new Canvas(frame));
            idle(33);
            // Real time for the app's background threads, since idle only advances the main
            // looper's clock.
            sleep(2);
        }
        // Checked once more after the last step.
        return condition.getAsBoolean();
    }

    public static void run(Activity activity, long millis) {
        // The condition never holds, so the full time always runs.
        runUntil(activity, () -> false, millis);
    }

    public static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** How many pixels of the view, drawn as it is, are yellow. */
    public static int yellowPixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Counts non-transparent pixels with strong red and green and weak blue:
                // 0xFFFFFF00 counts, while white does not, since its blue is 255.
                count += Color.alpha(pixel) > 0 && Color.red(pixel) > 180 && Color.green(pixel) > 180 && Color.blue(pixel) < 140 ? 1 : 0;
            }
        }
        return count;
    }

    static void endAnimations(View view) {
        // Recurses through the whole view tree and clears each view's animation.
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The texts of the visible text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view hides its whole subtree, and empty texts are skipped.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() != 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /**
     * Draws the window's views into a PNG. The animations that start at the first drawing are shown
     * at their end.
     */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The first drawing lets the animations start, so endAnimations has them to clear before
        // the second drawing.
        root.draw(new Canvas(bitmap));
        endAnimations(root);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, whose target folder must exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
