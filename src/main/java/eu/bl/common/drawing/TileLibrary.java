package eu.bl.common.drawing;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.HashMap;
import java.util.Vector;

import eu.bl.common.base.App;

public class TileLibrary {

    public int backgroundColor;
    public int tintColor;
    public int fillColor;
    /**
     * The board images (indexes into the board image arrays) used for the board layer and for the
     * cell layer of a board that names none (-1).
     */
    public int boardImage;
    public int cellImage;

    public HashMap sequenceMap;
    public TileSheet[] sheets;

    /**
     * @param resId     TypedArray resource id of bitmap layers,
     *                  image filename determines frame geometry.
     * @param resIdAux  Optionally, TypedArray resource id of the second
     *                  bitmap layers (0 if N/A).
     */
    public TileLibrary(int resId, int resIdAux)
    {
        // Defaults are opaque black for the background and opaque white for tint and fill.
        this.backgroundColor = 0xff000000;
        this.tintColor = 0xffffffff;
        this.fillColor = 0xffffffff;
        this.sequenceMap = new HashMap();

        Resources res = App.context.getResources();
        TypedArray layers = res.obtainTypedArray(resId);
        // Entry i of the aux array is the second layer of sheet i. A missing entry reads as 0,
        // which TileSheet takes as having no second layer.
        TypedArray layersAux = (resIdAux > 0) ? res.obtainTypedArray(resIdAux) : null;

        int size = layers.length();
        sheets = new TileSheet[size];

        for (int i=0; i<size; i++) {
            sheets[i] = new TileSheet(layers.getResourceId(i, 0),
                        (layersAux != null) ? layersAux.getResourceId(i, 0) : 0);
        }
        // TypedArrays must be recycled after use.
        layers.recycle();
        if (layersAux != null) {
            layersAux.recycle();
        }
    }

    /**
     * Sheets scaled relative to the screen size.
     * @param resId      TypedArray resource id of bitmap layers.
     * @param resIdAux   Optionally, TypedArray resource id of the second bitmap layers (0 if N/A).
     * @param scaleW     Width scale factor, passed to each sheet.
     * @param densityDpi Density, passed to each sheet.
     */
    public TileLibrary(int resId, int resIdAux, int scaleW, int densityDpi)
    {
        this.backgroundColor = 0xff000000;
        this.tintColor = 0xffffffff;
        this.fillColor = 0xffffffff;
        this.sequenceMap = new HashMap();

        Resources res = App.context.getResources();
        TypedArray layers = res.obtainTypedArray(resId);
        TypedArray layersAux = (resIdAux > 0) ? res.obtainTypedArray(resIdAux) : null;

        int size = layers.length();
        sheets = new TileSheet[size];

        for (int i=0; i<size; i++) {
            sheets[i] = new TileSheet(layers.getResourceId(i, 0),
                    (layersAux != null) ? layersAux.getResourceId(i, 0) : 0,
                    scaleW, densityDpi);
        }

        layers.recycle();
        if (layersAux != null) {
            layersAux.recycle();
        }
    }

    /**
     * Each entry is read as a raw 32-bit value. The top byte selects the sheet and must be below
     * sheets.length. The lower bytes are passed to TileSprite and link. Loading the same sequenceId
     * again replaces its sequence.
     */
    public void loadSequence(final int sequenceId, final int arrayRes)
    {
        TypedArray entries = App.context.getResources().obtainTypedArray(arrayRes);
        int mapSize = entries.length();

        Vector seq = new Vector(mapSize);
        int[] ids = new int[mapSize];

        for (int i=0; i<mapSize; i++) {
            int id;
            try {
                id = entries.getColor(i, 0);
            } catch (Exception e) {
                // Unreadable entries fall back to 0
                id = 0;
            }
            ids[i] = id;
            TileSheet sheet = sheets[(id>>>24)];
            seq.add(new TileSprite(id, sheet));
        }
        // Linking is a second pass because link can point to any entry, including later ones,
        // which must already exist.
        for (int i=0; i<mapSize; i++) {
            ((TileSprite)seq.get(i)).link(ids[i], seq);
        }
        entries.recycle();

        sequenceMap.put(sequenceId, seq);
    }

    /**
     * Strong references keep the soft-cached sheets from being collected. Each call adds all the
     * sheets again.
     */
    public void preloadBitmaps() {
        // Keep strong refs to all sheet bitmaps
        Vector cachedArray = App.instance.retainedObjects;
        for (int i=0, size=sheets.length; i<size; i++) {
            cachedArray.add(sheets[i].getBitmap());
        }
    }

}
