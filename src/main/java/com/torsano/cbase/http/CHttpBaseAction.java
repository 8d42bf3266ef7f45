/*
 * RxJava success action that sorts parsed responses by code: success goes to the abstract
 * onSuccessedCall, and any other code goes to onFailedCall, which by default toasts the server
 * msg. Network and parse errors never reach this class; they go to the error action passed
 * alongside it.
 */
package com.torsano.cbase.http;

import android.content.Context;

import com.torsano.lib.helper.Utils;

import rx.functions.Action1;

/**
 * 按返回的code分发：成功走onSuccessedCall，失败走onFailedCall（默认提示服务器的msg）
 */
public abstract class CHttpBaseAction<T extends BaseResponse> implements Action1<T> {
    protected Context mContext;

    public CHttpBaseAction(Context context) {
        mContext = context;
    }

    @Override
    public void call(T response) {
        if (response.isSuccess()) {
            onSuccessedCall(response);
        } else {
            onFailedCall(response);
        }
    }

    public abstract void onSuccessedCall(T response);

    /**
     * Override to replace the default toast; Utils.showMsg skips it when the context is null.
     */
    public void onFailedCall(T response) {
        Utils.showMsg(mContext, response.getMsg());
    }
}
