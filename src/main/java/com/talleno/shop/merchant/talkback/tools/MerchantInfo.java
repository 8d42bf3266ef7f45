/*
 * Immutable pair of a merchant xid and phone number, read through two getters.
 */
package com.talleno.shop.merchant.talkback.tools;

/**
 * JS传过来的商户信息，用于启动推送
 */
public class MerchantInfo {
    private String xid;
    private String phoneNumber;

    public MerchantInfo(String xid, String phoneNumber) {
        this.xid = xid;
        this.phoneNumber = phoneNumber;
    }

    public String getXid() {
        return xid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
