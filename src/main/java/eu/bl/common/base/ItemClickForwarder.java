/*
 * Passes list clicks to the activity's onItemClicked, along with the item that the activity's
 * current listAdapter holds at that position.
 */
package eu.bl.common.base;

import android.view.View;
import android.widget.AdapterView;

class ItemClickForwarder implements AdapterView.OnItemClickListener {
    final BaseListActivity activity;

    ItemClickForwarder(BaseListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        activity.onItemClicked(view, position, activity.listAdapter.getItem(position));
    }
}
