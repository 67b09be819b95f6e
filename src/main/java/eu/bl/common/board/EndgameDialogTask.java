/*
 * Runs after the 500 ms delay that handleNewGame(0) posts once a game ends. It shows the end-game
 * dialog or only plays the result sound.
 */
package eu.bl.common.board;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class EndgameDialogTask implements Runnable {
    final BoardActivity activity;

    EndgameDialogTask(BoardActivity owner) {
        activity = owner;
    }

    @Override
    public void run() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // This uses the same preference and default as handleNewGame, so the dialog shows unless
        // it is turned off.
        boolean dialog = preferences.getBoolean("preference_display_endgame_dialog", true);
        if (dialog) {
            activity.showDialog(1);
        } else {
            activity.playResultSound();
        }
    }
}
