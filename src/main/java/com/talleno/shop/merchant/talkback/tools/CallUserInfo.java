/*
 * Immutable holder for the user to be called: shop id, user id, user name and a url, with getters
 * and a readable toString.
 */
package com.talleno.shop.merchant.talkback.tools;

/**
 * JS传过来的被呼叫用户信息
 */
public class CallUserInfo {
    /**
     * Boxed Double, and TalkBackHelper.OutCallUser calls intValue() on it: a null shop id throws
     * there, and 3.9 is truncated to 3.
     */
    private Double shopId;
    private String userId;
    private String userName;
    private String url;

    public CallUserInfo(Double shopId, String userId, String userName, String url) {
        this.shopId = shopId;
        this.userId = userId;
        this.userName = userName;
        this.url = url;
    }

    public Double getShopId() {
        return shopId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "CallUserInfo{shopId=" + shopId + ", userId='" + userId + "', userName='" + userName + "', url='" + url + "'}";
    }
}
