/*
 * Base receiver for the broadcasts PushProxy sends. It reads the flag and the content JSON text,
 * parses the content, and hands both to the subclass's onReceive on the scheduler that
 * getReceiveOn() returns.
 */
package com.talleno.pushlib.provide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * push消息接收: 把广播的 flag/content 转成 onReceive(context, flag, content), 在 getReceiveOn() 上执行
 */
public abstract class OEPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A broadcast without a flag is passed on as 0.
        final int flag = intent.getIntExtra("flag", 0);
        JsonObject content = new Gson().fromJson(intent.getStringExtra("content"), JsonObject.class);
        // With the default immediate scheduler the subclass runs synchronously inside the
        // broadcast; another scheduler runs it later, after onReceive has returned.
        Observable.just(content).observeOn(getReceiveOn()).subscribe(new Action1<JsonObject>() {
            @Override
            public void call(JsonObject content) {
                onReceive(context, flag, content);
            }
        });
    }

    public abstract void onReceive(Context context, int flag, JsonObject content);

    /**
     * Overriding this changes the thread the subclass callback runs on.
     */
    public Scheduler getReceiveOn() {
        return Schedulers.immediate();
    }
}
