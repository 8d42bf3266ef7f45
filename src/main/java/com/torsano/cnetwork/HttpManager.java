/*
 * Builds Retrofit service proxies for the merchant API. init creates the shared OkHttpClient with
 * timeouts and the JSON header interceptor. The first createService then builds Retrofit with that
 * client and a base url from UrlConfig, and every later service reuses it.
 */
package com.torsano.cnetwork;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.torsano.cnetwork.tools.converter.CustomGsonConverter;
import com.torsano.cnetwork.tools.interceptor.CustomInterceptor;
import com.torsano.config.model.UrlConfig;

import java.util.concurrent.TimeUnit;

import retrofit.Retrofit;
import retrofit.RxJavaCallAdapterFactory;

/**
 * 网络管理：共享的OkHttpClient，Retrofit在第一次createService时创建（此时UrlConfig已初始化）
 */
public class HttpManager {
    private static OkHttpClient sOkHttpClient;
    private static Retrofit sRetrofit;

    public static void init(Context context) {
        OkHttpClient client = new OkHttpClient();
        // Connect timeout is 10 seconds; read and write timeouts are 15 seconds each.
        client.setConnectTimeout(10, TimeUnit.SECONDS);
        client.setReadTimeout(15, TimeUnit.SECONDS);
        client.setWriteTimeout(15, TimeUnit.SECONDS);
        client.interceptors().add(new CustomInterceptor());
        sOkHttpClient = client;
    }

    /**
     * synchronized, so two threads calling at once cannot build two Retrofit instances.
     */
    public static synchronized <T> T createService(Class<T> service) {
        if (sRetrofit == null) {
            // The base url is read only once, so later UrlConfig changes have no effect: host h
            // and service name s give h/s/merchant/.
            sRetrofit = new Retrofit.Builder()
                    .baseUrl(UrlConfig.getAppHost() + "/" + UrlConfig.getAppApiSerName() + "/merchant/")
                    .addConverterFactory(CustomGsonConverter.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .client(sOkHttpClient)
                    .build();
        }
        return sRetrofit.create(service);
    }
}
