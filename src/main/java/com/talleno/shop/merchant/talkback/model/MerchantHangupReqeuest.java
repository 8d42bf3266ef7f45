/*
 * Hang-up report body with call id, int type and reason. With no getters, its private fields are
 * read only through reflection, as JSON serialization does.
 */
package com.talleno.shop.merchant.talkback.model;

/**
 * 挂断请求体 {"callId","type","reason"}
 */
public class MerchantHangupReqeuest {
    private String callId;
    private int type;
    private String reason;

    public MerchantHangupReqeuest(String callId, int type, String reason) {
        this.callId = callId;
        this.type = type;
        this.reason = reason;
    }
}
