/*
 * Keeps weak references to a host activity and to an ad view, and replaces the view with id
 * IdRes.ad in that activity's layout. attach stores the activity and calls doAttach, which
 * subclasses override to build a replacement view using copyLayout and swapView; the base doAttach
 * attaches nothing and returns false. decorate detaches a view from its parent and releases it.
 * detach passes any still-reachable view to decorate and then clears both references, so attach
 * can run again.
 */
package eu.bl.common.ads;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import eu.bl.common.IdRes;
import eu.bl.common.base.App;
import eu.bl.common.base.ViewReleaser;

import java.lang.ref.WeakReference;

public class AdBannerHandler extends Handler {

	protected static long lastShownTime = 0L;
	protected boolean enabled = true;
	protected WeakReference viewRef, activityRef;

	/**
	 * Works only while no view is referenced, so after a successful attach later calls return
	 * false until detach clears viewRef; activityRef must be set before doAttach because
	 * subclasses read it there.
	 */
	public boolean attach(Activity activity) {
		if (viewRef == null) {
			activityRef = new WeakReference(activity);
			return doAttach();
		}
		return false;
	}
	
	protected boolean doAttach() { return false; }

	/**
	 * Looks up the ad view in the stored activity and passes it to decorate; nothing happens if no
	 * activity was attached or it has been collected.
	 */
	public void attachFromActivity() {
		Activity ac = activityRef == null ? null : (Activity) activityRef.get();
		if (ac != null) {
            View view = ac.findViewById(IdRes.ad);
            decorate(view);
        }
	}

	public void decorate(View view) {
        ViewReleaser.removeFromParent(view);
        ViewReleaser.releaseView(view);
    }

    /**
     * Both references are cleared even when the view is already gone, which lets the next attach
     * call proceed.
     */
    public void detach() {
		if (viewRef != null) {
			View view = (View) viewRef.get();
			if (view != null)
				decorate(view);
		}
		viewRef = activityRef = null;
	}
	
	public void pause() { enabled = false; }

	public void resume() { enabled = true; }

	/**
	 * Changes the LayoutParams object taken from viewFrom and hands that same object to viewTo,
	 * pinned bottom-right in a RelativeLayout or LinearLayout parent.
	 */
	protected static void copyLayout(View viewFrom, View viewTo) {
        LayoutParams lp = viewFrom.getLayoutParams();
        lp.width = LayoutParams.WRAP_CONTENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        if (lp instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) lp;
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) lp;
            rlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        }
        //scale the banner size by the display density
        float scale = App.instance.getResources().getDisplayMetrics().density;
        // The banner is 320x50 density-independent pixels, so at density 1.5 it becomes 480x75
        // pixels.
        lp.width = (int) (320 * scale);
        lp.height = (int) (scale * 50);

        viewTo.setLayoutParams(lp);
        // Copying the id lets a later findViewById(IdRes.ad) find the replacement.
        viewTo.setId(viewFrom.getId());
    }

    /**
     * Inserts viewTo at viewFrom's index so it keeps the same position among its siblings, then
     * removes viewFrom; any Throwable, such as a parent that is not a ViewGroup, makes it return
     * false.
     */
    protected static boolean swapView(View viewFrom, View viewTo) {
        try {
            ViewParent parent = viewFrom.getParent();
            ((ViewGroup) parent).addView(viewTo, ((ViewGroup) parent).indexOfChild(viewFrom));
            ((ViewGroup) parent).removeView(viewFrom);
            ((ViewGroup) parent).requestLayout();
            return true;
        } catch (Throwable tr) {
        }
        return false;
    }
}
