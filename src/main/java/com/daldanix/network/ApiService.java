/*
 * Builds a Retrofit client in which every request passes through one OkHttp interceptor, and whose
 * callbacks are posted to the main looper so the calling screen can touch its views from them. The
 * interceptor appends the caller's token as a query parameter and sets the User-Agent header. Each
 * call builds a new OkHttpClient and Retrofit, so no state is shared between clients.
 */
package com.daldanix.network;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;

public class ApiService {

    /**
     * A client on baseUrl that adds token as the "token" query parameter and sends userAgent as
     * the User-Agent. Its callbacks run on the main thread.
     */
    public static Retrofit getClient(final String token, String baseUrl, final String userAgent) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // The token goes after any query the URL already has, so a path ending in
                // ?ignore_gaps=true is sent as ?ignore_gaps=true&token=ACC.
                HttpUrl url = request.url().newBuilder().addQueryParameter("token", token).build();
                // header() replaces any User-Agent already on the request instead of adding a
                // second one.
                return chain.proceed(request.newBuilder().url(url).header("User-Agent", userAgent).build());
            }
        }).build();
        // Retrofit hands enqueue callbacks to this executor, so posting them to the main looper
        // runs them on the UI thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
    }
}
