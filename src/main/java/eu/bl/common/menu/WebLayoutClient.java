/*
 * Once the WebView finishes a page, installs a FadeInListener as its picture listener, but only
 * while the WebLayout can still be reached.
 */
package eu.bl.common.menu;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * Hands a loaded page to a FadeInListener, which reveals the WebView.
 */
class WebLayoutClient extends WebViewClient {
    /**
     * Weak, so the client does not keep the layout alive.
     */
    final WeakReference layoutRef;

    WebLayoutClient(WebLayout layout) {
        layoutRef = new WeakReference(layout);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (layoutRef.get() != null) {
            view.setPictureListener(new FadeInListener(layoutRef, view));
        }
    }
}
