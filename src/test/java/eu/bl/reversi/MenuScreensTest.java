package eu.bl.reversi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import eu.bl.common.IdRes;
import eu.bl.common.StringRes;
import eu.bl.common.base.App;
import eu.bl.common.base.SplashScreenActivity;
import eu.bl.common.menu.MainMenuActivity;
import eu.bl.common.menu.WebLayout;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    HttpServer server;

    @Before
    public void device() {
        AppDriver.setDeviceId("5eed0f0d1ce0ba5e");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A version server on loopback that answers with the text; returns its address. */
    String serve(String answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/version";
    }

    static boolean versionCheckDone() {
        return App.getInstance().retainedObjects.stream().noneMatch(object -> object instanceof AsyncTask);
    }

    @Test
    public void helpRowShowsTheHelpPageOnceLoaded() {
        WebLayout help = AppDriver.openFromMenu(AppDriver.launch(), 3);

        WebView web = help.findViewById(IdRes.web);
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, web.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        AppDriver.idle(600);
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    @Config(qualifiers = "de")
    public void helpIsInGermanOnAGermanDevice() {
        WebLayout help = AppDriver.openFromMenu(AppDriver.launch(), 3);

        assertEquals("file:///android_asset/help-de.html", shadowOf((WebView) help.findViewById(IdRes.web)).getLastLoadedUrl());
    }

    @Test
    public void newerVersionOnLoopbackIsStoredAndAnnounced() throws Exception {
        App app = App.getInstance();
        app.versionUrl = serve("<version version=\"9.0\"/>");
        Activity menu = AppDriver.launch();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        assertTrue(AppDriver.runUntil(menu, MenuScreensTest::versionCheckDone, 10000));
        assertEquals("9.0", preferences.getString("preference_version_new", null));
        assertEquals("1.0", preferences.getString("preference_version", null));
        AppDriver.start(new Intent(app, MainMenuActivity.class));
        assertEquals(app.getString(StringRes.msg_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void malformedOrUnreachableAnswerLeavesThePreference() throws Exception {
        App app = App.getInstance();
        app.versionUrl = serve("nothing to see");
        Activity menu = AppDriver.launch();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        assertTrue(AppDriver.runUntil(menu, MenuScreensTest::versionCheckDone, 10000));
        assertNull(preferences.getString("preference_version_new", null));

        preferences.edit().putString("preference_version_new", "1.0").commit();
        server.stop(0);
        app.onLoadFinished();
        assertTrue(AppDriver.runUntil(menu, MenuScreensTest::versionCheckDone, 10000));
        assertEquals("1.0", preferences.getString("preference_version_new", null));
    }

    @Test
    public void adSlotHoldsABlankBannerUntilTheScreenIsDestroyed() {
        Activity menu = AppDriver.launch();

        View banner = menu.findViewById(IdRes.ad);
        float density = menu.getResources().getDisplayMetrics().density;
        assertEquals((int) (320 * density), banner.getLayoutParams().width);
        assertEquals((int) (50 * density), banner.getLayoutParams().height);
        AppDriver.controller(menu).pause().stop().destroy();
        assertNull(banner.getParent());
    }

    @Test
    public void screenOpenedBeforeLoadingComesBackAfterIt() {
        Intent help = new Intent(App.getInstance(), WebLayout.class).putExtra("param", "help.html");
        Activity early = AppDriver.start(help);
        assertTrue(early.isFinishing());

        SplashScreenActivity splash = AppDriver.follow(early);
        AppDriver.waitForLoading(splash);
        WebLayout again = AppDriver.follow(splash);
        assertEquals("help.html", again.getIntent().getStringExtra("param"));

        // another package's screen is not opened: the main menu is
        Intent foreign = new Intent().setClassName("org.example.other", "org.example.other.Screen");
        Activity next = AppDriver.follow(AppDriver.start(new Intent(App.getInstance(), SplashScreenActivity.class).putExtra("intent", foreign)));
        assertTrue(next instanceof MainMenuActivity);
    }
}
