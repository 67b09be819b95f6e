package eu.bl.reversi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import eu.bl.common.base.App;
import eu.bl.common.base.SplashScreenActivity;

/**
 * Runs the app as a device would under Robolectric: from the launcher through the loading, screen
 * by screen.
 */
public final class AppDriver {

    /** The device's id, which the saved game state is bound to. */
    public static void setDeviceId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Starts the launcher activity and returns the screen it leads to once loading is done. */
    public static Activity launch() {
        Activity splash = start(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        waitForLoading();
        return follow(splash);
    }

    public static void waitForLoading() {
        long end = System.currentTimeMillis() + 60000;
        idle(600);
        while (!App.getInstance().isInitialized() && System.currentTimeMillis() < end) {
            idle(10);
            sleep(10);
        }
    }

    /** Creates, starts, resumes and focuses the activity the intent names. */
    public static <T extends Activity> T start(Intent intent) {
        Class<T> type;
        try {
            type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        if (!controller.get().isFinishing()) {
            controller.windowFocusChanged(true);
        }
        idle(0);
        return controller.get();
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
        Bitmap frame = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        for (long time = 0; time < millis; time += 33) {
            if (condition.getAsBoolean()) {
                return true;
            }
            root.draw(new Canvas(frame));
            idle(33);
            sleep(2);
        }
        return condition.getAsBoolean();
    }

    public static void run(Activity activity, long millis) {
        runUntil(activity, () -> false, millis);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void endAnimations(View view) {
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
        root.draw(new Canvas(bitmap));
        endAnimations(root);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
