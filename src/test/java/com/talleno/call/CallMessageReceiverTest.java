package com.talleno.call;

import static com.talleno.shop.merchant.TestSupport.push;
import static com.talleno.shop.merchant.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talleno.call.helper.NoticeManager;
import com.talleno.call.models.MerchantCallMessage;
import com.talleno.call.receiver.CallMessageReceiver;
import com.talleno.pushlib.OEPushService;
import com.talleno.pushlib.model.PushConfig;
import com.talleno.shop.merchant.TestSupport;
import com.talleno.talkback.api.TalkBackApi;
import com.torsano.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallMessageReceiverTest {
    private Application app;
    private final String xid = "t2-call-" + System.nanoTime();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConfigManager.init(app);
        TestSupport.servers();
        // the default ringtone as a clip Robolectric can play, at a volume it plays at
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Robolectric.buildService(OEPushService.class, new Intent(app, OEPushService.class).putExtra("request", 1)
                .putExtra("config", new PushConfig().setXid(xid))).create().startCommand(0, 1);
        waitFor("login", () -> {
            try {
                return push(xid, 0, "{}").contains("delivered");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @After
    public void tearDown() {
        Robolectric.buildService(OEPushService.class, new Intent(app, OEPushService.class).putExtra("request", 2))
                .create().startCommand(0, 2);
        NoticeManager.getNoticeManager().stopNotice();
        TalkBackApi.mIsCalling = false;
        TalkBackApi.getInstance(app).addNoticeServiceHangupCallBack(null);
    }

    @Test
    public void incomingCallRingsAndOpensInCallOnce() throws Exception {
        String callId = "t2c" + System.nanoTime();
        assertTrue(push(xid, 4045, call(callId)).contains("delivered"));
        waitFor("InCallActivity", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent in = shadowOf(app).getNextStartedActivity();
        assertEquals("com.talleno.shop.merchant.talkback.InCallActivity", in.getComponent().getClassName());
        assertEquals(callId, in.getStringExtra("callId"));
        assertEquals("m-aco", in.getStringExtra("registAccount"));
        assertEquals("v-id", in.getStringExtra("callAccount"));
        assertEquals("127.0.0.1_5060_UDP", in.getStringExtra("sipInfo"));
        assertEquals("http://logo", in.getStringExtra("sourceLogo"));
        assertEquals("Door 1", in.getStringExtra("sourceName"));
        assertTrue(players.get(0).isPlaying());
        assertTrue(TalkBackApi.mIsCalling);
        // after that call, the same callId again opens nothing (the next call, sent after it, does)
        TalkBackApi.mIsCalling = false;
        push(xid, 4045, call(callId));
        push(xid, 4045, call(callId + "b"));
        waitFor("next call", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(callId + "b", shadowOf(app).getNextStartedActivity().getStringExtra("callId"));
    }

    @Test
    public void hangupIsBroadcastLocally() throws Exception {
        final List<Intent> got = new ArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("com.talleno.push.calling.local"));
        push(xid, 4046, "{\"callId\":\"t2h\",\"msg\":\"busy\"}");
        waitFor("local broadcast", () -> !got.isEmpty());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        assertEquals(1, got.get(0).getIntExtra("calling", 0));
        MerchantCallMessage m = (MerchantCallMessage) got.get(0).getSerializableExtra("data");
        assertEquals("t2h", m.getCallId());
        assertEquals("busy", m.getMsg());
    }

    @Test
    public void callWhileCallingIsReportedBusy() throws Exception {
        final List<String> notices = new ArrayList<>();
        TalkBackApi.mIsCalling = true;
        TalkBackApi.getInstance(app).addNoticeServiceHangupCallBack((id, type, reason) -> notices.add(id + " " + type + " " + reason));
        String callId = "t2b" + System.nanoTime();
        push(xid, 4045, call(callId));
        waitFor("notice", () -> !notices.isEmpty());
        assertEquals(callId + " 2 video_calling", notices.get(0));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(players.isEmpty());
    }

    private static String call(String callId) {
        return "{\"callId\":\"" + callId + "\",\"aco\":\"m-aco\",\"videoId\":\"v-id\",\"sipInfo\":\"127.0.0.1_5060_UDP\","
                + "\"sourceLogo\":\"http://logo\",\"sourceName\":\"Door 1\",\"msg\":\"call\"}";
    }
}
