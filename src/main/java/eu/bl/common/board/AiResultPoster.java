package eu.bl.common.board;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Passes an AI result to the activity on the UI thread
 */
public final class AiResultPoster implements Runnable {

    protected WeakReference activityRef;
    protected long value;
    protected int depth;
    protected int elapsed;

    protected AiResultPoster() {
    }

    /**
     * Calls Android message posting APIs
     * @param activity The activity ref passed to the background thread
     * @param value The AI's result
     * @param depth The number of the AI request that produced "value"
     * @param elapsed The time taken to run the AI's algorithm
     */
    public void post(WeakReference activity, long value, int depth, int elapsed) {
        BoardActivity activityRef = (BoardActivity)activity.get();
        if (activityRef == null) return;
        Handler handler = activityRef.handler;
        if (handler == null) return;

        // A single poster is reused. Removing an earlier result that has not run yet leaves only
        // the newest one to reach the UI thread.
        handler.removeCallbacks(this);
        this.activityRef = activity;
        this.value = value;
        this.depth = depth;
        this.elapsed = elapsed;
        handler.post(this);
    }

    /**
     * Hand the result to the activity unless the request was cancelled
     */
    @Override
    public void run() {
        BoardActivity activityRef = (BoardActivity)this.activityRef.get();
        if (activityRef == null) return;
        if (activityRef.aiThread == null) return;
        // depth holds the request count that produced the result. Results at or below
        // lastSeenCount belong to requests that were cancelled or replaced, so they are dropped.
        if (depth <= activityRef.aiThread.lastSeenCount) return;
        activityRef.onAiResult(value);
    }
}
