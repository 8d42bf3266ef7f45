/*
 * Keeps one long-lived TCP connection to the push host on a dedicated reader thread. The thread
 * connects and sends a login line, then reads newline-delimited JSON, pinging each keep-alive
 * interval and dropping the link if a pong is late. Messages with a flag are rebroadcast inside
 * this app. A successful login resets the retry count and reports state 1; once retries run out
 * after repeated losses, state 2 is posted to the main thread. mReaderThread acts as an ownership
 * token: start and end change it under this object's lock, and the thread exits as soon as it no
 * longer matches.
 */
package com.talleno.pushlib.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talleno.pushlib.model.PushConfig;
import com.torsano.config.model.UrlConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 长连接: 登录, 心跳, 断线重试, 收到的消息按config的action广播给本应用.
 * 协议: 每行一个JSON对象 (login / ping / pong / {flag, content}).
 */
public class PushProxy {
    private final Context mContext;
    private final PushConfig mPushConfig;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();
    /**
     * volatile because callers write it while postState's Runnable reads it on the main thread.
     */
    private volatile OnStateChangeListener mStateListener;
    private Thread mReaderThread; // 连接中或已连接时不为空
    /**
     * The socket in use, kept so endPersistentConnection can close it and so wake a read that is
     * blocked on it.
     */
    private Socket mSocket;
    /**
     * Reconnect attempts since the last successful login; changed only under this object's lock.
     */
    private int mRetryCount;

    public PushProxy(Context context, PushConfig pushConfig) {
        mContext = context.getApplicationContext();
        mPushConfig = pushConfig;
    }

    public synchronized void startPersistentConnection() {
        // A second start while connecting or connected is ignored.
        if (mReaderThread != null) {
            return;
        }
        mReaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                keepConnection();
            }
        }, "OEPushReader");
        mReaderThread.start();
    }

    public synchronized void endPersistentConnection() {
        if (mReaderThread != null) {
            // interrupt() wakes the retry sleep; a blocked socket read is woken only by the close
            // below. Clearing the field makes the old thread return at its next ownership check.
            mReaderThread.interrupt();
            mReaderThread = null;
        }
        closeQuietly(mSocket);
        mSocket = null;
    }

    public synchronized void resetRetryCount() {
        mRetryCount = 0;
    }

    public void setStateListener(OnStateChangeListener listener) {
        mStateListener = listener;
    }

    public PushConfig getPushConfig() {
        return mPushConfig;
    }

    /** 读线程: 连接并收消息, 断线后重试delayRetryCount次, 仍失败则报告状态2 */
    private void keepConnection() {
        while (true) {
            // A fresh socket each round; it is recorded only if this thread still owns the proxy,
            // so nothing is stored after endPersistentConnection.
            Socket socket = new Socket();
            synchronized (this) {
                if (mReaderThread != Thread.currentThread()) {
                    return;
                }
                mSocket = socket;
            }
            try {
                socket.connect(new InetSocketAddress(UrlConfig.getPushHost(), UrlConfig.getPushPort()),
                        (int) mPushConfig.getConnectTimeoutMillis());
                talk(socket);
            } catch (Exception e) {
                // talk() only ever ends by throwing, whether on EOF, a late pong, bad JSON or an
                // I/O error, so every lost link comes here and then to the retry check.
                PushUtils.log("push link lost: " + e);
            } finally {
                closeQuietly(socket);
            }
            synchronized (this) {
                if (mReaderThread != Thread.currentThread()) {
                    return;
                }
                // With delayRetryCount 3, the first three losses raise mRetryCount to 1, 2 and 3
                // and retry; the fourth posts state 2 and clears the thread, so
                // startPersistentConnection can start over.
                if (mRetryCount >= mPushConfig.getDelayRetryCount()) {
                    mReaderThread = null;
                    mSocket = null;
                    postState(2);
                    return;
                }
                mRetryCount++;
            }
            try {
                // The sleep is outside the lock, so endPersistentConnection can take the lock and
                // interrupt it.
                Thread.sleep(mPushConfig.getDelayRetryTimeMillis());
            } catch (InterruptedException e) {
                return; // endPersistentConnection
            }
        }
    }

    private void talk(Socket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        InputStream in = new BufferedInputStream(socket.getInputStream());
        JsonObject login = new JsonObject();
        login.addProperty("type", "login");
        login.addProperty("xid", mPushConfig.getXid());
        login.addProperty("unitId", mPushConfig.getUnitId());
        login.addProperty("deviceId", mPushConfig.getDeviceId());
        login.addProperty("phone", mPushConfig.getPhoneNumber());
        // Login is sent first on every new socket; its reply arrives later through the read loop.
        send(out, login.toString());

        // Both keep-alive settings are in seconds; with interval 30, the first ping goes 30000 ms
        // after login and each later one 30000 ms after the previous ping.
        long interval = mPushConfig.getKeepAliveTimeInterval() * 1000L;
        long nextPing = System.currentTimeMillis() + interval;
        long pongDeadline = 0; // 0: 没有在等pong
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            long now = System.currentTimeMillis();
            // A pong missing at its deadline ends the link with an IOException, which leads to a
            // reconnect.
            if (pongDeadline > 0 && now >= pongDeadline) {
                throw new IOException("no pong within " + mPushConfig.getKeepAliveResponseTimeout() + "s");
            }
            // Only one ping is outstanding at a time; no new ping is sent while pongDeadline is
            // set.
            if (pongDeadline == 0 && now >= nextPing) {
                send(out, "{\"type\":\"ping\"}");
                nextPing = now + interval;
                pongDeadline = now + mPushConfig.getKeepAliveResponseTimeout() * 1000L;
            }
            // The read timeout runs until the pong deadline or the next ping, whichever applies,
            // and is at least 1 ms because 0 would mean wait forever. For example, a ping due in
            // 12 s and no pong pending gives 12000 ms.
            socket.setSoTimeout((int) Math.max(1, (pongDeadline > 0 ? pongDeadline : nextPing) - now));
            int b;
            try {
                b = in.read();
            } catch (SocketTimeoutException e) {
                // A timeout only loops back so the deadline checks above run.
                continue;
            }
            // read() returns -1 when the server has closed the stream.
            if (b < 0) {
                throw new EOFException("closed by server");
            }
            // Bytes are collected up to a newline and decoded as a whole, so a UTF-8 character
            // split across reads stays intact.
            if (b != '\n') {
                line.write(b);
                continue;
            }
            // Gson returns null for an empty line, which is skipped; malformed JSON throws and
            // drops the link like any other error.
            JsonObject msg = mGson.fromJson(line.toString("UTF-8"), JsonObject.class);
            line.reset();
            if (msg == null) {
                continue;
            }
            // A flag marks a pushed message; otherwise type is read, so a line with neither flag
            // nor type throws and the link is dropped.
            if (msg.has("flag")) {
                broadcast(msg);
            } else if ("pong".equals(msg.get("type").getAsString())) {
                pongDeadline = 0;
            } else if ("login".equals(msg.get("type").getAsString()) && msg.get("code").getAsInt() == 0) {
                resetRetryCount();
                postState(1);
            }
        }
    }

    private void broadcast(JsonObject msg) {
        // The action comes from the config; setPackage limits delivery to receivers in this app.
        Intent intent = new Intent(mPushConfig.getMessageReceiverIntent()).setPackage(mContext.getPackageName());
        intent.putExtra("flag", msg.get("flag").getAsInt());
        // content is forwarded as JSON text; String.valueOf turns a missing content into the text
        // "null".
        intent.putExtra("content", String.valueOf(msg.get("content")));
        PushUtils.log("push message " + msg);
        mContext.sendBroadcast(intent);
    }

    private static void send(OutputStream out, String json) throws IOException {
        // Each message is one line; flush sends it now instead of leaving it in the stream's
        // buffer.
        out.write((json + "\n").getBytes("UTF-8"));
        out.flush();
    }

    private static void closeQuietly(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** 在主线程通知, 通知时才取listener */
    private void postState(int state) {
        final PushState pushState = new PushState(state);
        // Posting delivers every state change on the main thread, in the order it was posted.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnStateChangeListener listener = mStateListener;
                if (listener != null) {
                    listener.onStateChanged(pushState);
                }
            }
        });
    }

    public static class PushState {
        /** 1: 已登录, 2: 断线且重试用完 */
        public int state;

        public PushState(int state) {
            this.state = state;
        }

        @Override
        public String toString() {
            return "PushState{state=" + state + "}";
        }
    }

    public interface OnStateChangeListener {
        void onStateChanged(PushState state);
    }
}
