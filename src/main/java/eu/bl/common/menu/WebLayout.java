/*
 * Shows an HTML asset named by the "param" extra in a WebView that takes the place of a
 * placeholder view. A variant for the device language is used when such an asset exists. The
 * WebView starts invisible and transparent, and its client is set. On destroy, whatever view holds
 * the web id is destroyed if it is a WebView.
 */
package eu.bl.common.menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import eu.bl.common.IdRes;
import eu.bl.common.LayoutRes;
import eu.bl.common.base.App;
import eu.bl.common.base.BaseListActivity;

import java.util.Locale;

public class WebLayout
    extends BaseListActivity {

  @Override
  protected void onCreate(Bundle bundle) {
    if (!redirectToSplashIfNeeded(bundle)) {
      handler = App.getInstance().createHandler(this);
      super.onCreate(bundle);
      setContentView(LayoutRes.htmllayout);
      applyShadows();
      // now hook in the webview
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
        String filename = extras.getString("param");
        if (filename != null) {
          try {
            // Every dot gets the language tag, e.g. "help.html" with language "de" becomes
            // "help-de.html", but "a.b.html" becomes "a-de.b-de.html".
            String localizedName = filename.replace(".", '-' + Locale.getDefault().getLanguage() + '.');
            // Opening and closing the asset only checks that it exists; a failure keeps the
            // original name.
            getResources().getAssets().open(localizedName).close();
            filename = localizedName;
          } catch (Throwable ex) {
            // no localized variant, keep the original file
          }

          WebView webView = new WebView(getApplicationContext());
          // Reusing the placeholder's id lets onDestroy find the WebView again later.
          webView.setId(IdRes.web);
          // now move in place
          View webPlaceholder = findViewById(IdRes.web);
          ViewGroup parent = (ViewGroup) webPlaceholder.getParent();
          for (int i = 0, count = parent.getChildCount(); i < count; i++) {
            View child = parent.getChildAt(i);
            if (child == webPlaceholder) {
              parent.removeViewAt(i);
              // The WebView is inserted at the placeholder's index with its layout params, so it
              // takes the same position and size.
              parent.addView(webView, i, webPlaceholder.getLayoutParams());
              break;
            }
          }
          webView.setVisibility(View.INVISIBLE);
          String uri = "file:///android_asset/" + filename;
          webView.loadUrl(uri);
          // A color of 0 makes the background fully transparent.
          webView.setBackgroundColor(0);
          webView.setVerticalScrollbarOverlay(true);
          webView.setWebViewClient(new WebLayoutClient(this));

        }
      }
    }
  }

  @Override
  protected void onDestroy() {
    if (!isDestroyHandled()) {
      View v = findViewById(IdRes.web);
      // The check is needed because the placeholder stays in place when no "param" extra was
      // given.
      if (v instanceof WebView) {
        WebView wv = (WebView) v;
        wv.destroy();
      }
      super.onDestroy();
    }
  }

}
