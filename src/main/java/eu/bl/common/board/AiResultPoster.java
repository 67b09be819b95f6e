package eu.bl.common.board;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Passes an AI result to the activity on the UI thread
 */
public final class AiResultPoster implements Runnable {

    protected WeakReference activityRef;
    protected long value;
    protected int request;
    protected int elapsed;

    protected AiResultPoster() {
    }

    /**
     * Calls Android message posting APIs
     * @param activityRef The activity ref passed to the background thread
     * @param value The AI's result
     * @param request The number of the AI request that produced "value"
     * @param elapsed The time taken to run the AI's algorithm
     */
    public void post(WeakReference activityRef, long value, int request, int elapsed) {
        BoardActivity activity = (BoardActivity)activityRef.get();
        if (activity == null) return;
        Handler handler = activity.handler;
        if (handler == null) return;

        // A single poster is reused. Removing an earlier result that has not run yet leaves only
        // the newest one to reach the UI thread.
        handler.removeCallbacks(this);
        this.activityRef = activityRef;
        this.value = value;
        this.request = request;
        this.elapsed = elapsed;
        handler.post(this);
    }

    /**
     * Hand the result to the activity unless the request was cancelled
     */
    @Override
    public void run() {
        BoardActivity activity = (BoardActivity)activityRef.get();
        if (activity == null) return;
        if (activity.aiThread == null) return;
        // request holds the request count that produced the result. Results at or below
        // lastSeenCount belong to requests that were cancelled or replaced, so they are dropped.
        if (request <= activity.aiThread.lastSeenCount) return;
        activity.onAiResult(value);
    }
}
