/*
 * Shows the splash layout while the app loads, then forwards to the originally requested activity,
 * or to the main menu. Each resume reposts the pending load task with a 500 ms delay, and each
 * pause cancels it, so loading starts only once the screen stays in front. launchNextScreen is
 * called from onResume and again when the task finishes. It proceeds only when resumed is true and
 * the app is initialized.
 */
package eu.bl.common.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import eu.bl.common.LayoutRes;
import eu.bl.common.menu.MainMenuActivity;

public class SplashScreenActivity extends Activity {
    Handler handler;
    SplashLoadTask loadTask;
    boolean resumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.getInstance().isInitialized()) {
            // Nothing needs loading, so resumed is set here to let launchNextScreen pass its check
            // at once.
            resumed = true;
            launchNextScreen();
        } else {
            setContentView(LayoutRes.splashscreenlayout);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            handler = new Handler();
            loadTask = new SplashLoadTask(this);
        }
    }

    public final void launchNextScreen() {
        if (resumed && App.getInstance().isInitialized()) {
            Intent nextIntent = new Intent();

            Bundle extras = getIntent().getExtras();
            Object forwardedExtra = extras != null ? extras.get("intent") : null;
            Intent forwarded = forwardedExtra instanceof Intent ? (Intent) forwardedExtra : null;
            // Only a forwarded intent naming a component in this package is honored. Its extras
            // are copied, but its action, data and flags are not.
            if (forwarded == null || !isOwnComponent(forwarded.getComponent())) {
                nextIntent.setClass(this, MainMenuActivity.class);
            } else {
                nextIntent.setComponent(forwarded.getComponent());
                nextIntent.putExtras(forwarded);
            }

            nextIntent.putExtra("time", System.currentTimeMillis());
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

            startActivity(nextIntent);
            finish();
        }
    }

    private boolean isOwnComponent(ComponentName component) {
        return component != null && getPackageName().equals(component.getPackageName());
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        launchNextScreen();

        // isInitialized is checked first, so loadTask, which exists only when the app was
        // uninitialized at creation, is not touched otherwise.
        if (!App.getInstance().isInitialized() && loadTask.getStatus() == AsyncTask.Status.PENDING) {
            handler.removeCallbacks(loadTask);
            handler.postDelayed(loadTask, 500);
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        handler.removeCallbacks(loadTask);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        loadTask = null;
        handler = null;
        super.onDestroy();
    }
}
