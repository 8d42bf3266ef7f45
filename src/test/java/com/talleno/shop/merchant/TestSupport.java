package com.talleno.shop.merchant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talleno.pushlib.OEPushService;
import com.talleno.pushlib.model.PushConfig;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/** Shared by the tests: the stub servers, push started and ended, waiting on the paused main looper, the far end's push hook. */
public final class TestSupport {
    public static final String ONLINE_SHOPPER = "shopper-online";

    public static StubServers servers() {
        return StubServers.start("src/main/assets/url_config.properties", ONLINE_SHOPPER);
    }

    /** OEPushService started for xid as MainActivity starts it; returns once the push server has xid logged in. */
    public static void startPush(Application app, String xid) {
        Robolectric.buildService(OEPushService.class, new Intent(app, OEPushService.class)
                .putExtra(OEPushService.EXTRA_REQUEST, 1).putExtra(OEPushService.EXTRA_CONFIG, new PushConfig().setXid(xid)))
                .create().startCommand(0, 1);
        waitFor("login", () -> online(xid));
    }

    public static void endPush(Application app) {
        Robolectric.buildService(OEPushService.class, new Intent(app, OEPushService.class)
                .putExtra(OEPushService.EXTRA_REQUEST, 2)).create().startCommand(0, 2);
    }

    /** Whether the push server delivers to xid (an empty push). */
    public static boolean online(String xid) {
        try {
            return push(xid, 0, "{}").contains("delivered");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the merchant API server got this callShutdown. */
    public static boolean reported(String callId, int type, String reason) {
        return servers().apiLog.contains("/shop/merchant/callShutdown {\"callId\":\"" + callId + "\",\"type\":" + type
                + ",\"reason\":\"" + reason + "\"}");
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The far end: POST /push to the stub API server; returns its answer. */
    public static String push(String xid, int flag, String contentJson) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/push").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"xid\":\"" + xid + "\",\"flag\":" + flag + ",\"content\":" + contentJson + "}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
