/*
 * Backs a list view with the items Vector: getCount and getItem index it directly, and getView
 * inflates itemLayoutRes for each new row and wraps a nine-patch background in a CachedDrawable.
 * The textured cache behind that wrapper is made once in the constructor and shared by every row
 * this adapter styles.
 */
package eu.bl.common.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

import eu.bl.common.AttrRes;
import eu.bl.common.drawing.TexturedBitmapCache;
import eu.bl.common.drawing.CachedDrawable;

/**
 * getView only inflates and styles new rows; recycled rows come back untouched, so callers fill in
 * the content.
 */
public class ListItemAdapter extends BaseAdapter {
    protected Vector items;
    protected int itemLayoutRes;
    protected LayoutInflater inflater;
    protected TexturedBitmapCache itemBackground;
    protected Context context;

    public ListItemAdapter(Context context, int menuItemLayoutRes) {
        super();
        itemLayoutRes = menuItemLayoutRes;
        items = new Vector();
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Built once per adapter, so every row shares the same textured background bitmaps.
        itemBackground = CachedDrawable.createCache(context, AttrRes.MenuItemDefaultBitmap, AttrRes.MenuItemSelectedBitmap);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // An out-of-range position throws from Vector.get.
        return items.get(position);
    }

    /**
     * Ids are positions, so they shift when items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // With attachToRoot false the parent only supplies layout parameters; the list view
            // adds the row itself.
            convertView = inflater.inflate(itemLayoutRes, parent, false);

            Drawable background = convertView.getBackground();
            // Only a nine-patch background from the layout is wrapped, and only when the item
            // bitmaps loaded.
            if (background instanceof NinePatchDrawable && itemBackground != null) {
                convertView.setBackgroundDrawable(new CachedDrawable(background, itemBackground));
            }
        }

        return convertView;
    }

    /**
     * The view's tag must be null or a ViewHolder. A new holder stores itself as the tag, so later
     * calls reuse it.
     */
    public ViewHolder getViewHolder(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            holder = new ViewHolder(view);
        }

        return holder;
    }
}
