/*
 * Static helpers that detach a view from its parent or strip a view tree of listeners, drawables
 * and children. They walk the tree depth-first, as BaseListActivity.unbindReferences does.
 * registerOnce adds a single instance to App's retainedObjects, guarded by a static flag.
 */
package eu.bl.common.base;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewReleaser {
    private static boolean registered = false;

    public static void registerOnce() {
        // The flag lasts as long as the class stays loaded, so later calls add nothing.
        if (!registered) {
            registered = true;
            App.instance.retainedObjects.add(new ViewReleaser());
        }
    }

    public static void removeFromParent(View view) {
        // Returns with no effect for a null view, or for one whose parent is not a ViewGroup, such
        // as a detached view.
        if (view == null || !(view.getParent() instanceof ViewGroup)) {
            return;
        }

        try {
            ((ViewGroup)view.getParent()).removeView(view);
        } catch (Throwable ex) {
        }
    }

    public static void releaseView(View view) {
        // Any Throwable that escapes the inner tries ends the walk without reaching the caller.
        try {
            if (view != null) {
                clearListeners(view);
                if (view instanceof ViewGroup) {
                    releaseGroup((ViewGroup) view);
                }
            }
        } catch (Throwable ex) {

        }
    }

    /**
     * Each child is cleared before its own subtree, and the group is emptied only after every
     * child's subtree is done.
     */
    private static void releaseGroup(ViewGroup view) {
        int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = view.getChildAt(i);
            clearListeners(child);

            if (child instanceof ViewGroup) {
                releaseGroup((ViewGroup) child);
            }
        }
        try {
            view.removeAllViews();
        } catch (Throwable ex) {
        }
    }

    private static void clearListeners(View view) {
        // A null child is skipped, unlike in BaseListActivity.unbindView.
        if (view == null) return;

        // Separate tries mean one failing setter does not stop the remaining ones.
        try { view.setOnCreateContextMenuListener(null); } catch (Throwable ex) {}
        try { view.setOnFocusChangeListener(null); } catch (Throwable ex) {}
        try { view.setOnKeyListener(null); } catch (Throwable ex) {}
        try { view.setOnLongClickListener(null); } catch (Throwable ex) {}
        try { view.setOnClickListener(null); } catch (Throwable ex) {}

        if (view instanceof AdapterView<?>) {
            try {
                AdapterView adapterView = (AdapterView) view;
                adapterView.setOnItemClickListener(null);
                adapterView.setOnItemSelectedListener(null);
                adapterView.setOnItemLongClickListener(null);
            } catch (Throwable ex) {
            }
        }

        try {
            view.setBackgroundDrawable(null);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(null);
            }
            if (view instanceof TextView) {
                ((TextView) view).setCompoundDrawables(null, null, null, null);
            }
            view.destroyDrawingCache();
        } catch (Throwable ex) {
        }
        try {
            // A WebView is destroyed only after its listeners and drawables are cleared.
            if (view instanceof WebView) {
                ((WebView) view).destroy();
            }
        } catch (Throwable ex) {
        }
    }
}
