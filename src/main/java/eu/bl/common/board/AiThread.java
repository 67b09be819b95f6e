/*
 * Runs move searches on a background thread for the board screen. The UI thread calls requestMove,
 * which under the lock numbers a new request, copies the board, side and depth, and then wakes the
 * thread. run takes a request only if it is newer than both lastSeenCount and doneCount, searches
 * outside the lock, and passes the score with its request number to AiResultPoster. resetRequest
 * cancels by raising lastSeenCount to requestCount, so the poster drops any result still on its
 * way.
 */
package eu.bl.common.board;

import eu.bl.common.game.RatedGame;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs an AI algorithm on game state data passed by the main thread.
 */
public final class AiThread extends Thread {

    protected WeakReference activityRef;
    private final ReentrantLock lock;
    protected AiResultPoster resultPoster;

    protected int searchDepth;
    protected int requestCount;
    protected int lastSeenCount;
    protected int doneCount;

    protected int[] boardSnapshot;
    protected int playerIndex;

    public AiThread(BoardActivity activity) {
        super((Runnable) null, "AIThread");
        this.activityRef = new WeakReference(activity);
        this.lock = new ReentrantLock();
        this.resultPoster = new AiResultPoster();
    }

    /**
     * Called by the UI thread to start the Ai
     */
    public void requestMove() {
        lock.lock();
        try {
            // Marks every earlier request as seen before numbering the new one, so a result from a
            // search already running is dropped when it arrives.
            lastSeenCount = requestCount;
            BoardActivity activity = (BoardActivity)activityRef.get();
            activity.onAiPrepare();

            ++requestCount;
            RatedGame game = activity.getGameModel();
            // The AI thread reads a copy of the board, not the game's array. A new array is made
            // for every request, as a search may still be reading the one before.
            boardSnapshot = game.board.clone();

            playerIndex = game.currentSide();
            searchDepth = game.getSearchDepth();
        } finally {
            lock.unlock();
        }
        // Unpark comes after the lock is released. If the thread has not parked yet, the permit
        // makes its next park return at once, so the request is not missed.
        LockSupport.unpark(this);
    }

    public void resetRequest() {
        lock.lock();
        try {
            lastSeenCount = requestCount;
            BoardActivity activity = (BoardActivity)activityRef.get();
            activity.onAiPrepare();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run() {
        boolean restart = false;
        while (!isInterrupted()) {
            restart = false;
            lock.lock();
            try {
                // Each request runs once. For example, with requestCount 3, lastSeenCount 2 and
                // doneCount 2, it starts and sets doneCount to 3. After resetRequest,
                // lastSeenCount is 3 and nothing starts.
                if (requestCount > lastSeenCount && requestCount > doneCount) {
                    doneCount = requestCount;
                    restart = true;

                    BoardActivity activity = (BoardActivity)activityRef.get();
                    if (activity != null) {
                        activity.onAiStart();
                    }
                }
            } finally {
                lock.unlock();
            }

            if (restart) {
                BoardActivity activity = (BoardActivity)activityRef.get();
                if (activity != null) {
                    long startTime = System.currentTimeMillis();
                    // The search runs without the lock, so UI calls to requestMove or resetRequest
                    // do not wait for it.
                    long score = activity.evaluateMove(boardSnapshot, playerIndex, searchDepth);
                    long elapsed = System.currentTimeMillis() - startTime;

                    lock.lock();
                    try {
                        // The request number passed is doneCount. The poster checks it against
                        // lastSeenCount on the UI thread.
                        resultPoster.post(activityRef, score, doneCount, (int) elapsed);
                    } finally {
                        lock.unlock();
                    }
                }
            }

            // After an interrupt, park returns at once and the loop condition ends the thread.
            LockSupport.park();
        }
    }
}
