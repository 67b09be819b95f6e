/*
 * Replaces the activity's ad view with a plain empty View that takes over its id, bottom-right
 * placement and banner size, then removes and releases the original view.
 */
package eu.bl.common.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import eu.bl.common.IdRes;

import java.lang.ref.WeakReference;

public class EmptyAdBannerHandler extends AdBannerHandler {

    /**
     * Returns false only when the layout has no ad view; an exception while building or swapping
     * is ignored, and true is still returned.
     */
    protected boolean doAttach() {
        View view = ((Activity) activityRef.get()).findViewById(IdRes.ad);
        if (view == null) return false;
        View newView = null;
        try {
            Context context = ((Activity) activityRef.get());
            newView = new View(context);
            copyLayout(view, newView);
            swapView(view, newView);
            // decorate removes the original from its parent again and releases it once the
            // replacement is in place.
            decorate(view);
        } catch (Exception e) {
        }
        viewRef = new WeakReference(newView);
        return true;
    }

    public void decorate(View view) {
        super.decorate(view);
    }
}
