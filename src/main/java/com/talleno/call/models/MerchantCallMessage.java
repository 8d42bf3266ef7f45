/*
 * Read-only holder for a call push's content; it has no setters and no constructor arguments, so
 * its fields can only be filled reflectively, and as a Serializable it can be passed as an Intent
 * extra.
 */
package com.talleno.call.models;

import java.io.Serializable;

/**
 * 通话push消息内容 (4045 呼入 / 4046 挂断)
 */
public class MerchantCallMessage implements Serializable {
    private String callId;
    private String aco;         // 本机要注册的SIP账号
    private String videoId;     // 对方SIP账号
    private String sipInfo;     // ip_port_transport
    private String sourceLogo;
    private String sourceName;
    private String msg;

    public String getCallId() {
        return callId;
    }

    public String getAco() {
        return aco;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getSipInfo() {
        return sipInfo;
    }

    public String getSourceLogo() {
        return sourceLogo;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        // Lists all seven fields in declaration order; a null field prints as null inside the
        // quotes, e.g. sourceLogo='null'.
        return "MerchantCallMessage{callId='" + callId + "', aco='" + aco + "', videoId='" + videoId
                + "', sipInfo='" + sipInfo + "', sourceLogo='" + sourceLogo + "', sourceName='" + sourceName
                + "', msg='" + msg + "'}";
    }
}
