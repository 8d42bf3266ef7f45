package com.talleno.shop.merchant.apis;

import com.talleno.shop.merchant.talkback.model.MerchantCallRequest;
import com.talleno.shop.merchant.talkback.model.MerchantCallResponse;
import com.talleno.shop.merchant.talkback.model.MerchantHangupReqeuest;
import com.torsano.cbase.http.BaseResponse;

import retrofit.http.Body;
import retrofit.http.POST;
import rx.Observable;

/**
 * 商户对讲接口，路径相对于 .../merchant/
 */
public interface TalkbackService {

    /**通知服务端挂断*/
    @POST("callShutdown")
    Observable<BaseResponse> callShutdown(@Body MerchantHangupReqeuest req);

    /**呼叫用户*/
    @POST("callUser")
    Observable<MerchantCallResponse> callUser(@Body MerchantCallRequest req);
}
