/*
 * Retrofit converter factory with one shared Gson. Response bodies are parsed from their character
 * stream into the requested type, and request values are written as JSON text under a UTF-8 JSON
 * media type. The type adapter is looked up when Retrofit asks for a converter, not for each body.
 */
package com.torsano.cnetwork.tools.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit.Converter;

/**
 * Retrofit(2.0.0-beta2) 的Gson转换：请求体写成JSON，响应体按JSON解析
 */
public class CustomGsonConverter extends Converter.Factory {
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private final Gson gson = new Gson();

    public static CustomGsonConverter create() {
        return new CustomGsonConverter();
    }

    @Override
    public Converter<ResponseBody, ?> fromResponseBody(Type type, Annotation[] annotations) {
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody body) throws IOException {
                try {
                    // charStream decodes with the body's charset, and the finally block closes the
                    // body even when Gson throws on malformed JSON.
                    return adapter.fromJson(body.charStream());
                } finally {
                    body.close();
                }
            }
        };
    }

    @Override
    public Converter<?, RequestBody> toRequestBody(Type type, Annotation[] annotations) {
        // The unchecked cast lets the value arrive as a plain Object and still reach the typed
        // adapter.
        final TypeAdapter<Object> adapter = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(type));
        return new Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) throws IOException {
                // The charset in the media type makes OkHttp encode the JSON string as UTF-8.
                return RequestBody.create(MEDIA_TYPE, adapter.toJson(value));
            }
        };
    }
}
