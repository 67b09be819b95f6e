/*
 * Shows the main menu list with its own layout and handler, and applies shadows after creation.
 * When the activity resumes, it compares the stored version string with a newer one and shows an
 * update message if the newer one is higher.
 */
package eu.bl.common.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import eu.bl.common.LayoutRes;
import eu.bl.common.StringRes;
import eu.bl.common.base.App;

public class MainMenuActivity
    extends MenuActivity {
  boolean versionChecked = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (!redirectToSplashIfNeeded(savedInstanceState)) {
      // layoutId and handler are set before super.onCreate, which calls setContentView(layoutId).
      layoutId = LayoutRes.mainmenu;
      handler = App.getInstance().createHandler(this);
      super.onCreate(savedInstanceState);
      applyShadows();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!versionChecked) {
      try {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String currentVer = prefs.getString("preference_version", "0");
        String newVer = prefs.getString("preference_version_new", currentVer);
        // Equal strings skip parsing. For "1.2" against "1.3" the message is shown once and
        // checking stops. If the newer value is not higher, checking repeats on each resume, and a
        // parse failure stops it for good.
        if (!currentVer.contentEquals(newVer)) {
          double cur = Double.parseDouble(currentVer);
          double latest = Double.parseDouble(newVer);
          if (cur < latest) {
            App.getInstance().showMessage(StringRes.msg_update, Toast.LENGTH_LONG);
            versionChecked = true;
          }
        }
      } catch (Throwable t) {
        versionChecked = true;
      }
    }
  }
}
