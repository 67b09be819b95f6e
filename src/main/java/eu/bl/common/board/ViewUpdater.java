package eu.bl.common.board;

import java.lang.ref.WeakReference;

/**
 * Обновлятор кадра отображения
 */
class ViewUpdater implements Runnable {

    protected WeakReference viewRef;

    /**
     * Обновлятор отображения состояния доски
     * @param view отображение, которое обновляем
     */
    public ViewUpdater (StateView view) {
        // Held weakly so that a pending updater does not keep the view alive; run does nothing
        // once the view is collected.
        viewRef = new WeakReference(view);
    }

    /**
     * Action to perform
     */
    @Override
    public void run() {
        StateView view = (StateView)viewRef.get();
        if (view != null) view.updateFrame();
    }
}
