package com.moe.network;

import java.io.IOException;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Plain blocking HTTP calls (call them off the main thread). */
public class HTTPUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * GETs the url with the params as its query and the headers (both may be null); the body as
     * text, or "" on an IOException or a non-2xx reply, which callers take as a failure.
     */
    public static String get(String url, Map<String, String> params, Map<String, String> headers) {
        HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                query.addQueryParameter(p.getKey(), p.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(query.build());
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                request.addHeader(h.getKey(), h.getValue());
            }
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            return response.isSuccessful() ? response.body().string() : "";
        } catch (IOException e) {
            return "";
        }
    }
}
