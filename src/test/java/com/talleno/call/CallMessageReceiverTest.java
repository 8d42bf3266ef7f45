/*
 * Drives the call push path under Robolectric. A push sent through the stub API server with flag
 * 4045 and call content reaches the app over the live push link, and the app then starts
 * InCallActivity and rings; a 4046 push hangs a call up. setUp logs xid in to the push server and
 * makes the ringtone observable. Robolectric only records a start intent, so each test builds the
 * started screen itself. tearDown closes those screens, ends push and clears the static calling
 * flag, so no state carries over to the next test.
 */
package com.talleno.call;

import static com.talleno.shop.merchant.TestSupport.push;
import static com.talleno.shop.merchant.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.talleno.call.helper.NoticeManager;
import com.talleno.shop.merchant.TestSupport;
import com.talleno.shop.merchant.talkback.InCallActivity;
import com.talleno.shop.merchant.talkback.tools.TalkBackPermission;
import com.talleno.talkback.api.TalkBackApi;
import com.torsano.config.ConfigManager;
import com.torsano.lib.helper.BroadcastHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallMessageReceiverTest {
    private Application app;
    /**
     * nanoTime makes the id unique per run, so different tests log in under different ids.
     */
    private final String xid = "t2-call-" + System.nanoTime();
    /**
     * Each MediaPlayer created during the test, in creation order. The tests check that the first
     * one plays and count how many calls rang.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Screens built by openPushedCall; tearDown closes each one still listed here.
     */
    private final List<ActivityController<InCallActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConfigManager.init(app);
        // The stub servers must be up before startPush, because its login waits on them.
        TestSupport.servers();
        // the default ringtone as a clip Robolectric can play, at a volume it plays at
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each player as Robolectric creates it, so the ringtone player can be checked
        // without reaching into the app.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Granted up front, because a screen that lacks these permissions closes (see
        // callWhileCallingIsReportedBusy).
        shadowOf(app).grantPermissions(TalkBackPermission.getTalkBackAppPermission());
        // Blocks until the push server reports xid logged in, so the pushes in the tests reach the
        // app.
        TestSupport.startPush(app, xid);
    }

    @After
    public void tearDown() {
        for (ActivityController<InCallActivity> c : screens) {
            c.close();
        }
        TestSupport.endPush(app);
        // Stops the ringtone notice and resets the static flag, which would otherwise stay set for
        // the next test in the same JVM.
        NoticeManager.getNoticeManager().stopNotice();
        TalkBackApi.mIsCalling = false;
    }

    /** Pushes a call and builds the InCallActivity it starts, as the system would. */
    private InCallActivity openPushedCall(String callId) throws Exception {
        // Waits for the start intent, takes it off the queue and builds the activity from it.
        // setup runs the activity through create, start and resume.
        push(xid, 4045, call(callId));
        waitFor("InCallActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
        screens.add(Robolectric.buildActivity(InCallActivity.class, shadowOf(app).getNextStartedActivity()).setup());
        // The screen just added is the last one in the list.
        return screens.get(screens.size() - 1).get();
    }

    @Test
    public void incomingCallRingsAndOpensInCallOnce() throws Exception {
        // A fresh callId is used because a callId that has already opened a screen opens nothing
        // again (checked below).
        String callId = "t2c" + System.nanoTime();
        // The stub's answer contains "delivered" once the push has reached xid's link.
        assertTrue(push(xid, 4045, call(callId)).contains("delivered"));
        waitFor("InCallActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent in = shadowOf(app).getNextStartedActivity();
        // The pushed fields map onto the extras: aco becomes registAccount and videoId becomes
        // callAccount, and the other fields keep their names.
        assertEquals("com.talleno.shop.merchant.talkback.InCallActivity", in.getComponent().getClassName());
        assertEquals(callId, in.getStringExtra("callId"));
        assertEquals("m-aco", in.getStringExtra("registAccount"));
        assertEquals("v-id", in.getStringExtra("callAccount"));
        assertEquals("127.0.0.1_5060_UDP", in.getStringExtra("sipInfo"));
        assertEquals("http://logo", in.getStringExtra("sourceLogo"));
        assertEquals("Door 1", in.getStringExtra("sourceName"));
        // The ringtone has started, so the first player created is playing.
        assertTrue(players.get(0).isPlaying());
        assertTrue(TalkBackApi.mIsCalling);
        // after that call, the same callId again opens nothing (the next call, sent after it, does)
        TalkBackApi.mIsCalling = false;
        push(xid, 4045, call(callId));
        push(xid, 4045, call(callId + "b"));
        waitFor("next call", () -> shadowOf(app).peekNextStartedActivity() != null);
        // Only the callId+"b" intent is queued. Had the repeated callId started a screen, its
        // intent would come first out of the queue and this check would fail.
        assertEquals(callId + "b", shadowOf(app).getNextStartedActivity().getStringExtra("callId"));
    }

    /** A hang-up push for another call leaves the open call screen; one for its call ends and reports it. */
    @Test
    public void hangupPushEndsOnlyItsOwnCall() throws Exception {
        String callId = "t2h" + System.nanoTime();
        // openPushedCall leaves the screen ringing, with its answer timeout pending.
        InCallActivity a = openPushedCall(callId);
        final int[] hangups = {0};
        // Counts the local broadcasts that hang-up pushes cause. This shows when the push for the
        // other call has been handled, before the check that it changed nothing.
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hangups[0]++;
            }
        };
        BroadcastHelper.registerReceiver(app, counter, new IntentFilter("com.talleno.push.calling.local"), true);
        push(xid, 4046, "{\"callId\":\"t2h-other\",\"msg\":\"\"}");
        waitFor("hang-up push", () -> hangups[0] == 1);
        BroadcastHelper.unregisterReceiver(app, counter);
        assertTrue(a.mHandler.hasMessages(InCallActivity.MSG_INCALL_TIME_OUT)); // not hung up: still waiting for an answer
        // Now the push for this screen's own call. The wait ends only after the API server has
        // logged callShutdown with type 2 and reason hangUp and the screen is finishing.
        push(xid, 4046, "{\"callId\":\"" + callId + "\",\"msg\":\"\"}");
        waitFor("hang-up report and close", () -> TestSupport.reported(callId, 2, "hangUp") && a.isFinishing());
    }

    /**
     * A call pushed while a call screen is open goes through that screen's callback, not an earlier closed screen's:
     * reported busy, no second screen, and the open call goes on.
     */
    @Test
    public void callWhileCallingIsReportedBusy() throws Exception {
        // Both permissions are denied, so the first screen closes after its permission request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        InCallActivity closed = openPushedCall("t2z" + System.nanoTime());
        // Completes the permission request the screen started for a result. The permissions are
        // still denied, so the screen closes without setting up a call.
        shadowOf(closed).receiveResult(shadowOf(closed).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        screens.remove(0).close(); // closed for missing permissions, before any call was set up
        // Drops anything else that screen started, so the null check below sees only what the busy
        // call starts.
        shadowOf(app).clearNextStartedActivities();
        // With permissions back, the next screen stays open; its callback is the one the following
        // push must go through.
        shadowOf(app).grantPermissions(TalkBackPermission.getTalkBackAppPermission());
        InCallActivity a = openPushedCall("t2a" + System.nanoTime());
        String callId = "t2b" + System.nanoTime();
        push(xid, 4045, call(callId));
        // The busy answer is a callShutdown with type 2 and reason video_calling.
        waitFor("busy report", () -> TestSupport.reported(callId, 2, "video_calling"));
        // Half a second more of looper runs, so a screen started after the report would already be
        // queued when checked.
        long replied = System.currentTimeMillis() + 500;
        waitFor("the server's reply", () -> System.currentTimeMillis() > replied);
        assertNull(shadowOf(app).getNextStartedActivity());
        // One player for each of the two calls that opened a screen, and none for the busy call.
        assertEquals(2, players.size());
        assertFalse(a.isFinishing());
        assertTrue(TalkBackApi.mIsCalling);
    }

    /**
     * Call push content with every field the receiver forwards. msg is "call" here, while the
     * hang-up pushes send an empty msg.
     */
    private static String call(String callId) {
        return "{\"callId\":\"" + callId + "\",\"aco\":\"m-aco\",\"videoId\":\"v-id\",\"sipInfo\":\"127.0.0.1_5060_UDP\","
                + "\"sourceLogo\":\"http://logo\",\"sourceName\":\"Door 1\",\"msg\":\"call\"}";
    }
}
