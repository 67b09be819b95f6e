/*
 * Fills each row built by ListItemAdapter with a menu entry's icon, title and optional subtitle.
 * setItems replaces the whole list and notifies the list view.
 */
package eu.bl.common.menu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import eu.bl.common.base.ListItemAdapter;
import eu.bl.common.base.ViewHolder;
import eu.bl.common.drawing.BitmapCache;

/**
 * An adapter for menu items
 */
public class MenuAdapter
  extends ListItemAdapter {
  final MenuActivity activity;

  public MenuAdapter(final MenuActivity parent, Context ctx, int rowLayout, MenuEntry[] items) {
    super(ctx, rowLayout);
    this.activity = parent;
    setItems(items);
  }

  public void setItems(MenuEntry[] items) {
    // The list is replaced rather than extended, and a null array throws here.
    this.items.clear();
    for (int i = 0, L = items.length; i < L; i++) {
      this.items.add(items[i]);
    }
    notifyDataSetChanged();
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    View v = super.getView(position, convertView, parent);

    ViewHolder vh = getViewHolder(v);
    MenuEntry mi = (MenuEntry) items.get(position);

    vh.image1.setImageBitmap(BitmapCache.getCachedBitmap(mi.iconRes));
    vh.text1.setText(mi.titleRes);
    if (mi.subtitleRes != 0) {
      vh.text2.setText(mi.subtitleRes);
    } else {
      vh.text2.setText(null);
    }
    // The subtitle row is hidden whenever its text is empty, both when subtitleRes is 0 and when
    // the resource string itself is empty.
    vh.text2.setVisibility(vh.text2.getText().length() != 0 ? View.VISIBLE : View.GONE);

    return v;
  }
}
