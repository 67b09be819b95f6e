/*
 * Reveals a hidden WebView with a fade-in animation. The reveal is posted on the layout's handler
 * 600 ms after construction. Each new picture that arrives while the view is still not visible
 * pushes it back to 400 ms later. Both references are weak, so a pending reveal does not keep the
 * layout or the view alive.
 */
package eu.bl.common.menu;

import android.graphics.Picture;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

import eu.bl.common.AnimRes;

import java.lang.ref.WeakReference;

public class FadeInListener
    implements WebView.PictureListener, Runnable {
  WeakReference layoutRef;
  WeakReference viewRef;

  public FadeInListener(WeakReference layoutRef, WebView webView) {
    this.layoutRef = layoutRef;
    viewRef = new WeakReference(webView);
    ((WebLayout)layoutRef.get()).handler.postDelayed(this, 600);
  }

  @Override
  public void onNewPicture(WebView view, Picture picture) {
    WebLayout layout = (WebLayout)layoutRef.get();
    // wait until we _really_ are visible
    if (view.getVisibility() != View.VISIBLE && layout != null) {
      layout.handler.removeCallbacks(this);
      layout.handler.postDelayed(this, 400);
    } else {
      // prevent future animations...
      view.setPictureListener(null);
    }
  }

  @Override
  public void run() {
    WebView view = (WebView) viewRef.get();
    if (view != null) {
      // The listener is detached here so the reveal runs only once.
      view.setPictureListener(null);
      view.setVisibility(View.VISIBLE);
      view.clearFocus();
      Animation anim = AnimationUtils.loadAnimation(view.getContext(), AnimRes.fade_in);
      view.startAnimation(anim);
    }
  }
}
