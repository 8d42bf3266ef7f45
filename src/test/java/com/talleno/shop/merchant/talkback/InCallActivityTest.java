/*
 * Tests InCallActivity with LinphoneManager acting as the far end: it answers, rings and sends
 * texts. The checks cover the screen's views, the core's settings and the callShutdown reports
 * logged by the stub API server. open builds the screen from call extras and creates
 * LinphoneService from the first service intent it starts. answer clicks an answer button and has
 * the far end pick up. openWithout reruns tearDown to start over with some permissions denied.
 * tearDown closes the screens, destroys the service and the static manager, and clears the static
 * calling flag.
 */
package com.talleno.shop.merchant.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.talleno.shop.merchant.R;
import com.talleno.shop.merchant.TestSupport;
import com.talleno.shop.merchant.talkback.tools.TalkBackPermission;
import com.talleno.talkback.LinphoneService;
import com.talleno.talkback.api.TalkBackApi;
import com.talleno.talkback.utils.SettingsUtils;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The incoming call screen; the linphone stand-in plays the far end, the stub API server gets the reports. */
@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {
    private static final String UDP = "127.0.0.1_5060_UDP";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<InCallActivity>> screens = new ArrayList<>();
    /**
     * Null until open sees the first service start in a test; openWithout resets it.
     */
    private ServiceController<LinphoneService> service;

    @Before
    public void setUp() {
        ConfigManager.init(app);
        HttpManager.init(app);
        // Granted by default; openWithout denies some of them afterwards.
        shadowOf(app).grantPermissions(TalkBackPermission.getTalkBackAppPermission());
        TestSupport.servers();
    }

    @After
    public void tearDown() {
        for (ActivityController<InCallActivity> c : screens) {
            c.close();
        }
        if (service != null) {
            service.destroy();
        }
        // The manager is static, so it is destroyed here to keep calls and received texts from
        // carrying over to the next test.
        LinphoneManager.destroy();
        TalkBackApi.mIsCalling = false;
    }

    /** The screen with the extras CallMessageReceiver puts in; LinphoneService created when the screen starts it. */
    private InCallActivity open(String callId, String sipInfo) {
        Intent i = new Intent().setClassName(app, InCallActivity.class.getName()).putExtra("callId", callId)
                .putExtra("registAccount", "t3shop").putExtra("callAccount", "t3user")
                .putExtra("sipInfo", sipInfo).putExtra("sourceName", "Ann");
        screens.add(Robolectric.buildActivity(InCallActivity.class, i).setup());
        // Only the first service start in a test builds LinphoneService. Later screens reuse it,
        // and started is null when the screen started no service.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && service == null) {
            assertEquals(LinphoneService.class.getName(), started.getComponent().getClassName());
            service = Robolectric.buildService(LinphoneService.class, started).create();
        }
        // Runs posted main-looper work before returning the screen.
        idle();
        return screens.get(screens.size() - 1).get();
    }

    /** Answers (video or voice button); the far end picks up the SIP call. */
    private static void answer(Activity a, boolean video) {
        // The video button answers with video and the voice button without; the core's current
        // call is checked for this below.
        click(a, video ? R.id.tv_incall_answer : R.id.tv_incall_changeToVoice);
        // The core's current call must be with callAccount, and its video setting must match the
        // button clicked.
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        assertEquals("t3user", call.getRemoteAddress().getUserName());
        assertEquals(video, call.getCurrentParamsCopy().getVideoEnabled());
        // The far end picks up; idle then delivers the resulting state changes to the screen.
        LinphoneManager.getInstance().farEndAnswer();
        idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answeredByVideoThenHungUp() {
        String id = "t3in-video-" + System.nanoTime();
        InCallActivity a = open(id, UDP);
        assertEquals("t3shop", LinphoneManager.getInstance().getAccount().getUserName());
        assertEquals("127.0.0.1:5060", LinphoneManager.getInstance().getAccount().getDomain());
        assertEquals("udp", SettingsUtils.getLinphoneTransport(app));
        answer(a, true);
        assertEquals(LinphoneCall.State.StreamsRunning, LinphoneManager.getLc().getCurrentCall().getState());
        assertEquals(View.VISIBLE, visibility(a, R.id.rl_incall_info_vedio));
        // Advances looper time by 1.1 s, so the call timer must show at least 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        String time = ((TextView) a.findViewById(R.id.tv_incall_time_vedio)).getText().toString();
        // String comparison works here because the timer is fixed two-digit mm:ss.
        assertTrue(time, time.matches("\\d\\d:\\d\\d") && time.compareTo("00:01") >= 0);

        // The hang-up button removes the SIP call at once; the report and the close follow
        // asynchronously.
        click(a, R.id.tv_incall_answer_hang_up);
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
        TestSupport.waitFor("hang-up report and close", () -> TestSupport.reported(id, 2, "hangUp") && a.isFinishing());
    }

    /** Answered by voice; a phone call going off-hook ends the talkback call. */
    @Test
    public void answeredByVoiceTellsTheFarEndThenOffHookEndsIt() {
        String id = "t3in-voice-" + System.nanoTime();
        InCallActivity a = open(id, UDP);
        answer(a, false);
        assertEquals(View.VISIBLE, visibility(a, R.id.rl_incall_info_audio));
        assertEquals(View.GONE, visibility(a, R.id.rl_incall_info_vedio));
        // Answering by voice sends the far end exactly one text, voice_call.
        assertEquals(Arrays.asList("voice_call"), LinphoneManager.getInstance().farEndReceivedTexts());

        // setCallState notifies the registered call-state listeners; an off-hook state must end
        // the talkback call.
        shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
        TestSupport.waitFor("hang-up report and close", () -> TestSupport.reported(id, 2, "hangUp") && a.isFinishing());
    }

    @Test
    public void peerCameraTexts() {
        InCallActivity a = open("t3in-texts-" + System.nanoTime(), UDP);
        answer(a, true);
        // The far end's "a" toggles the peer camera state. The first one marks it closed, which
        // hides the remote video and shows the matching toast.
        LinphoneManager.getInstance().farEndSendText("a");
        idle();
        assertEquals(View.INVISIBLE, visibility(a, R.id.video_suface_GV));
        assertEquals(a.getString(R.string.talkback_other_close_camera), ShadowToast.getTextOfLatestToast());
        // own camera off, then on, while the peer's is off: video leaves the call and comes back
        click(a, R.id.ll_incall_camera);
        // Three seconds of looper time let the call update that drops video complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(LinphoneManager.getLc().getCurrentCall().getCurrentParamsCopy().getVideoEnabled());
        click(a, R.id.ll_incall_camera);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(LinphoneManager.getLc().getCurrentCall().getCurrentParamsCopy().getVideoEnabled());
        // A second "a" marks the peer camera open again.
        LinphoneManager.getInstance().farEndSendText("a");
        idle();
        assertEquals(View.VISIBLE, visibility(a, R.id.video_suface_GV));
        assertEquals(a.getString(R.string.talkback_other_open_camera), ShadowToast.getTextOfLatestToast());

        // the peer has no camera: own preview full screen, remote video hidden
        LinphoneManager.getInstance().farEndSendText("camera_close");
        idle();
        assertEquals(View.INVISIBLE, visibility(a, R.id.video_suface_GV));
        assertEquals(View.VISIBLE, visibility(a, R.id.sv_incall_videoCaptureSurface));
        assertEquals(View.VISIBLE, visibility(a, R.id.rl_incall_info_vedio));
        // -1 is MATCH_PARENT, so the preview fills its parent's width.
        assertEquals(-1, a.findViewById(R.id.sv_incall_videoCaptureSurface).getLayoutParams().width);
    }

    @Test
    public void unansweredCallTimesOutAfter60s() {
        String id = "t3in-timeout-" + System.nanoTime();
        InCallActivity a = open(id, UDP);
        // Ringing is started here, so the timeout can be seen stopping it.
        LinphoneManager.getInstance().startRinging();
        // After 59 s of looper time the phone still rings; the 60th second fires the timeout,
        // which stops the ring and reports a hang-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(LinphoneManager.getInstance().isRinging());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(LinphoneManager.getInstance().isRinging());
        TestSupport.waitFor("timeout report and close", () -> TestSupport.reported(id, 2, "hangUp") && a.isFinishing());
    }

    @Test
    public void tcpSipInfoAndUnknownCallHangUp() {
        String id = "t3in-unknown-" + System.nanoTime();
        InCallActivity a = open(id, "127.0.0.1_5070_TCP");
        assertEquals("tcp", SettingsUtils.getLinphoneTransport(app));
        assertEquals("127.0.0.1:5070", SettingsUtils.getLinPhoneHost(app));
        // no SIP call yet: only the server's "unknown call" answer can close the screen
        click(a, R.id.tv_incall_hang_up);
        TestSupport.waitFor("failure answer closes", () -> TestSupport.reported(id, 2, "hangUp") && a.isFinishing());
    }

    @Test
    public void muteSpeakerAndCameraSwitchReachTheCore() {
        InCallActivity a = open("t3in-mute-" + System.nanoTime(), UDP);
        LinphoneCore lc = LinphoneManager.getLc();
        // Set to the opposite of the expected state, so the checks after answer show that
        // answering unmutes the mic and turns the speaker on.
        lc.muteMic(true);
        lc.enableSpeaker(false);
        answer(a, true);
        assertFalse(lc.isMicMuted());
        assertTrue(lc.isSpeakerEnabled());
        click(a, R.id.ll_incall_mute);
        assertTrue(lc.isMicMuted());
        click(a, R.id.ll_incall_speaker);
        assertFalse(lc.isSpeakerEnabled());
        // Video device 0 before the switch; ll_incall_change moves it to 1.
        assertEquals(0, lc.getVideoDevice());
        click(a, R.id.ll_incall_change); // the call update keeps mic and speaker as the buttons show
        assertEquals(1, lc.getVideoDevice());
        assertTrue(lc.isMicMuted());
        assertFalse(lc.isSpeakerEnabled());
        // The buttons toggle, so a second click brings back the unmuted mic and the speaker.
        click(a, R.id.ll_incall_mute);
        assertFalse(lc.isMicMuted());
        click(a, R.id.ll_incall_speaker);
        assertTrue(lc.isSpeakerEnabled());
    }

    /** Denies one permission set, answers the system's request (its dialog pausing the screen); returns the screen. */
    private InCallActivity openWithout(String... denied) {
        // Reuses tearDown to close the earlier screen and service and reset the manager. It then
        // forgets them so the real tearDown does not close them twice.
        tearDown();
        screens.clear();
        service = null;
        // Grants all permissions first, then denies only the ones asked for.
        shadowOf(app).grantPermissions(TalkBackPermission.getTalkBackAppPermission());
        shadowOf(app).denyPermissions(denied);
        ActivityController<InCallActivity> c = Robolectric.buildActivity(InCallActivity.class,
                new Intent().putExtra("callId", "t3in-prm-" + System.nanoTime()).putExtra("callAccount", "t3user")
                        .putExtra("registAccount", "t3shop").putExtra("sipInfo", UDP)).setup();
        screens.add(c);
        c.pause();
        // The screen asks through the framework's permission request action. Returning it with
        // RESULT_OK lets the screen check the permissions as they now stand.
        Intent request = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        shadowOf(c.get()).receiveResult(request, Activity.RESULT_OK, null);
        c.resume();
        if (!c.get().isFinishing()) { // the host starts the service a screen that goes on asked for
            service = Robolectric.buildService(LinphoneService.class).create();
        }
        idle();
        return c.get();
    }

    @Test
    public void partialPermissions() {
        // camera without audio: the call goes on, the far end is not told of a closed camera
        InCallActivity a = openWithout(Manifest.permission.RECORD_AUDIO);
        // Without audio the screen stays open and still sets up the SIP host.
        assertFalse(a.isFinishing());
        assertEquals("127.0.0.1:5060", SettingsUtils.getLinPhoneHost(app));
        answer(a, true);
        assertFalse(LinphoneManager.getInstance().farEndReceivedTexts().contains("camera_close"));
        // Hangs up before openWithout starts over.
        click(a, R.id.tv_incall_answer_hang_up);

        // audio without camera: on Connected the far end gets "camera_close"
        a = openWithout(Manifest.permission.CAMERA);
        assertFalse(a.isFinishing());
        answer(a, true);
        // Once connected, the far end has received exactly one text, camera_close.
        assertEquals(Arrays.asList("camera_close"), LinphoneManager.getInstance().farEndReceivedTexts());

        // neither: the screen closes with the hint
        a = openWithout(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertTrue(a.isFinishing());
        // The hint toast is compared verbatim.
        assertEquals("请到权限管理中心打开相应权限", ShadowToast.getTextOfLatestToast());
        assertFalse(a.mHandler.hasMessages(InCallActivity.MSG_INCALL_TIME_OUT)); // no call set up
    }
}
