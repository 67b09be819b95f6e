/*
 * Shows the end-of-game result for a rated game, how the rating was calculated, and the settings
 * of the next game, with undo, preferences and new-game buttons. The constructor wires the buttons
 * to one ButtonClickListener with themed backgrounds. Each focus gain refreshes the activity and
 * refills every field from game 3 of the current StateSnapshot and its Rating.
 */
package eu.bl.common.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.bl.common.IdRes;
import eu.bl.common.LayoutRes;
import eu.bl.common.StringRes;
import eu.bl.common.base.App;
import eu.bl.common.board.BoardActivity;
import eu.bl.common.board.BoardInfo;
import eu.bl.common.board.StateSnapshot;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.drawing.TileDrawable;
import eu.bl.common.drawing.TileSheet;
import eu.bl.common.game.Rating;
import eu.bl.common.game.RatedGame;

public class RatingDialog extends ThemedDialog {

    public RatingDialog(Context context, int theme) {
        super(context, theme);
        //we have custom title
        setContentView(LayoutRes.ratingdialog);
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
        btn = (Button)findViewById(IdRes.game_preferences);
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
        // Filled on every focus gain, so values shown after an undo or preference change come from
        // the refreshed state.
        if (hasFocus) {

            View child;

            TextView text = (TextView) findViewById(IdRes.title_text);
            TextView calculationTitle = (TextView) findViewById(IdRes.calculation_title);
            TextView calculationDescription = (TextView) findViewById(IdRes.calculation_description);
            TextView calculationValues = (TextView) findViewById(IdRes.calculation_values);
            TextView calculationResult = (TextView) findViewById(IdRes.calculation_result);

            BoardActivity activity = (BoardActivity) getOwnerActivity();
            activity.refreshState();
            Resources res = activity.getResources();

            StateSnapshot state = (StateSnapshot) App.getInstance().getGameState();
            RatedGame game = (RatedGame) state.getGame(3);

            Button undo = (Button) findViewById(IdRes.game_undo);
            undo.setEnabled(game.isFinished());

            // Keeps the failure title unless the game turns out to be rated.
            int calculationTitleRes = StringRes.endgame_ratingcalculationtitle_fail;

            // Example: side 2 gives playerBit 4. With no result, result is ~4, which lacks that bit,
            // so the computer-win text shows. A result of 4 means you won. A result of 6 has your
            // bit plus another, which means a draw. A result of 2 means the computer won.
            int playerBit = 1 << game.getSide(); //bit of the player's side
            int result = (~playerBit);
            if (game.hasResult())
                result = game.getPlayerMask();
            String resultText = result == playerBit
                ? res.getString(StringRes.win_you)
                : (result & playerBit) != 0 ? res.getString(StringRes.win_draw) : res.getString(StringRes.win_computer);

            String calculationT1 = null;
            String calculationT2 = null;

            Rating rating = state.getRating();
            // A rated game shows the calculation: up to one undo is free, so for undoCount 3
            // freeUndos is 1 and the third line of values shows 2.
            if (game.isRated()) {
                calculationTitleRes = StringRes.endgame_ratingcalculationtitle;
                int gameUndoCount = game.undoCount;
                int freeUndos = gameUndoCount < 1 ? gameUndoCount : 1;
                calculationDescription.setText(res.getString(StringRes.endgame_ratingcalculation, gameUndoCount, freeUndos));
                // Four lines: the rating's score, the game's base score, the charged undos and the
                // game rating with one decimal.
                calculationT1 = String.format("%d\n%d\n%d\n%.1f", rating.getScore(), game.getBaseScore(), gameUndoCount - freeUndos, game.getRating());
                // The result line is the rating estimated from the base score and the game rating.
                calculationT2 = ""+rating.estimateRating(game.getBaseScore(), game.getRating());
            } else {
                //the game was not rated
                calculationDescription.setText(game.getBaseScore() + 400 <= rating.getScore() ?
                StringRes.endgame_ratingcalculation_fail2 : StringRes.endgame_ratingcalculation_fail3);
            }

            text.setText(resultText);
            calculationTitle.setText(calculationTitleRes);
            calculationValues.setText(calculationT1);
            calculationResult.setText(calculationT2);

            //fill in the next game settings
            child = findViewById(IdRes.nextgame_computer_rating);

            // The preferred side chooses which board icon is shown for the next game.
            int side = game.getSidePreference();
            ((TextView) child).setText("" + game.getStoredBaseScore());

            child = findViewById(IdRes.nextgame_side_image);
            ImageView iv = (ImageView) child;
            iv.setImageDrawable(game.getBoardIcon(side, iv.getDrawable()));

            //show the first board of the board list in the dialog
            BoardInfo bi = App.getInstance().getBoardSkin().getSkin(0);

            TileSheet atlas = BitmapCache.getDrawable(IdRes.atlas_board_thumbnails);
            child = findViewById(IdRes.nextgame_board_image);
            TextView tv = (TextView) findViewById(IdRes.nextgame_board_name);
            // Without the thumbnail atlas, the board image, its name and the nextgame_board
            // container are all hidden.
            if (atlas != null) {
                ((ImageView) child).setImageDrawable(atlas == null ? null : new TileDrawable(atlas, bi.index, 1));
                tv.setText(bi.name);
            } else {
                child.setVisibility(View.GONE);
                tv.setVisibility(View.GONE);
                findViewById(IdRes.nextgame_board).setVisibility(View.GONE);
            }

            ((TextView) findViewById(IdRes.title_gamestat)).setText(game.getTitle());
        }
    }
}
