/*
 * OkHttp interceptor that rebuilds each outgoing request with JSON Content-Type and Accept
 * headers. header replaces any earlier value of those names rather than adding a second one.
 */
package com.torsano.cnetwork.tools.interceptor;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * 给每个请求加上公共的JSON请求头
 */
public class CustomInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build();
        // Sends on the rebuilt request, not the original.
        return chain.proceed(request);
    }
}
