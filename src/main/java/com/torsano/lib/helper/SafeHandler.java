/*
 * Main-thread Handler base that holds its owner weakly and passes messages to handlerMessageAction
 * only while the owner is still reachable.
 */
package com.torsano.lib.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 主线程Handler，弱引用持有owner，owner被回收后不再处理消息
 */
public abstract class SafeHandler<T> extends Handler {
    private final WeakReference<T> mObj;

    public SafeHandler(T obj) {
        super(Looper.getMainLooper());
        mObj = new WeakReference<T>(obj);
    }

    /**
     * Returns null once the owner has been garbage collected.
     */
    public T getObj() {
        return mObj.get();
    }

    @Override
    public void handleMessage(Message msg) {
        // After the owner is collected, messages are dropped silently; subclasses get only msg and
        // reach the owner through getObj.
        if (getObj() != null) {
            handlerMessageAction(msg);
        }
    }

    public abstract void handlerMessageAction(Message msg);
}
