package eu.bl.common.drawing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Xfermode;

import java.nio.IntBuffer;

/**
 * Layer configuration specification for {@link BitmapCache#render}.
 * Each LayerSpec describes one composited image layer: its resource bitmap,
 * tile mode, color tint, alpha, local transform, and optional offset pairs.
 * <p>
 * Layers are built by {@link BitmapCache#parseSpec} from a property string
 * and rendered in order by {@link BitmapCache#render}.
 */
public class LayerSpec {

    // ---- Per-layer rendering parameters ----

    /** Bitmap source ID, or 0 if using {@link #bitmap} directly. */
    public int resourceId;

    /** Overlay resource bitmap ID for compositing (0 for no overlay). */
    public int overlayResourceId;

    /** Direct bitmap override, or null to decode from {@link #resourceId}. */
    public Bitmap bitmap;

    /** Explicit tile bitmap for offset-based tiling, or null for shader tiling. */
    public Bitmap tileBitmap;

    /** Paired offsets for tile positions when using {@link #tileBitmap}. */
    public IntBuffer offsets;

    /** Density of the source resource. */
    public int sourceDensity;

    /** Target density for decoding (0 = no scaling). */
    public int targetDensity;

    /** Horizontal tile mode: n>=1 = n bitmap widths, 0 = stretch, -1 = MIRROR, -2 = REPEAT. */
    public int tileX = 1;

    /** Vertical tile mode: n>=1 = n bitmap heights, 0 = stretch, -1 = MIRROR, -2 = REPEAT. */
    public int tileY = 1;

    /** Color tint in ARGB format; alpha byte scales the RGB tint strength. */
    public int colorValue = 0x00FFFFFF;

    /** Per-layer RGB offset for brightness adjustment (0 = no shift). */
    public int colorShift;

    /** Alpha multiplier: 0.0 (transparent) to 1.0 (fully opaque). */
    public float alphaScale = 1.0f;

    /**
     * Local transform matrix applied via shader.setLocalMatrix(), or
     * {@code null} for identity.
     */
    public Matrix localMatrix;

    /**
     * Placement transform; its translation centers the fill, and row
     * compositing with {@link #layoutType} 1 concatenates it.
     */
    public Matrix matrix;

    /** Porter-Duff mode used when drawing paired offsets via {@link #tileBitmap}. */
    public Xfermode xfermode;

    /**
     * Row compositing mode:
     * <ul>
     *   <li>0: no row compositing (primary surface only)</li>
     *   <li>1: redraw the layer per row with an offset shader on the aux canvas</li>
     *   <li>other: copy per-row slices of the primary surface</li>
     * </ul>
     */
    public int layoutType;

    /** Four offset-table indices, one per displayed row. */
    public int[] indexes;
}
