/*
 * Shows a titled list of the frames of a TileSheet. Tapping row N dismisses the dialog and sends N
 * to the owner activity through AtlasItemClickListener.
 */
package eu.bl.common.dialog;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.bl.common.IdRes;
import eu.bl.common.LayoutRes;
import eu.bl.common.drawing.TileSheet;

public class DifficultyDialog extends ThemedDialog {

    public TileSheet atlas;

    protected ListAdapter adapter;

    public DifficultyDialog(TileSheet fromAtlas, int titleResId, Context context, int theme) {
        super(context, theme);
        // ThemedDialog.setContentView also applies the themed background before any views are
        // looked up.
        setContentView(LayoutRes.atlasdialog);
        //content
        ((TextView) findViewById(IdRes.title_text)).setText(titleResId);
        this.atlas = fromAtlas;
        //inflate items
        adapter = new AtlasAdapter(atlas, context, LayoutRes.atlasview);
        ListView list = (ListView) findViewById(android.R.id.list);
        // If the layout has no android.R.id.list, only the title appears and no items can be
        // chosen.
        if (list != null) {
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AtlasItemClickListener(this));
        }
    }
}
