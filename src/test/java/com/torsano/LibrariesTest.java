/*
 * Tests SafeHandler, PhoneListener and CHttpBaseAction the way the app uses them, with
 * Robolectric's main looper and shadows. Each test builds its own objects and drives them through
 * the platform: handler messages, TelephonyManager call states, and Gson-built server replies.
 */
package com.torsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.torsano.cbase.http.BaseResponse;
import com.torsano.cbase.http.CHttpBaseAction;
import com.torsano.lib.helper.SafeHandler;
import com.torsano.lib.phonestate.IPhoneStateListener;
import com.torsano.lib.phonestate.PhoneListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;

/** The project's own libraries, through the paths the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void safeHandlerDropsMessagesOnceOwnerIsGone() {
        // Arrays, so the anonymous classes can write to them.
        final int[] handled = {0};
        Object owner = new Object();
        // The weak reference tells the test when the owner has been collected.
        WeakReference<Object> ref = new WeakReference<>(owner);
        SafeHandler<Object> h = new SafeHandler<Object>(owner) {
            @Override
            public void handlerMessageAction(Message msg) {
                handled[0]++;
            }
        };
        h.sendEmptyMessage(1);
        idle();
        assertEquals(1, handled[0]);
        owner = null;
        // Up to 50 collections are tried, and the assertion makes sure the owner is really gone
        // before the second message is sent.
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
        }
        assertNull(ref.get());
        h.sendEmptyMessage(1);
        idle();
        // The count is still 1, so the message sent after the owner was collected was dropped.
        assertEquals(1, handled[0]);
    }

    @Test
    public void phoneListenerMapsCallStates() {
        final StringBuilder seen = new StringBuilder();
        PhoneListener pl = new PhoneListener();
        pl.addListener(new IPhoneStateListener() {
            public void onPhoneRinging() { seen.append("R"); }
            public void onPhoneOffHook() { seen.append("O"); }
            public void onPhoneHangup() { seen.append("H"); }
        });
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(pl, PhoneStateListener.LISTEN_CALL_STATE);
        // Registering may report the current state at once, so that report is cleared before the
        // three changes are made.
        seen.setLength(0);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        // Unregisters the listener so it can't hear state changes made by later tests.
        tm.listen(pl, PhoneStateListener.LISTEN_NONE);
        assertEquals("ROH", seen.toString());
    }

    private static BaseResponse response(int code, String msg) {
        // Built through Gson, so the fields are set as a server reply would set them; code 0 is
        // success.
        return new Gson().fromJson("{\"code\":" + code + ",\"msg\":\"" + msg + "\"}", BaseResponse.class);
    }

    @Test
    public void actionSplitsSuccessFromFailure() {
        final StringBuilder ok = new StringBuilder();
        CHttpBaseAction<BaseResponse> action = new CHttpBaseAction<BaseResponse>(app) {
            @Override
            public void onSuccessedCall(BaseResponse response) {
                ok.append(response.getMsg());
            }
        };
        action.call(response(0, "done"));
        assertEquals("done", ok.toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        // A nonzero code skips onSuccessedCall and toasts the server's message instead.
        action.call(response(7, "server says no"));
        assertEquals("done", ok.toString());
        assertEquals("server says no", ShadowToast.getTextOfLatestToast());
        new CHttpBaseAction<BaseResponse>(null) {
            @Override
            public void onSuccessedCall(BaseResponse response) {
            }
        }.call(response(1, "no context"));
        // With a null context, a failed reply shows no toast, so the latest toast is still the
        // earlier one.
        assertEquals("server says no", ShadowToast.getTextOfLatestToast());
    }
}
