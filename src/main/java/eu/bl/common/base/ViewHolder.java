/*
 * Looks up the three text views and three image views of a menu row once and stores itself as the
 * row's tag, so an adapter can get them back from the tag without searching again. A field is null
 * when the row lacks that id.
 */
package eu.bl.common.base;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.bl.common.IdRes;

public class ViewHolder {
    public TextView text1;
    public TextView text2;
    public TextView text3;
    public ImageView image1;
    public ImageView image2;
    public ImageView image3;

    public ViewHolder(View view) {
        text1 = (TextView) view.findViewById(IdRes.menuitem_text1);
        text2 = (TextView) view.findViewById(IdRes.menuitem_text2);
        text3 = (TextView) view.findViewById(IdRes.menuitem_text3);
        image1 = (ImageView) view.findViewById(IdRes.menuitem_image1);
        image2 = (ImageView) view.findViewById(IdRes.menuitem_image2);
        image3 = (ImageView) view.findViewById(IdRes.menuitem_image3);

        view.setTag(this);
    }
}
