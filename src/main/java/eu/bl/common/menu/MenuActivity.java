package eu.bl.common.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import eu.bl.common.LayoutRes;
import eu.bl.common.base.App;
import eu.bl.common.base.BaseListActivity;

/**
 * Base class for menu activities showing an icon, a title and an optional subtitle
 * in the list view.
 * <p>
 * If {@link MenuEntry} has a non-null class entry, this is used for creating an intent for
 * starting an Activity. You can override {@link #startMenuItem(MenuEntry, Intent)} for
 * post processing of intent before it is passed to {@link #startActivity(Intent)}.
 * </p>
 */
public class MenuActivity
  extends BaseListActivity {

  /** the layout used. override if you prefer a different set of views */
  public int layoutId = LayoutRes.listlayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    if (!redirectToSplashIfNeeded(savedInstanceState)) {
      super.onCreate(savedInstanceState);
      // A listAdapter already assigned, for example by a subclass, is kept.
      if (listAdapter == null) {
        listAdapter = new MenuAdapter(this, this, LayoutRes.menuview, getMenuItems());
      }
      // layoutId is read here, so subclasses must set it before calling super.onCreate.
      setContentView(layoutId);
    }
  }

  /** Returns the menu items for this list. override to implement your custom items here */
  protected MenuEntry[] getMenuItems() {
    return App.getInstance().getMenuItems();
  }

  /**
   * If item configures a class entry, this is used for starting an Intent.
   */
  @Override
  protected void onItemClicked(View item, int index, Object data) {
    // Items come from MenuAdapter, so data is always a MenuEntry.
    MenuEntry menuItem = (MenuEntry) data;
    // Items without an activity class ignore clicks.
    if (menuItem.activityClass != null) {
      Intent nextActivityIntent = new Intent();
      nextActivityIntent.setClass(this, menuItem.activityClass);
      if (menuItem.extras != null) {
        nextActivityIntent.putExtras(menuItem.extras);
      }
      // add the current time as extra
      nextActivityIntent.putExtra("time", System.currentTimeMillis());
      startMenuItem(menuItem, nextActivityIntent);
    }

  }

  /** perform startActivity(). override for post modification of the intent */
  protected void startMenuItem(final MenuEntry item, Intent intent) {
    startActivity(intent);
  }

}
