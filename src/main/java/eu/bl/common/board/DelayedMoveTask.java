/*
 * Runs after the pass delay that passTurn posts. It refreshes the board phase, then plays an AI
 * move held in pendingMove, or else marks the current side's state view when it is not the
 * player's turn.
 */
package eu.bl.common.board;

import eu.bl.common.game.RatedGame;

class DelayedMoveTask implements Runnable {
    final BoardActivity activity;

    DelayedMoveTask(BoardActivity owner) {
        activity = owner;
    }

    @Override
    public void run() {
        activity.boardView.updatePhase();
        // -1 is the cleared value, so it means no move is queued.
        if (activity.pendingMove.fromX != -1) {
            activity.tryMove(activity.pendingMove.fromX, activity.pendingMove.fromY, activity.pendingMove.toX, activity.pendingMove.toY, activity.pendingMove.flags, true);
        } else {
            RatedGame game = activity.getGameModel();
            int index = game.currentSide();
            // Sides are numbered from 1, so side 1 uses view 0.
            StateView stateView = activity.playerStateViews[index - 1];
            if (stateView != null && !game.isMyTurn()) {
                stateView.setState(2);
            }
        }
    }
}
