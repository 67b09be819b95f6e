/*
 * A Runnable that refreshes a BoardView held only through a weak reference, so a tick that is
 * still queued does nothing once the view has been collected.
 */
package eu.bl.common.board;

import java.lang.ref.WeakReference;

public final class BoardRedrawTicker implements Runnable {
	protected WeakReference viewRef;

	public BoardRedrawTicker(BoardView view) {
		viewRef = new WeakReference(view);
	}

	public void run() {
		BoardView view = (BoardView) viewRef.get();
		if (view != null) {
			view.refresh();
		}
	}
}
