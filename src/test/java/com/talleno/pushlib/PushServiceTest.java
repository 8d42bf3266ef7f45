/*
 * Runs OEPushService and PushProxy against the stub push server. The tests cover login, restart
 * from the cached config, ending push, retries and then a watchdog alarm with a network receiver
 * when the server drops connections, and logging in again when pings go unanswered. The service is
 * started with request 1 and a PushConfig and ended with request 2, and online(xid) checks login
 * by pushing to xid. tearDown restores the config and the ping answering that tests change, so
 * later tests see the default server.
 */
package com.talleno.pushlib;

import static com.talleno.shop.merchant.TestSupport.online;
import static com.talleno.shop.merchant.TestSupport.servers;
import static com.talleno.shop.merchant.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.talleno.pushlib.core.PushProxy;
import com.talleno.pushlib.model.PushConfig;
import com.talleno.shop.merchant.TestSupport;
import com.torsano.config.ConfigManager;
import com.torsano.config.model.UrlConfig;
import com.torsano.lib.helper.ACache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private Application app;
    /**
     * Shadow of the alarm service, used to see the watchdog alarm the service schedules.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigManager.init(app);
        servers();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        // Re-reading the config undoes pushPort, which points the push address at a throwaway
        // socket.
        ConfigManager.init(app);
        // Restores ping answers that a test may have turned off.
        servers().setAnswerPings(true);
        TestSupport.endPush(app);
    }

    @Test
    public void startPushLogsInAndRestartUsesCachedConfig() throws Exception {
        String xid = "t2-start-" + System.nanoTime();
        TestSupport.startPush(app, xid);
        // as after the process was killed: the static proxy is gone, the cache stays
        Field f = OEPushService.class.getDeclaredField("mPushProxy");
        f.setAccessible(true);
        PushProxy old = (PushProxy) f.get(null);
        old.setStateListener(null);
        old.endPersistentConnection();
        f.set(null, null);
        waitFor("link closed", () -> !online(xid));
        // A new service started with a null intent, as after a system restart, must log in using
        // only the cache.
        Robolectric.buildService(OEPushService.class).create().get().onStartCommand(null, 0, 1);
        waitFor("login from the cached config", () -> online(xid));
    }

    @Test
    public void endPushClosesLinkAndClearsCache() throws Exception {
        String xid = "t2-end-" + System.nanoTime();
        // Started with request 1 and a config; request 2 below goes to the same instance with no
        // config.
        OEPushService s = Robolectric.buildService(OEPushService.class,
                request(1, new PushConfig().setXid(xid))).create().startCommand(0, 1).get();
        waitFor("login", () -> online(xid));
        s.onStartCommand(request(2, null), 0, 2);
        waitFor("link closed", () -> !online(xid));
        // Request 2 removes the cached config as well as closing the link.
        assertNull(ACache.get(app).getAsObject(s.KEY_PUSH_CONFIG));
    }

    @Test
    public void serverDownRetriesThenArmsWatchdogUntilLoggedIn() throws Exception {
        String xid = "t2-down-" + System.nanoTime();
        final ServerSocket drop = new ServerSocket(0); // takes each connection and closes it
        final AtomicInteger tries = new AtomicInteger();
        // Accept loop on its own thread. It ends when drop.close() in the finally block makes
        // accept throw.
        new Thread(() -> {
            try {
                while (true) {
                    Socket c = drop.accept();
                    tries.incrementAndGet();
                    c.close();
                }
            } catch (Exception ignored) {
            }
        }).start();
        try {
            // Points the push address at the socket that drops every connection.
            pushPort(drop.getLocalPort());
            // Two delayed retries, 50 ms apart, after the first try.
            Robolectric.buildService(OEPushService.class, request(1, new PushConfig().setXid(xid)
                    .setDelayRetryCount(2).setDelayRetryTimeMillis(50))).create().startCommand(0, 1);
            // The alarm appears only once the retries are used up.
            waitFor("state 2", () -> alarms.peekNextScheduledAlarm() != null);
            // 3 connections: the first try plus the 2 retries from setDelayRetryCount(2).
            assertEquals(3, tries.get());
            // The watchdog repeats every 260000 ms, that is 260 s.
            assertEquals(260000, alarms.peekNextScheduledAlarm().getIntervalMs());
            // A connectivity receiver is registered as well, so that a network change can retry.
            assertTrue(netReceiverRegistered());
            // the server is back and the network reconnects: EmergencyHelper retries, state 1 releases both
            ConfigManager.init(app);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Logging in alone is not enough: the alarm must also be cancelled and the receiver
            // unregistered.
            waitFor("login and release", () -> online(xid)
                    && alarms.peekNextScheduledAlarm() == null && !netReceiverRegistered());
        } finally {
            drop.close();
        }
    }

    @Test
    public void noPongDropsLinkAndLogsInAgain() {
        final AtomicInteger logins = new AtomicInteger();
        // A small keep-alive interval and response timeout, so pings and their timeouts happen
        // within the waits below; a retry delay of 50 ms makes the new login quick.
        PushProxy proxy = new PushProxy(app, new PushConfig().setXid("t2-pong-" + System.nanoTime())
                .setKeepAliveTimeInterval(1).setKeepAliveResponseTimeout(1).setDelayRetryTimeMillis(50));
        proxy.setStateListener(state -> {
            // Counts state 1, which is the logged-in state here.
            if (state.state == 1) {
                logins.incrementAndGet();
            }
        });
        // Uses PushProxy directly, without the service, so only this proxy's link is involved.
        proxy.startPersistentConnection();
        try {
            waitFor("login", () -> logins.get() == 1);
            long end = System.currentTimeMillis() + 2500; // pings answered: the link stays
            waitFor("2.5 s", () -> System.currentTimeMillis() > end);
            assertEquals(1, logins.get());
            // With pings unanswered the proxy drops the link and logs in again, which raises the
            // count to 2.
            servers().setAnswerPings(false);
            waitFor("drop and login again", () -> logins.get() == 2);
        } finally {
            // Restored before the connection ends, so tearDown and later tests find pings
            // answered.
            servers().setAnswerPings(true);
            proxy.endPersistentConnection();
        }
    }

    /**
     * Request 1 starts push with the config and request 2 ends it; config may be null.
     */
    private Intent request(int request, PushConfig config) {
        return new Intent(app, OEPushService.class).putExtra(OEPushService.EXTRA_REQUEST, request)
                .putExtra(OEPushService.EXTRA_CONFIG, config);
    }

    private static void pushPort(int port) {
        UrlConfig.set(UrlConfig.getAppHost(), UrlConfig.getAppApiSerName(), "127.0.0.1", port,
                UrlConfig.getUploadHost(), UrlConfig.getImageDomain());
    }

    /**
     * True if any registered receiver's filter has CONNECTIVITY_ACTION, whichever component
     * registered it.
     */
    private boolean netReceiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return true;
            }
        }
        return false;
    }
}
