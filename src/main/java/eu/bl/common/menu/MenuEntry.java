/*
 * Describes one menu row: the activity a click starts, optional extras for its intent, and
 * resource ids for the title, subtitle and icon. The put methods fill the extras Bundle and return
 * the entry, so a row can be built in one chained expression.
 */
package eu.bl.common.menu;

import android.os.Bundle;

final public class MenuEntry {
  /** activity to start when clicked */
  public Class activityClass;
  /** intent parameter, if used when creating intent */
  public Bundle extras;

  public int titleRes;
  public int subtitleRes;
  public int iconRes;

  /**
   * A subtextResId of 0 means no subtitle; MenuAdapter then hides that line.
   */
  public MenuEntry(Class intentClass, int iconResId, int titleResId, int subtextResId) {
    iconRes = iconResId;
    titleRes = titleResId;
    subtitleRes = subtextResId;
    activityClass = intentClass;
  }

  /**
   * The extras Bundle is created lazily and this is returned for chaining. putParamInt and
   * putParamString share the "param" key, so the later call wins.
   */
  public MenuEntry putParamInt(int val) {
    if (extras == null) {
      extras = new Bundle();
    }
    extras.putInt("param", val);
    return this;
  }

  /**
   * Unlike the param setters, the caller picks the key; putting the same key again replaces its
   * value.
   */
  public MenuEntry putExtraString(String key, String val) {
    if (extras == null) {
      extras = new Bundle();
    }
    extras.putString(key, val);
    return this;
  }

  public MenuEntry putParamString(String val) {
    if (extras == null) {
      extras = new Bundle();
    }
    extras.putString("param", val);
    return this;
  }
}
