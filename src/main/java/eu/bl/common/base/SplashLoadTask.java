/*
 * Loads app resources off the main thread for the splash screen, then reports the load time and
 * asks the splash activity to continue. It is a Runnable so the splash handler can post it with a
 * delay, and run() starts the AsyncTask, which can execute only once.
 */
package eu.bl.common.base;

import android.os.AsyncTask;

public class SplashLoadTask extends AsyncTask<Void, Void, Void> implements Runnable {

    protected long startTime;
    final SplashScreenActivity owner;

    public SplashLoadTask(SplashScreenActivity owner) {
        super();
        this.owner = owner;
    }

    public void run() {
        execute();
    }

    @Override
    protected void onPreExecute() {
        startTime = System.currentTimeMillis();
        App.getInstance().onLoadStarted();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return loadInBackground(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onLoaded(aVoid);
    }

    protected Void loadInBackground(Void... voids) {
        App.getInstance().loadResources();
        return null;
    }

    protected void onLoaded(Void aVoid) {
        App app = App.getInstance();
        app.onLoadFinished();
        // startTime is reused to hold the elapsed milliseconds, cast to int for reporting.
        startTime = System.currentTimeMillis() - startTime;
        app.reportLoadTime((int)startTime);
        // Clearing loadTask before launching the next screen stops later lifecycle calls from
        // reposting the task.
        owner.loadTask = null;
        owner.launchNextScreen();
    }
}
