package eu.bl.reversi;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: from the launcher through the loading to the main menu, whose texts are printed
 * and whose picture is written to target/main-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.setDeviceId("5eed0f0d1ce0ba5e");
        Activity menu = AppDriver.launch();
        AppDriver.idle(1000);
        System.out.println("Screen: " + menu.getClass().getSimpleName());
        for (String text : AppDriver.texts(menu.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("Picture: " + AppDriver.screenshot(menu, "main-menu"));
    }
}
