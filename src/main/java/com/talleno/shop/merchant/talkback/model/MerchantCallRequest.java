/*
 * Request body for asking the server to call a user, carrying the shop id as an int and the user
 * id.
 */
package com.talleno.shop.merchant.talkback.model;

/**
 * 呼叫用户请求体 {"shopId","userId"}
 */
public class MerchantCallRequest {
    private int shopId;
    private String userId;

    public MerchantCallRequest(int shopId, String userId) {
        this.shopId = shopId;
        this.userId = userId;
    }
}
