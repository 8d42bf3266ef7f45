/*
 * Tests the merchant's outgoing call from the JS request to the end of the call. Each test builds
 * MainActivity and calls FetchInfoFromJS.callUser. It then builds OutCallActivity from the intent
 * that call starts and creates the LinphoneService the screen asks for. From there the test plays
 * the shopper through LinphoneManager (farEndCallIn, farEndSendText) and moves the main looper's
 * clock for timers and clips. LinphoneManager, TalkBackHelper and TalkBackApi.mIsCalling are
 * static state shared across tests, so tearDown resets them.
 */
package com.talleno.shop.merchant.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.talleno.shop.merchant.MainActivity;
import com.talleno.shop.merchant.R;
import com.talleno.shop.merchant.TestSupport;
import com.talleno.shop.merchant.reactnative.module.FetchInfoFromJS;
import com.talleno.shop.merchant.talkback.tools.TalkBackHelper;
import com.talleno.shop.merchant.talkback.tools.TalkBackPermission;
import com.talleno.talkback.LinphoneService;
import com.talleno.talkback.api.TalkBackApi;
import com.torsano.cnetwork.HttpManager;
import com.torsano.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** JS asks FetchInfoFromJS to call a shopper; the outgoing call screen; the linphone stand-in is the shopper's phone. */
@RunWith(RobolectricTestRunner.class)
public class OutCallActivityTest {
    /**
     * The Robolectric application; call() casts it to ReactApplication to reach the JS native
     * modules.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built so far, in build order: index 0 is MainActivity and index 1 is the
     * OutCallActivity of the first call.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Stays null until startService finds a started-service intent.
     */
    private ServiceController<LinphoneService> service;

    @Before
    public void setUp() {
        ConfigManager.init(app);
        HttpManager.init(app);
        // Granting every talkback permission up front means the default path asks for none;
        // permissionBranches denies some of them afterwards.
        shadowOf(app).grantPermissions(TalkBackPermission.getTalkBackAppPermission());
        TestSupport.servers();
    }

    @After
    public void tearDown() {
        // Clearing the list and nulling the service let a test call tearDown between cases, and
        // JUnit call it again afterwards, without closing or destroying anything twice.
        for (ActivityController<? extends Activity> c : screens) {
            c.close();
        }
        screens.clear();
        if (service != null) {
            service.destroy();
            service = null;
        }
        LinphoneManager.destroy();
        // A static flag, so without this reset one test's call state would carry into the next;
        // the offline test checks that closing the screen clears it.
        TalkBackApi.mIsCalling = false;
    }

    /** The JS side calls a shopper; the OutCallActivity MainActivity asks for is built, LinphoneService created. */
    private OutCallActivity call(String userId, boolean online) {
        // MainActivity is built first, so there is a screen for the JS request to start
        // OutCallActivity from.
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                .getNativeModule(FetchInfoFromJS.class).callUser(7.0, userId, "Ann", "");
        // A one-element array, so the polling lambda can keep the intent it found.
        Intent[] in = new Intent[1];
        TestSupport.waitFor("OutCallActivity started", () -> (in[0] = shadowOf(app).getNextStartedActivity()) != null
                && in[0].getComponent() != null); // skips an earlier screen's permission request
        assertEquals(OutCallActivity.class.getName(), in[0].getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails too: with
        // online true and no extra, getBooleanExtra gives false.
        assertEquals(online, in[0].getBooleanExtra("isOnLine", !online));
        ActivityController<OutCallActivity> c = Robolectric.buildActivity(OutCallActivity.class, in[0]).setup();
        screens.add(c);
        // Called after setup because the screen asks for the service while it is being created.
        startService();
        return c.get();
    }

    /** Creates LinphoneService once the screen has asked for it. */
    private void startService() {
        Intent started = shadowOf(app).getNextStartedService();
        // There is no service intent while the screen is still waiting on a permission result;
        // permissionBranches delivers that result and then calls this again.
        if (started != null) {
            assertEquals(LinphoneService.class.getName(), started.getComponent().getClassName());
            service = Robolectric.buildService(LinphoneService.class, started).create();
        }
        // Runs the work the new screen and service posted to the main looper.
        idle();
    }

    /** Registers a raw clip with ShadowMediaPlayer so MediaPlayer.create plays it for ms. */
    private void clip(int rawId, int ms) {
        // The key is the android.resource URI of the raw clip; MediaInfo(ms, 0) gives the clip a
        // duration of ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName()
                + "/" + rawId)), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int ms) {
        // Moves the paused main looper's clock forward, firing every delayed message due within
        // ms, such as the 60 s timeout or the end of a clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shopper's phone calls back in: the screen accepts it. */
    private static void shopperAnswers() {
        // The idle that follows lets the screen handle the incoming call before the state is
        // checked.
        LinphoneManager.getInstance().farEndCallIn(TestSupport.ONLINE_SHOPPER, true);
        idle();
        assertEquals(LinphoneCall.State.StreamsRunning, LinphoneManager.getLc().getCurrentCall().getState());
    }

    @Test
    public void callsOnlineShopperWhoAnswersThenHangsUp() {
        OutCallActivity a = call(TestSupport.ONLINE_SHOPPER, true);
        // The shop id passed from JS as 7.0 must reach the server as the integer 7.
        assertTrue(TestSupport.servers().apiLog.contains(
                "/shop/merchant/callUser {\"shopId\":7,\"userId\":\"" + TestSupport.ONLINE_SHOPPER + "\"}"));
        // The SIP account is registered under this merchant's video id.
        assertEquals(TalkBackHelper.mMyVideoId, LinphoneManager.getInstance().getAccount().getUserName());
        assertTrue(LinphoneManager.getInstance().isRinging());
        // Checks that a pause and resume while ringing don't stop the ringing or lose the call.
        screens.get(1).pause().resume(); // the screen goes off and on while ringing
        shopperAnswers();
        assertFalse(LinphoneManager.getInstance().isRinging());
        // After 1.1 s the timer must show at least 00:01; comparing strings works because the
        // format is fixed at mm:ss.
        idleFor(1100);
        String time = text(a, R.id.tv_outcall_status_vedio);
        assertTrue(time, time.matches("\\d\\d:\\d\\d") && time.compareTo("00:01") >= 0);

        // Read before the click, since the hang-up report is checked against this id.
        String id = TalkBackHelper.mCurCallId;
        a.findViewById(R.id.rl_outcall_iv_jieting_hangUp).performClick();
        // The call is gone at once, but the report and the finish may come later, hence the
        // waitFor.
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
        TestSupport.waitFor("hang-up report and close", () -> TestSupport.reported(id, 1, "hangup") && a.isFinishing());
    }

    @Test
    public void offlineShopperGetsTheNotOnlineClipThenCloses() {
        clip(R.raw.talkback_user_not_online, 2000);
        OutCallActivity a = call("t3-offline-shopper", false);
        assertEquals("用户不在线", text(a, R.id.tv_outcall_status_vedio));
        assertFalse(LinphoneManager.getInstance().isRinging());
        // The clip lasts 2000 ms, so the screen is checked at 1900 ms (still open) and again at
        // 2100 ms (closing).
        idleFor(1900);
        assertFalse(a.isFinishing());
        idleFor(200);
        assertTrue(a.isFinishing());
        assertFalse(TalkBackApi.mIsCalling);
    }

    /** A hang-up push (4046) through the push server ends an unanswered call as busy or video calling. */
    @Test
    public void busyAndVideoCallingPushesEndTheCall() throws Exception {
        clip(R.raw.talkback_user_busy, 2000);
        clip(R.raw.talkback_user_vedioing, 4000);
        // nanoTime gives each run its own push id.
        String xid = "t3-out-" + System.nanoTime();
        TestSupport.startPush(app, xid);
        // Each case is the hang-up message, the status it shows, and the length of the clip
        // registered above for it.
        Object[][] cases = {{"busy", "用户忙碌中...", 2000}, {"video_calling", "用户视频看货中...", 4000}};
        try {
            for (Object[] c : cases) {
                OutCallActivity a = call(TestSupport.ONLINE_SHOPPER, true);
                TestSupport.push(xid, 4046, "{\"callId\":\"x\",\"msg\":\"" + c[0] + "\"}");
                TestSupport.waitFor("status", () -> c[1].equals(text(a, R.id.tv_outcall_status_vedio)));
                assertFalse(LinphoneManager.getInstance().isRinging());
                // This brackets the end of the clip: open at 1900 ms and closing at 2100 ms for
                // busy, 3900 ms and 4100 ms for video_calling.
                idleFor((Integer) c[2] - 100);
                assertFalse(a.isFinishing());
                idleFor(200);
                assertTrue(a.isFinishing());
                // Resets the screens, the service and the call state so the second case starts a
                // fresh call.
                tearDown();
            }
        } finally {
            TestSupport.endPush(app);
        }
    }

    @Test
    public void noAnswerIn60sPlaysClipThenHangsUp() {
        clip(R.raw.talkback_user_not_answer, 2000);
        OutCallActivity a = call(TestSupport.ONLINE_SHOPPER, true);
        String id = TalkBackHelper.mCurCallId;
        // At 59 s the call still rings; the next second reaches 60 s and fires the no-answer
        // timeout.
        idleFor(59000);
        assertTrue(LinphoneManager.getInstance().isRinging());
        idleFor(1000);
        assertEquals("用户无应答", text(a, R.id.tv_outcall_status_vedio));
        assertFalse(LinphoneManager.getInstance().isRinging());
        // Lets the 2000 ms no-answer clip finish before the report and the close are awaited.
        idleFor(2000);
        TestSupport.waitFor("hang-up report and close", () -> TestSupport.reported(id, 1, "hangup") && a.isFinishing());
    }

    @Test
    public void muteAndSpeakerOnlyOnceAnswered() {
        OutCallActivity a = call(TestSupport.ONLINE_SHOPPER, true);
        LinphoneCore lc = LinphoneManager.getLc();
        // Both clicks come before the answer and must be ignored: the mic stays unmuted.
        a.findViewById(R.id.ll_outcall_mute).performClick();
        a.findViewById(R.id.ll_outcall_speaker).performClick();
        assertFalse(lc.isMicMuted());
        shopperAnswers();
        // The speaker is on once the call is answered, so the first click after that turns it off.
        assertTrue(lc.isSpeakerEnabled());
        a.findViewById(R.id.ll_outcall_mute).performClick();
        assertTrue(lc.isMicMuted());
        a.findViewById(R.id.ll_outcall_speaker).performClick();
        assertFalse(lc.isSpeakerEnabled());
    }

    @Test
    public void peerTexts() {
        OutCallActivity a = call(TestSupport.ONLINE_SHOPPER, true);
        shopperAnswers();
        // The text "a" from the shopper must hide their video surface and show the camera-closed
        // toast.
        LinphoneManager.getInstance().farEndSendText("a");
        idle();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.video_suface_GV).getVisibility());
        assertEquals(a.getString(R.string.talkback_other_close_camera), ShadowToast.getTextOfLatestToast());
        // own camera off, then on, while the peer's is off: video leaves the call and comes back
        a.findViewById(R.id.ll_outcall_camera).performClick();
        // The three seconds let the call's video parameters be renegotiated before they are
        // checked.
        idleFor(3000);
        assertFalse(LinphoneManager.getLc().getCurrentCall().getCurrentParamsCopy().getVideoEnabled());
        a.findViewById(R.id.ll_outcall_camera).performClick();
        idleFor(3000);
        assertTrue(LinphoneManager.getLc().getCurrentCall().getCurrentParamsCopy().getVideoEnabled());
        LinphoneManager.getInstance().farEndSendText("voice_call");
        idle();
        // "voice_call" switches the screen to the audio layout, which shows the name given to
        // callUser.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_outcall_info_audio).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rl_outcall_info_vedio).getVisibility());
        assertEquals("Ann", text(a, R.id.tv_outcall_name_audio));
    }

    @Test
    public void permissionBranches() {
        // audio without camera: voice layout, and the shopper is told "camera_close" once connected
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        OutCallActivity a = call(TestSupport.ONLINE_SHOPPER, true);
        // With the camera denied, the screen asks for permissions through a started activity
        // carrying the platform's permission-request action.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // The denial set on the shadow application stays in force, so the result changes nothing;
        // it only lets the screen go on.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        // The service is started only after the result, so it is picked up now.
        startService();
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_outcall_info_audio).getVisibility());
        shopperAnswers();
        assertEquals(Arrays.asList("camera_close"), LinphoneManager.getInstance().farEndReceivedTexts());
        tearDown();

        // neither camera nor audio: the screen closes
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        a = call(TestSupport.ONLINE_SHOPPER, true);
        request = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        // When the screen closes at once, no 60 s timeout was ever scheduled.
        assertFalse(a.mHandler.hasMessages(OutCallActivity.MSG_TIME_OUT)); // no call set up
    }
}
