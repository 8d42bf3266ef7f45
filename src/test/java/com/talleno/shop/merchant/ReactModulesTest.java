/*
 * Calls the app's React Native modules as the JS side would and checks what they start, upload and
 * emit. The modules are looked up on the ReactApplicationContext of the host's instance manager.
 * setUp fetches that context only after MainActivity is set up, and tearDown takes the activity
 * down.
 */
package com.talleno.shop.merchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.talleno.pushlib.OEPushService;
import com.talleno.pushlib.model.PushConfig;
import com.talleno.shop.merchant.reactnative.module.FetchInfoFromJS;
import com.talleno.shop.merchant.reactnative.module.ImageUpload;
import com.talleno.shop.merchant.reactnative.module.ImeiModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;

/** The JS side calling the app's native modules, reached as RN reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesTest {
    private Application app;
    private ActivityController<MainActivity> main;
    private ReactApplicationContext react;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // getCurrentReactContext returns null while no context exists, so it is read after
        // MainActivity's setup.
        react = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /**
     * Returns the registered module instance for the class, the same instance that JS calls reach.
     */
    private <T extends NativeModule> T module(Class<T> c) {
        return react.getNativeModule(c);
    }

    @Test
    public void startPushServiceStartsOEPushService() {
        // Expected result: one service start for OEPushService with request 1 and a PushConfig
        // holding the xid and phone number.
        module(FetchInfoFromJS.class).startPushService("xid-t4", "13800000000");
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(OEPushService.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("request", 0));
        PushConfig config = (PushConfig) i.getSerializableExtra("config");
        assertEquals("xid-t4", config.getXid());
        assertEquals("13800000000", config.getPhoneNumber());
    }

    @Test
    public void uploadImageWithToken() throws Exception {
        // Uploads and the later downloads go to the stub servers.
        TestSupport.servers();
        File a = File.createTempFile("img", ".jpg");
        File b = File.createTempFile("img", ".jpg");
        a.deleteOnExit();
        b.deleteOnExit();
        Files.write(a.toPath(), new byte[]{1, 2, 3});
        Files.write(b.toPath(), new byte[]{4, 5});
        WritableNativeArray paths = new WritableNativeArray();
        paths.pushString("http://127.0.0.1:18081/kept.jpg"); // uploaded before: handed back as it is
        paths.pushString("file:" + a.getPath());
        paths.pushString("file:" + b.getPath());
        // Token deadlines are in seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;

        // With a deadline an hour ahead, success shows as an empty first argument and a second
        // argument of URLs in input order.
        Object[] r = upload(token(now + 3600), paths);
        assertEquals("", r[0]);
        ReadableArray urls = (ReadableArray) r[1];
        assertEquals(3, urls.size());
        assertEquals("http://127.0.0.1:18081/kept.jpg", urls.getString(0));
        // Each uploaded file is fetched back and must match byte for byte.
        assertArrayEquals(new byte[]{1, 2, 3}, get(urls.getString(1)));
        assertArrayEquals(new byte[]{4, 5}, get(urls.getString(2)));

        // With a deadline 10 s in the past, the callback gets only "error" and an empty string.
        assertArrayEquals(new Object[]{"error", ""}, upload(token(now - 10), paths));
    }

    private Object[] upload(String token, ReadableArray paths) {
        // One-element array so the anonymous callback can hand its arguments back. The looper then
        // runs until they arrive.
        final Object[][] result = new Object[1][];
        module(ImageUpload.class).uploadImageWithToken(token, paths, new Callback() {
            @Override
            public void invoke(Object... args) {
                result[0] = args;
            }
        });
        TestSupport.waitFor("upload callback", () -> result[0] != null);
        return result[0];
    }

    /**
     * Three colon-separated parts, the last being the URL-safe Base64 of a policy JSON. Only the
     * deadline differs between calls.
     */
    private static String token(long deadline) {
        String policy = "{\"scope\":\"b\",\"deadline\":" + deadline + "}";
        return "ak:sign:" + Base64.getUrlEncoder().encodeToString(policy.getBytes());
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole body at url; try-with-resources closes the stream.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void getImeiEmitsIdOrAsksPermission() {
        ImeiModule imei = module(ImeiModule.class);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        // Without READ_PHONE_STATE the module emits an empty imei and asks MainActivity for that
        // permission.
        imei.getImei();
        assertArrayEquals(new Object[]{"imei", ""}, react.getEmittedEvents().get(0));
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(main.get()).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // After the grant it emits the device id. The count check below shows that neither call
        // emitted twice.
        imei.getImei();
        assertArrayEquals(new Object[]{"imei", "861234567890123"}, react.getEmittedEvents().get(1));
        assertEquals(2, react.getEmittedEvents().size());
    }
}
