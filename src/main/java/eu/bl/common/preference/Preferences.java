/*
 * Builds the settings screen from the XML resource named preferences, then adapts it to the intent
 * extras: it can drop one preference or category and retitle the rating game's settings.
 */
package eu.bl.common.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import eu.bl.common.StringRes;

/**
 * The settings screen. Extras: "remove" names a preference or category to leave out, "param" the
 * game mode the screen was opened for.
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getResources().getIdentifier("preferences", "xml", getPackageName()));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String key = extras.getString("remove");
            Preference removed = key != null ? findPreference(key) : null;
            if (removed != null) {
                // Removing through the parent drops a whole category with its preferences; an
                // unknown key removes nothing.
                removed.getParent().removePreference(removed);
            }
            // Opened from the rating game, its settings are those of the current game.
            Preference rating = findPreference("preferences_game_rating");
            // The default of -1 keeps a missing param from matching mode 3.
            if (extras.getInt("param", -1) == 3 && rating != null) {
                rating.setTitle(StringRes.preferences_game_current);
            }
        }
    }
}
