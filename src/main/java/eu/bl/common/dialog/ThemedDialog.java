/*
 * A Dialog without a title bar that uses App's dialog theme when given theme 0. Its content root
 * gets a textured background from cached bitmaps, and buttons passed to applyButtonBackground get
 * a shader drawn over their existing background. The focused flag follows window focus and is
 * cleared on dismiss; ButtonClickListener checks it before handling clicks.
 */
package eu.bl.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import eu.bl.common.AttrRes;
import eu.bl.common.IdRes;
import eu.bl.common.base.App;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.drawing.TexturedNinePatchDrawable;
import eu.bl.common.drawing.ShaderDrawable;

public class ThemedDialog extends Dialog {

    protected boolean focused;
    public Bitmap background;

    public ThemedDialog(Context context, int theme) {
        super(context, theme == 0 ? App.instance.getDialogTheme() : theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * The background goes only on the layout's root child, and only when that child has none; the
     * two-bitmap form is used when the second image exists, and nothing is applied without the
     * first.
     */
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        if (parent == null || parent.getChildCount() == 0)
            return;
        View c =  parent.getChildAt(0);
        if (c.getBackground() != null)
            return;
        //apply the themed background from resources
        Bitmap bg = BitmapCache.getBitmap(IdRes.image_background);
        if (bg == null)
            return;
        Bitmap bg2 = BitmapCache.getBitmap(IdRes.image_background_2);
        c.setBackgroundDrawable(bg2 != null ? new TexturedNinePatchDrawable(getContext(), bg, bg2) : new TexturedNinePatchDrawable(getContext(), bg));
    }

    /**
     * The button bitmap is loaded once per dialog and kept in background; if it is unavailable,
     * the button keeps its look and later calls try again.
     */
    public final void applyButtonBackground(Button b) {
        if (background == null) {
            background = BitmapCache.getCachedBitmap(BitmapCache.resolveThemeAttr(getContext(), AttrRes.ButtonBackground));
            if (background == null)
                return;
        }
        ShaderDrawable drawable = new ShaderDrawable(b.getBackground(), background);
        b.setBackgroundDrawable(drawable);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        focused = hasFocus;
    }

    /**
     * Clearing focused before dismissing makes clicks that arrive during teardown get ignored.
     */
    public void dismiss() {
        focused = false;
        super.dismiss();
    }
}
