/*
 * Shows the end-of-game result with undo and new-game buttons. The constructor wires both buttons
 * to one ButtonClickListener and gives them themed backgrounds. Each time the window gains focus,
 * it refreshes the activity's state and fills the title and statistics from game 5 of the current
 * StateSnapshot.
 */
package eu.bl.common.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.bl.common.IdRes;
import eu.bl.common.LayoutRes;
import eu.bl.common.StringRes;
import eu.bl.common.base.App;
import eu.bl.common.board.BoardActivity;
import eu.bl.common.board.StateSnapshot;
import eu.bl.common.game.RatedGame;

public class GameResultDialog extends ThemedDialog  {

    public GameResultDialog(Context context, int theme) {
        super(context, theme);
        //we have custom title
        setContentView(LayoutRes.humandialog);
        View title = findViewById(android.R.id.title);
        if (title != null) title.setVisibility(View.GONE);

        //hook up buttons
        BoardActivity activity = (BoardActivity) context;

        ButtonClickListener listener = new ButtonClickListener(this);
        Button btn = (Button)findViewById(IdRes.game_undo);
        activity.onButtonPressed(btn);
        btn.setOnClickListener(listener);
        applyButtonBackground(btn);
        //
        btn = (Button)findViewById(IdRes.game_new_game);
        activity.onButtonPressed(btn);
        btn.setOnClickListener(listener);
        applyButtonBackground(btn);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Refreshing on every focus gain makes the text match the current state whenever the
        // dialog comes back to the front.
        if (hasFocus) {

            TextView text = (TextView) findViewById(IdRes.title_text);

            BoardActivity activity = (BoardActivity) getOwnerActivity();
            activity.refreshState();
            Resources res = activity.getResources();

            StateSnapshot state = (StateSnapshot) App.getInstance().getGameState();
            RatedGame game = (RatedGame) state.getGame(5);

            Button undo = (Button) findViewById(IdRes.game_undo);
            // Undo is enabled only when the game is finished.
            undo.setEnabled(game.isFinished());

            int result = StringRes.win_draw;
            // A mask of 2, 4 or 8 selects the player 1, 2 or 3 win text; any other value, such as
            // 6 with two bits set, keeps the draw text.
            switch (game.getPlayerMask()) {
                case 2: result = StringRes.win_player1; break;
                case 4: result = StringRes.win_player2; break;
                case 8: result = StringRes.win_player3; break;
            }
            text.setText(res.getString(result));
            ((TextView) findViewById(IdRes.title_gamestat)).setText(game.getTitle());
        }
    }

}
