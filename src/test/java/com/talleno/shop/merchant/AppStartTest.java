/*
 * Starts MainActivity as in a fresh process and checks three things: it reads the URL settings
 * from the assets file, it shows a splash dialog, and it survives pause, resume and teardown.
 */
package com.talleno.shop.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.torsano.config.model.UrlConfig;

import java.io.FileReader;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** Settings read, splash shown, JPush init/onPause/onResume don't throw. */
    @Test
    public void startsWithConfigAndSplash() throws Exception {
        UrlConfig.set(null, null, null, 0, null, null); // as in a new process: MainActivity has to read the settings
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs pending main-looper work, so anything MainActivity posted, such as showing the
        // splash, has happened.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        Properties settings = new Properties();
        // The expected host is read from the same file the app reads, with a path relative to the
        // module directory the tests run in.
        settings.load(new FileReader("src/main/assets/url_config.properties"));
        assertEquals(settings.getProperty("app_host"), UrlConfig.getAppHost());
        // Pauses and resumes a second time, then takes the activity down.
        c.pause().resume().pause().stop().destroy();
    }
}
