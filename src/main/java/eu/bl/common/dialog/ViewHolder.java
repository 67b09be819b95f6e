/*
 * Caches a row's image view and stores itself in the row's tag so AtlasAdapter can find it when
 * the row is reused.
 */
package eu.bl.common.dialog;

import android.view.View;
import android.widget.ImageView;

import eu.bl.common.IdRes;

public class ViewHolder {
	public ImageView image;

    public ViewHolder(View view) {
        image = (ImageView) view.findViewById(IdRes.menuitem_image1);
        view.setTag(this);
    }
}
