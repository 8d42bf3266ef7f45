/*
 * Drives the merchant app through one scripted session under Robolectric, playing both the
 * JavaScript side and the remote caller, and prints what each step shows. Servers are started from
 * the app's URL config. JS calls go through the native modules of the live React context. The
 * remote side sends pushes by HTTP POST to a local endpoint and acts on calls through
 * LinphoneManager. Each call's result is read back from the server's API log. Polling helpers run
 * the main looper and sleep in rounds, so a step that never completes moves on after a few seconds
 * instead of hanging.
 */
package com.talleno.shop.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.talleno.pushlib.OEPushService;
import com.talleno.shop.merchant.reactnative.module.FetchInfoFromJS;
import com.talleno.shop.merchant.reactnative.module.ImageUpload;
import com.talleno.shop.merchant.reactnative.module.ImeiModule;
import com.talleno.shop.merchant.talkback.InCallActivity;
import com.talleno.shop.merchant.talkback.OutCallActivity;
import com.talleno.shop.merchant.talkback.tools.TalkBackHelper;
import com.talleno.talkback.LinphoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServers;

/**
 * The start's example (not a test): plays the JS side and the far end against the app under Robolectric,
 * with the stub servers, and prints what each step shows. PNGs of the screens go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopMerchantExample {
    /**
     * The same id is passed to startPushService, sent as xid in every far-end push and used as aco
     * in the incoming-call content, so the pushes are addressed to the merchant that logged in.
     */
    private static final String MERCHANT = "merchant-1001";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServers servers;
    /**
     * Set each time a call begins (in openInCall and in the outgoing-call step) and destroyed
     * after that call, so every call gets its own LinphoneService instance.
     */
    private ServiceController<LinphoneService> linphone;

    @Test
    public void run() throws Exception {
        // Started first; the second argument is the same id that the callUser step calls later.
        servers = StubServers.start("src/main/assets/url_config.properties", "shopper-online");
        // the user allowed what the app asks for
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);

        // app start
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs everything posted to the main looper during startup, so the splash state printed
        // next is settled.
        idle();
        say("app started; splash showing: " + ShadowDialog.getLatestDialog().isShowing());
        png("splash", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The React context comes from the host MainApplication creates; its modules are the ones
        // ShopMerchantReactPackage registers, which is how the steps below reach FetchInfoFromJS,
        // ImageUpload and ImeiModule as JS would.
        ReactApplicationContext js = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();

        // JS hands in the merchant: the push service starts and logs in
        js.getNativeModule(FetchInfoFromJS.class).startPushService(MERCHANT, "13800000000");
        // Creates the push service from the start request the app recorded, as the system would.
        ServiceController<OEPushService> push = startService(OEPushService.class);
        String answer = "";
        // PushProxy connects and logs in on its own reader thread, so the push is repeated up to
        // 100 times, 50 ms apart (about 5 s), until the reply contains "delivered"; if it never
        // does, the loop ends and the run continues.
        for (int i = 0; i < 100 && !answer.contains("delivered"); i++) {
            // Flag 4045 is an incoming call; the content follows MerchantCallMessage, with videoId
            // as the caller's SIP account and sipInfo as ip_port_transport.
            answer = farEndPush(4045, "{\"callId\":\"in-1\",\"aco\":\"" + MERCHANT + "\",\"videoId\":\"shopper-7\","
                    + "\"sipInfo\":\"127.0.0.1_5060_UDP\",\"sourceLogo\":\"\",\"sourceName\":\"顾客小王\",\"msg\":\"\"}");
            Thread.sleep(50);
        }
        say("push connected; the far end's incoming call (4045): " + answer);

        // incoming call: answered by video, then hung up
        ActivityController<InCallActivity> inController = openInCall();
        InCallActivity in = inController.get();
        png("incall-incoming", in.getWindow().getDecorView());
        in.findViewById(R.id.tv_incall_answer).performClick();
        // The answer click and farEndAnswer together complete the call; idle() then lets the
        // resulting main-thread work run before the current call is printed.
        LinphoneManager.getInstance().farEndAnswer();
        idle();
        say("answered by video: " + LinphoneManager.getLc().getCurrentCall());
        png("incall-video", in.getWindow().getDecorView());
        in.findViewById(R.id.tv_incall_answer_hang_up).performClick();
        // waitFor returns once the screen is finishing, or after about 4 s; reported then polls
        // the API log for the callShutdown sent for in-1.
        waitFor(in);
        say("hung up; the server got: " + reported("in-1"));
        inController.destroy();
        // The screen and this call's service are torn down before the next push, so the next
        // openInCall builds fresh ones.
        linphone.destroy();

        // a second call, answered by voice; the far end hangs up (4046 and SIP)
        farEndPush(4045, "{\"callId\":\"in-2\",\"aco\":\"" + MERCHANT + "\",\"videoId\":\"shopper-8\","
                + "\"sipInfo\":\"127.0.0.1_5060_UDP\",\"sourceLogo\":\"\",\"sourceName\":\"顾客小张\",\"msg\":\"\"}");
        inController = openInCall();
        in = inController.get();
        // The voice button is clicked instead of answer; farEndReceivedTexts then prints what the
        // remote end has received from the merchant.
        in.findViewById(R.id.tv_incall_changeToVoice).performClick();
        LinphoneManager.getInstance().farEndAnswer();
        idle();
        say("answered by voice; merchant sent: " + LinphoneManager.getInstance().farEndReceivedTexts());
        png("incall-voice", in.getWindow().getDecorView());
        // Flag 4046 with only a callId is the remote hang-up; nothing is clicked here, and waitFor
        // below waits for the screen to finish on its own.
        say("far end hangs up (4046): " + farEndPush(4046, "{\"callId\":\"in-2\",\"msg\":\"\"}"));
        waitFor(in);
        say("incoming screen closed; the server got: " + reported("in-2"));
        inController.destroy();
        linphone.destroy();

        // JS calls a shopper who is online; the shopper's phone calls in and is accepted
        js.getNativeModule(FetchInfoFromJS.class).callUser(12345, "shopper-online", "顾客小李", "");
        // The outgoing screen is started only after the callUser request completes, so its intent
        // is polled for up to 200 rounds of 20 ms.
        Intent outIntent = null;
        for (int i = 0; i < 200 && outIntent == null; i++) {
            idle();
            outIntent = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        // If no activity was started within those rounds, outIntent is still null and this line
        // throws a NullPointerException.
        say("the API answered; OutCallActivity online=" + outIntent.getBooleanExtra("isOnLine", false));
        ActivityController<OutCallActivity> outController = Robolectric.buildActivity(OutCallActivity.class, outIntent).setup();
        OutCallActivity out = outController.get();
        // As in openInCall, LinphoneService is created after the call screen has been set up.
        linphone = startService(LinphoneService.class);
        idle();
        say("ringing: " + LinphoneManager.getInstance().isRinging());
        png("outcall-ringing", out.getWindow().getDecorView());
        // The shopper's side calls in under the same id passed to callUser; the printed current
        // call shows whether the outgoing screen accepted it.
        LinphoneManager.getInstance().farEndCallIn("shopper-online", true);
        idle();
        say("shopper's call accepted: " + LinphoneManager.getLc().getCurrentCall());
        png("outcall-video", out.getWindow().getDecorView());
        out.findViewById(R.id.rl_outcall_iv_jieting_hangUp).performClick();
        waitFor(out);
        // The outgoing call's id is not known in advance, so it is read from
        // TalkBackHelper.mCurCallId after the call.
        say("hung up; the server got: " + reported(TalkBackHelper.mCurCallId));
        outController.destroy();
        linphone.destroy();

        // JS uploads two images
        String token = "demo-ak:demo-sign:" + Base64.encodeToString(("{\"scope\":\"shop\",\"deadline\":"
                + (System.currentTimeMillis() / 1000 + 3600) + "}").getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        // The token above is three colon-separated parts, the last a URL-safe Base64 JSON whose
        // deadline is one hour from now. Each image is a small temp file passed as a "file:" path,
        // in the same form JS sends.
        WritableNativeArray paths = new WritableNativeArray();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            File f = File.createTempFile("shop", name);
            Files.write(f.toPath(), ("image " + name).getBytes("UTF-8"));
            paths.pushString("file:" + f.getPath());
        }
        // Carries the callback arguments to this thread; args[0] is printed as the error text and
        // args[1] is read as the list of uploaded URLs, one per path, in order.
        final AtomicReference<Object[]> result = new AtomicReference<>();
        js.getNativeModule(ImageUpload.class).uploadImageWithToken(token, paths, args -> result.set(args));
        // The upload callback arrives asynchronously; polling gives it up to 200 rounds of 20 ms.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        ReadableArray urls = (ReadableArray) result.get()[1];
        say("upload callback: error=\"" + result.get()[0] + "\" urls=" + urls.getString(0) + ", " + urls.getString(1));

        // JS asks for the device id
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("867530900000001");
        // getImei reports by emitting an event rather than by returning, so the last emitted event
        // holds its name and the device id set on the TelephonyManager shadow.
        js.getNativeModule(ImeiModule.class).getImei();
        Object[] event = js.getEmittedEvents().get(js.getEmittedEvents().size() - 1);
        say("event " + event[0] + " = " + event[1]);

        // end push
        push.get().onStartCommand(new Intent().putExtra(OEPushService.EXTRA_REQUEST, OEPushService.REQUEST_END), 0, 2);
        // Gives the reader thread time to drop the link, so the 4046 push that follows shows the
        // reply for a merchant that is no longer connected.
        Thread.sleep(200);
        say("push ended; a push now: " + farEndPush(4046, "{\"callId\":\"x\"}"));
        main.finish();
    }

    /**
     * Waits for the incoming-call screen the app starts after a 4045 push, builds it from that
     * intent, then creates the LinphoneService the app asked for; it leaves the new service in the
     * linphone field for the caller to destroy.
     */
    private ActivityController<InCallActivity> openInCall() throws Exception {
        Intent intent = null;
        // Up to 200 rounds of 20 ms; if nothing starts, intent stays null and the getStringExtra
        // calls below throw.
        for (int i = 0; i < 200 && intent == null; i++) {
            idle();
            intent = shadowOf(app).getNextStartedActivity();
            Thread.sleep(20);
        }
        say("ringtone on, InCallActivity opened for call " + intent.getStringExtra("callId")
                + " from " + intent.getStringExtra("sourceName"));
        ActivityController<InCallActivity> in = Robolectric.buildActivity(InCallActivity.class, intent).setup();
        linphone = startService(LinphoneService.class);
        idle();
        return in;
    }

    /** The host's part: Android would create the service the app started. */
    private <T extends android.app.Service> ServiceController<T> startService(Class<T> type) {
        // Skips started-service intents for other classes, since the app can start more than one
        // service; if none matches, the service is built with a null intent.
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        // Calls create() and then one startCommand with startId 1, like the first start the system
        // delivers.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /**
     * Posts one message to the local push endpoint and returns the endpoint's reply body as text.
     */
    private String farEndPush(int flag, String content) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:18080/push").openConnection();
        c.setDoOutput(true);
        // content is inserted as raw JSON, not as a quoted string, so callers must pass a JSON
        // object.
        c.getOutputStream().write(("{\"xid\":\"" + MERCHANT + "\",\"flag\":" + flag + ",\"content\":" + content + "}").getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Waits for the app's callShutdown report of that call to reach the server. */
    private String reported(String callId) throws InterruptedException {
        // Each round scans a snapshot array of the log, so lines added meanwhile don't disturb the
        // scan. The id is matched with its quotes, so "in-1" does not match a line for "in-10".
        for (int i = 0; i < 200; i++) {
            for (String line : servers.apiLog.toArray(new String[0])) {
                if (line.contains("callShutdown") && line.contains("\"" + callId + "\"")) {
                    return line;
                }
            }
            idle();
            Thread.sleep(20);
        }
        // Returned after about 4 s (200 rounds of 20 ms) with no matching line, so the printout
        // shows the report never arrived.
        return "nothing";
    }

    /**
     * Returns once the activity is finishing, or after 200 rounds of 20 ms; the callers continue
     * either way.
     */
    private void waitFor(Activity activity) throws InterruptedException {
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * The paused main looper runs only when told to; this runs every task already queued on it,
     * which is how main-thread callbacks get delivered during the polling loops.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void say(String line) {
        System.out.println("[example] " + line);
    }

    private static void png(String name, View view) {
        try {
            // Each side is at least 1 px, because a view that has not been laid out has size 0 and
            // createBitmap rejects that.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            say("   screen written: " + file);
        } catch (Throwable t) {
            say("   no PNG of " + name + " here: " + t);
        }
    }
}
