/*
 * Result of a call-user request: call id, the merchant's video id, a sip info string and an online
 * flag, plus the code and msg from BaseResponse. There are no setters, so the fields are filled
 * when the Gson converter parses the response.
 */
package com.talleno.shop.merchant.talkback.model;

import com.torsano.cbase.http.BaseResponse;

/**
 * 呼叫用户的返回：通话id、商户自己的SIP账号、SIP服务器信息(ip_port_UDP)、用户是否在线
 */
public class MerchantCallResponse extends BaseResponse {
    private String callId;
    private String videoId;
    /**
     * Expected as three underscore-separated parts, which TalkBackHelper.OutCallUser splits apart.
     */
    private String sipInfo;
    private boolean online;

    public String getCallId() {
        return callId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getSipInfo() {
        return sipInfo;
    }

    public boolean isOnline() {
        return online;
    }
}
