/*
 * Base activity for list screens. When App is not yet initialized, creation forwards to
 * SplashScreenActivity with this activity's own intent, finishes, and sets stateFlags bit 2 so
 * onDestroy skips all cleanup. Otherwise it points BitmapCache at itself, creates a handler and
 * resolves a themed layout animation. Each setContentView first runs beforeContentChange, and the
 * platform then calls onContentChanged. That binds listAdapter and a click forwarder to
 * android.R.id.list, themes the panel and root background, and attaches an ad handler if one is
 * set. onStart plays the list animation, and onDestroy strips listeners and drawables from the
 * whole view tree.
 */
package eu.bl.common.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.bl.common.AttrRes;
import eu.bl.common.IdRes;
import eu.bl.common.ads.AdBannerHandler;
import eu.bl.common.drawing.BitmapCache;
import eu.bl.common.drawing.TexturedNinePatchDrawable;

public class BaseListActivity extends Activity implements DialogCallback {

    protected ListView listView;
    /**
     * Must be assigned before setContentView, because onContentChanged hands it to the list;
     * ItemClickForwarder also reads clicked items from it by position.
     */
    protected ListAdapter listAdapter;
    /**
     * Left null, it becomes an ItemClickForwarder on the first content change and is reused after
     * that; assign it beforehand to handle clicks another way.
     */
    protected AdapterView.OnItemClickListener itemClickListener;

    /**
     * Animation resource resolved from the theme, or 0 when there is none or animationsDisabled is
     * set; a nonzero value keeps the list hidden until startListAnimation.
     */
    protected int layoutAnimationRes = 0;
    protected boolean animationsDisabled = false;
    // bit 2: the activity was redirected to the splash screen
    protected int stateFlags = 0;
    /**
     * Created in onCreate unless a subclass set one first; if it is an AdBannerHandler, the
     * lifecycle methods pause, resume, attach and detach it.
     */
    public Handler handler;

    /**
     * Returns true once it has called super.onCreate, started the splash screen and finished, and
     * the caller must then return at once. The splash gets the current time and this activity's
     * intent so it can reopen this screen after loading.
     */
    public boolean redirectToSplashIfNeeded(Bundle savedInstanceState) {
        App app = App.getInstance();
        if (app.isInitialized()) {
            app.onActivityCreated(this);
            return false;
        }

        // The platform requires super.onCreate even on this early-exit path, since the normal path
        // in onCreate never runs.
        super.onCreate(savedInstanceState);

        Intent forward = new Intent();
        forward.setClass(this, SplashScreenActivity.class);
        forward.putExtra("time", System.currentTimeMillis());
        forward.putExtra("intent", getIntent());
        // Since this activity finishes right away, the flag keeps it from counting as the top
        // activity when the platform resolves the launch.
        forward.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(forward);
        finish();

        stateFlags |= 2;
        return true;
    }

    /**
     * True only for redirected instances: it calls the platform's required super.onDestroy and
     * lets onDestroy skip cleanup of fields that were never set up.
     */
    public boolean isDestroyHandled() {
        if ((stateFlags & 2) != 0) {
            super.onDestroy();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (redirectToSplashIfNeeded(savedInstanceState)) {
            return;
        }

        // BitmapCache is re-pointed here, in onStart, in onResume and before every content change,
        // so it follows whichever activity is in front.
        BitmapCache.instance.setContext(this);

        if (handler == null) {
            handler = new Handler();
        }

        // Runs before any content exists, so listView is still null here and onContentChanged
        // hides the list instead; onStart then reveals and animates it.
        applyThemeAnimation(AttrRes.MenuAnimation);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (isDestroyHandled()) {
            return;
        }

        listView = null;
        listAdapter = null;
        itemClickListener = null;

        // removeCallbacksAndMessages with a null token drops every pending post and message before
        // the views are torn down.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            if (handler instanceof AdBannerHandler) {
                ((AdBannerHandler) handler).detach();
            }
            handler = null;
        }

        if (getWindow() != null) {
            // Clears listeners and drawables across the whole window tree before the activity goes
            // away.
            unbindReferences(getWindow().getDecorView());
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        BitmapCache.instance.setContext(this);
        App.getInstance().onActivityStarted(this);
        startListAnimation();
    }

    @Override
    protected void onStop() {
        App.getInstance().onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BitmapCache.instance.setContext(this);

        if (handler instanceof AdBannerHandler) {
            ((AdBannerHandler) handler).resume();
        }

        // onContentRefresh runs on every resume and on every gain of window focus, so an override
        // can be called twice in a row.
        onContentRefresh();
    }

    @Override
    protected void onPause() {
        if (handler instanceof AdBannerHandler) {
            ((AdBannerHandler) handler).pause();
        }
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            onContentRefresh();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    public void onContentRefresh() {
    }

    public void applyThemeAnimation(int attrRes) {
        // Resetting to 0 first means an attribute the theme lacks, or disabled animations, turns
        // the list animation off.
        layoutAnimationRes = 0;
        if (!animationsDisabled) {
            TypedValue typedValue = new TypedValue();
            // With resolveRefs set to true, resourceId names the animation resource itself rather
            // than a theme reference.
            if (getTheme().resolveAttribute(attrRes, typedValue, true)) {
                layoutAnimationRes = typedValue.resourceId;
                // Content may already exist when this is called later, so the list is hidden now
                // and stays hidden until startListAnimation.
                if (layoutAnimationRes != 0 && listView != null) {
                    listView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void startListAnimation() {
        // Does nothing unless both an animation resource and a list exist; it only installs the
        // controller and makes the list visible.
        if (layoutAnimationRes != 0 && listView != null) {
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(this, layoutAnimationRes);

            listView.setVisibility(View.VISIBLE);

            // A zero cache color hint and a zero cache background on each existing row give
            // transparent caches while rows animate.
            listView.setCacheColorHint(0);

            int count = listView.getChildCount();
            for (int i = 0; i < count; i++) {
                listView.getChildAt(i).setDrawingCacheBackgroundColor(0);
            }

            listView.setLayoutAnimation(controller);
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Re-found after every content change; it is null when the layout has no
        // android.R.id.list, and then no adapter or listener is set.
        listView = (ListView) findViewById(android.R.id.list);
        if (listView != null) {
            listView.setAdapter(listAdapter);
            // Keeps the list hidden until onStart reveals it with the animation.
            if (layoutAnimationRes != 0) {
                listView.setVisibility(View.INVISIBLE);
            }

            if (itemClickListener == null) {
                itemClickListener = new ItemClickForwarder(this);
            }
            listView.setOnItemClickListener(itemClickListener);
        }

        // Optional view, framed with the theme's PanelFrame nine-patch and filled with the
        // PanelBackground bitmap.
        View panel = findViewById(IdRes.panel);
        if (panel != null) {
            NinePatch np = BitmapCache.getCachedNinePatch(BitmapCache.resolveThemeAttr(this, AttrRes.PanelFrame));
            Bitmap background = BitmapCache.getCachedBitmap(BitmapCache.resolveThemeAttr(this, AttrRes.PanelBackground));
            TexturedNinePatchDrawable panelBackground = new TexturedNinePatchDrawable(this, np, background);
            panel.setBackgroundDrawable(panelBackground);

        }

        // The first child of the content frame is the root of the layout that was just set.
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        if (contentView != null && contentView.getChildCount() > 0) {
            View backView = contentView.getChildAt(0);

            // Only a plain bitmap background with no horizontal tile mode is replaced, and only
            // when image_background is cached; a cached image_background_2 becomes a second
            // texture.
            if (backView.getBackground() instanceof BitmapDrawable) {
                BitmapDrawable backgroundDrawable = (BitmapDrawable) backView.getBackground();
                Bitmap bg = BitmapCache.getBitmap(IdRes.image_background);
                if (backgroundDrawable.getTileModeX() == null && bg != null) {
                    Bitmap bg2 = BitmapCache.getBitmap(IdRes.image_background_2);
                    TexturedNinePatchDrawable bgDraw = bg2 != null ? new TexturedNinePatchDrawable(this, bg, bg2) : new TexturedNinePatchDrawable(this, bg);
                    backView.setBackgroundDrawable(bgDraw);
                }
            }
        }

        // Reattaches an ad handler to the new view hierarchy.
        if (handler instanceof AdBannerHandler) {
            ((AdBannerHandler) handler).attach(this);
        }
    }

    public void beforeContentChange() {
        // Runs before every setContentView overload, while the old views still exist.
        if (handler instanceof AdBannerHandler) {
            ((AdBannerHandler) handler).attachFromActivity();
        }
        BitmapCache.instance.setContext(this);
    }

    @Override
    public void setContentView(int layoutResId) {
        beforeContentChange();
        super.setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        beforeContentChange();
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        beforeContentChange();
        super.setContentView(view, params);
    }

    @Override
    public void onDialogAction(Dialog dialog, Object result) {
    }

    public boolean onButtonClick(Button button) {
        return false;
    }

    protected void onItemClicked(View view, int position, Object item) {
    }

    /**
     * A null view or one that is not a TextView is ignored. Radius and offsets are 1.3 dp, so at
     * density 2.0 each is 2.6 px, in opaque black.
     */
    public static void setShadow(View view) {
        if (view instanceof TextView) {
            float dp = App.getInstance().getResources().getDisplayMetrics().density;
            ((TextView) view).setShadowLayer(1.3f * dp, 1.3f * dp, 1.3f * dp, 0xff000000);
        }
    }

    /**
     * A layout without these ids yields null views, which setShadow skips.
     */
    public static void applyShadowsTo(Activity activity) {
        setShadow(activity.findViewById(IdRes.company));
        setShadow(activity.findViewById(IdRes.titleLine));
    }

    public void applyShadows() {
        applyShadowsTo(this);
    }

    /**
     * Clears the root and then walks its descendants. Any Throwable not caught deeper ends the
     * walk silently rather than reaching the caller.
     */
    public static void unbindReferences(View view) {
        try {
            if (view != null) {
                unbindView(view);
                if (view instanceof ViewGroup) {
                    unbindGroup((ViewGroup) view);
                }
            }
        } catch (Throwable ex) {

        }
    }

    /**
     * Depth-first: each child is cleared before its own children, and a group loses its children
     * only after its whole subtree is done.
     */
    private static void unbindGroup(ViewGroup view) {
        int count = view.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = view.getChildAt(i);
            unbindView(child);

            if (child instanceof ViewGroup) {
                unbindGroup((ViewGroup) child);
            }
        }
        try {
            view.removeAllViews();
        } catch (Throwable ex) {
        }
    }

    private static void unbindView(View view) {
        // Each setter sits in its own try, so one failure does not skip the rest.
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

        // Drops background, image and compound drawables and the drawing cache so the view stops
        // referencing them.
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
            // A WebView is destroyed only after its listeners and drawables have been cleared.
            if (view instanceof WebView) {
                ((WebView) view).destroy();
            }
        } catch (Throwable ex) {
        }
    }
}
