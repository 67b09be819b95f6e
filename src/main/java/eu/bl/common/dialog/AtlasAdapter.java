/*
 * Provides one list row for each frame of a TileSheet and shows that frame as a TileDrawable in
 * the row's image. Rows are inflated from layoutRes, and a ViewHolder kept in each row's tag lets
 * recycled rows skip the image lookup.
 */
package eu.bl.common.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import eu.bl.common.drawing.TileDrawable;
import eu.bl.common.drawing.TileSheet;

public final class AtlasAdapter extends BaseAdapter {
	
	protected TileSheet atlas;
	protected LayoutInflater inflater;
	protected int layoutRes;
	
	public AtlasAdapter(TileSheet atlas, Context context, int layoutRes) {
		this.atlas = atlas;
		this.layoutRes = layoutRes;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    /**
     * Positions run from 0 to frameCount-1 and map directly to frame indices.
     */
    public int getCount() { return atlas.frameCount; }

    /**
     * Has no item object; the position doubles as the id, and click handlers use the position
     * directly.
     */
    public Object getItem(int pos) { return null; }

    public long getItemId(int pos) { return pos; }

	@Override
    public View getView(int pos, View view, ViewGroup parent) {
        if (view == null)
            view = inflater.inflate(layoutRes, parent, false);
        ViewHolder holder = (ViewHolder) view.getTag();
        // A recycled row already carries its holder in its tag, and a new ViewHolder stores itself
        // there.
        if (holder == null)
            holder = new ViewHolder(view);
        // The frame index is the list position, and the image's current drawable is passed along
        // with it.
        TileDrawable tileDrawable = TileDrawable.obtainDefault(atlas, pos, holder.image.getDrawable());
        //clear the image before setting the new drawable
        holder.image.setImageDrawable(null);
        holder.image.setImageDrawable(tileDrawable);
        return view;
    }
}
