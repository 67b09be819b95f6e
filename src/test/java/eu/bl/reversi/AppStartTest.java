/*
 * Checks the app's start-up through AppDriver. The launcher leads to the main menu with its rows
 * and icons, and the Preferences row opens the settings with their keys and honours the remove
 * extra. Saved state is restored only when it was written on the same device and in the same
 * format.
 */
package eu.bl.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.bl.common.IdRes;
import eu.bl.common.base.App;
import eu.bl.common.board.Move;
import eu.bl.common.menu.MainMenuActivity;
import eu.bl.common.preference.Preferences;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void device() {
        // Set before each test, since the saved game state is bound to the device id.
        AppDriver.setDeviceId("5eed0f0d1ce0ba5e");
    }

    @Test
    public void launcherLoadsToTheMainMenuRows() {
        Activity menu = AppDriver.launch();

        assertTrue(menu instanceof MainMenuActivity);
        ListView list = menu.findViewById(android.R.id.list);
        // Each row shows a title and then its subtitle, in menu order.
        assertEquals(Arrays.asList("Play", "A rated game against the computer", "Two players",
                "Preferences", "Display, sound and game settings", "Help", "How to play", "About", "About this game"),
                AppDriver.texts(list));
        for (int row = 0; row < list.getChildCount(); row++) {
            assertNotNull(((ImageView) list.getChildAt(row).findViewById(IdRes.menuitem_image1)).getDrawable());
        }
    }

    @Test
    public void preferencesRowOpensThePreferencesWithTheirKeys() {
        // Row 2, the third row, is Preferences.
        Preferences preferences = AppDriver.openFromMenu(AppDriver.launch(), 2);

        for (String key : new String[] { "preference_sound_sound", "preference_display_theme",
                "preference_display_passdelay", "preference_display_endgame_dialog", "preference_display_show_last_move",
                "preference_display_show_possible_moves", "preference_display_sure_touch", "preference_display_tutorial",
                "preference_rating_board", "preference_rating_side", "preference_rating_difficulty",
                "preference_rating_switch_sides" }) {
            assertNotNull(key, preferences.findPreference(key));
        }
        // a category named by the remove extra is left out
        Preferences withoutSound = AppDriver.start(new Intent(preferences, Preferences.class).putExtra("remove", "preferences_sound"));
        // The sound preference goes with its category, and the display preferences stay.
        assertNull(withoutSound.findPreference("preference_sound_sound"));
        assertNotNull(withoutSound.findPreference("preference_display_theme"));
    }

    @Test
    public void savedStateIsTakenOnlyFromThisDeviceAndFormat() {
        AppDriver.launch();
        App app = App.getInstance();
        // Game 3 is the game against the computer.
        app.getGameState().initAll();
        ReversiGame game = (ReversiGame) app.getGameState().getGame(3);
        // A placement at (2, 3), from -1, -1, which turns the piece on (3, 3) to side 1.
        game.moves.add(new Move(-1, -1, 2, 3, 0));
        app.getGameState().getRating().record(150, 0, 0);
        app.getGameState().save();

        // started again on the same device
        app.loadResources();
        // loadResources reads the saved state back: the rating, the move and the position rebuilt
        // from it.
        assertEquals(150, app.getGameState().getRating().getScore());
        game = (ReversiGame) app.getGameState().getGame(3);
        assertEquals(1, game.moves.size());
        // Cell (3, 3) is at index 3 * 8 + 3 = 27.
        assertEquals(1, game.board[3 * 8 + 3]);

        // written by another format version
        ByteBuffer saved = app.loadBuffer("gameState");
        // Overwrites the long at byte 12 with 2; the indexed put leaves the position alone, and
        // the position is then moved to the limit.
        saved.putLong(12, 2).position(saved.limit());
        app.saveBuffer("gameState", saved);
        app.loadResources();
        // The rejected state leaves the rating at 0.
        assertEquals(0, app.getGameState().getRating().getScore());

        // written on another device
        app.getGameState().getRating().record(150, 0, 0);
        app.getGameState().save();
        // The state just saved is read back under a different id and not taken.
        AppDriver.setDeviceId("0123456789abcdef");
        app.loadResources();
        assertEquals(0, app.getGameState().getRating().getScore());
        assertEquals(-2, app.getGameState().getGame(3).getBoardId());
    }
}
