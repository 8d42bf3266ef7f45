/*
 * Schedules and cancels a repeating wakeup alarm that starts a service through the configured
 * intent. Both setters must run before watch or stop, because each of those builds its
 * PendingIntent from mNotifyIntent.
 */
package com.talleno.pushlib.core.detect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 定时唤起push服务(重复闹钟), 断线时开启, 登录后停止
 */
public class WatchDog {
    private long mIntervalTime;
    private Intent mNotifyIntent;

    public WatchDog setIntervalTime(long intervalTime) {
        mIntervalTime = intervalTime;
        return this;
    }

    public WatchDog setNotifyIntent(Intent notifyIntent) {
        mNotifyIntent = notifyIntent;
        return this;
    }

    public void watch(Context context) {
        // Times are elapsed-realtime milliseconds and the alarm wakes the device; with 60000 it
        // first fires one minute from now and then every minute.
        getAlarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + mIntervalTime, mIntervalTime, getOperation(context));
    }

    public void stop(Context context) {
        getAlarmManager(context).cancel(getOperation(context));
    }

    private PendingIntent getOperation(Context context) {
        // watch and stop build this with the same request code 0 and an equal intent, so the
        // system treats them as one PendingIntent: cancel removes the alarm watch set, and a
        // second watch replaces it.
        return PendingIntent.getService(context, 0, mNotifyIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    private AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
