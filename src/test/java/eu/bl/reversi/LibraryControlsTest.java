package eu.bl.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.bl.common.IdRes;
import eu.bl.common.LayoutRes;
import eu.bl.common.StringRes;
import eu.bl.common.base.App;
import eu.bl.common.base.BaseListActivity;
import eu.bl.common.dialog.DifficultyDialog;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.game.RatedGame;
import eu.bl.common.menu.BoardSelectionView;

/**
 * The library's selection controls, as a caller uses them: DifficultyDialog and BoardSelectionView.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryControlsTest {

    /** A screen that keeps what its dialogs report. */
    public static class Owner extends BaseListActivity {
        Object reported;

        @Override
        public void onDialogAction(Dialog dialog, Object result) {
            reported = result;
        }
    }

    Activity menu;

    @Before
    public void launch() {
        AppDriver.setDeviceId("5eed0f0d1ce0ba5e");
        menu = AppDriver.launch();
    }

    /** How many pixels the drawable paints. */
    static int painted(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                count += bitmap.getPixel(x, y) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void difficultyDialogReportsTheChosenRowToItsOwner() {
        Owner owner = AppDriver.start(new Intent(menu, Owner.class));
        DifficultyDialog dialog = new DifficultyDialog(BitmapCache.getDrawable(IdRes.atlas_star_rating), StringRes.word_difficulty, owner, 0);
        dialog.setOwnerActivity(owner);
        dialog.show();

        ListView list = dialog.findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        shadowOf(list).performItemClick(2);
        assertFalse(dialog.isShowing());
        assertEquals(2, owner.reported);
    }

    @Test
    public void boardSelectionShowsOtherStarsAfterTheDifficultyChanges() {
        RatedGame game = (RatedGame) App.getInstance().getGameState().getGame(3);
        game.init();
        BoardSelectionView selection = new BoardSelectionView(game);
        selection.bindViews(LayoutInflater.from(menu).inflate(LayoutRes.gamesettingslayout, null));
        selection.refresh();
        int beginner = painted(selection.difficultyView.getCompoundDrawables()[1]);
        assertNotNull(selection.sideView.getCompoundDrawables()[1]);
        assertNotNull(selection.boardView.getDrawable());

        PreferenceManager.getDefaultSharedPreferences(menu).edit().putString("preference_rating_difficulty", "3").commit();
        game.loadSettings();
        selection.refresh();
        assertTrue(painted(selection.difficultyView.getCompoundDrawables()[1]) > beginner);
    }
}
