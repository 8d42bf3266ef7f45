/*
 * Common response envelope with code and msg that typed responses extend; CHttpBaseAction routes
 * each response on isSuccess.
 */
package com.torsano.cbase.http;

/**
 * 接口返回的公共部分 {code, msg}，code为0表示成功
 */
public class BaseResponse {
    private int code;
    private String msg;

    public boolean isSuccess() {
        // When code is missing from the JSON, Gson leaves the int at 0, so such a response also
        // counts as success.
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "BaseResponse{code=" + code + ", msg='" + msg + "'}";
    }
}
