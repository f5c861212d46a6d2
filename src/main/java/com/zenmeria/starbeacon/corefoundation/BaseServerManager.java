/*
 * Wraps one OkHttpClient, backed by a 10 MiB disk cache in the app cache directory, and offers GET
 * and JSON POST in asynchronous and blocking forms. The async methods enqueue the call, read the
 * body once on OkHttp's callback thread, and post the success, or any status or parsing failure,
 * to the main thread through the handler. Transport failures from onFailure are reported directly
 * on OkHttp's thread instead. The blocking methods execute on the calling thread and return the
 * body string. The debugEnable flag turns on logging of the URL, headers and body.
 */
package com.zenmeria.starbeacon.corefoundation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;
import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class BaseServerManager {

    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes of cache.
     */
    private static final int CACHE_SIZE_BYTES = 1024 * 1024 * 10;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient client;
    /**
     * Bound to the main looper, so posted ServerCallback calls run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean requesting = false;
    /**
     * This flag is auto-unboxed in the checks below, so it must not be set to null.
     */
    Boolean debugEnable = false;
    static final String TAG = "BaseServerManager";

    public BaseServerManager(Context context) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        File cacheDir = context.getCacheDir();
        // Sharing the client shares this cache, so every request made through this manager can be
        // served from it.
        Cache cache = new Cache(cacheDir, CACHE_SIZE_BYTES);
        builder.cache(cache);
        client = builder.build();
    }

    public Boolean getDebugEnable() {
        return debugEnable;
    }

    public void setDebugEnable(Boolean debugEnable) {
        this.debugEnable = debugEnable;
    }

    public void asyncGet(final String url, final ServerCallback serverCallback) {
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                if(client != null) {
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();

                            if(serverCallback != null){
                                serverCallback.onFailure(e);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            // Try-with-resources closes the body on both the success path and the
                            // exception path.
                            try (ResponseBody responseBody = response.body()) {
                                // Non-2xx statuses become an IOException, which the catch below
                                // reports through onFailure on the main thread.
                                if (!response.isSuccessful())
                                    throw new IOException("Unexpected code " + response);

                                // string() consumes the body, and it can be read only once.
                                final String body = responseBody.string();
                                if (debugEnable) {
                                    Headers responseHeaders = response.headers();
                                    for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                                        Log.i(TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                                    }

                                    Log.i(TAG, body);
                                }

                                // Logs the response summary here, not the body; the body was
                                // already logged above when debugging is on.
                                showDebugMessageIfNeeded(url, response.toString());

                                if (serverCallback != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            serverCallback.onResponse(body);
                                        }

                                    });
                                }
                            } catch (final Exception e) {
                                // Catches any exception, including ones raised while reading or
                                // logging the body, so the caller always receives exactly one
                                // callback per response.
                                if (serverCallback != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            serverCallback.onFailure(e);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
    }

    /**
     * SneakyThrows lets the IOException from execute() propagate without being declared. The
     * status code is not checked, so an error response's body is returned as if it succeeded.
     */
    @SneakyThrows
    public String get(final String url) {
        //Please don't run this code in main thread, it will cause the exception.
        Request request = new Request.Builder()
                .url(url)
                .build();

        String result = null;
        if(client != null) {
            result = client.newCall(request).execute().body().string();
            showDebugMessageIfNeeded(url, result);
        }

        // The result is null only when client is null; otherwise it is whatever body string the
        // server sent.
        return result;
    }

    /**
     * onResponse receives the raw body string; onFailure receives either the transport IOException
     * or the exception caught while handling the response.
     */
    public interface ServerCallback {
        void onResponse(final String response);
        void onFailure(Exception exception);
    }

    /**
     * Follows the same flow as asyncGet, but sends json as a UTF-8 JSON POST body.
     */
    public void asyncPost(final String url, final String json, final ServerCallback serverCallback) {

        //Create the request body (JSON format)
        RequestBody body = RequestBody.create(JSON, json);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        if(client != null) {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();

                    if(serverCallback != null){
                        serverCallback.onFailure(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful())
                            throw new IOException("Unexpected code " + response);

                        // Reading the body consumes it, so it is read once here.
                        final String body = responseBody.string();
                        if (debugEnable) {
                            Headers responseHeaders = response.headers();
                            for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                                // This path prints headers to standard output instead of Log,
                                // unlike asyncGet.
                                System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));

                            }
                            System.out.println(body);
                        }

                        showDebugMessageIfNeeded(url, response.toString());

                        if (serverCallback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    serverCallback.onResponse(body);
                                }
                            });
                        }
                    } catch (final Exception e) {
                        if (serverCallback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    serverCallback.onFailure(e);
                                }

                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * A blocking POST that behaves like get: exceptions escape unchecked and any status's body is
     * returned.
     */
    @SneakyThrows
    public String post(final String url, final String json) {
        //Please don't run this code in main thread, it will cause the exception.

        //Create the request body (JSON format)
        RequestBody body = RequestBody.create(JSON, json);

        String result = null;
        if(client != null) {
            result = client.newCall(new Request.Builder().url(url).post(body).build()).execute().body().string();
            showDebugMessageIfNeeded(url, result);
        }

        return result;
    }

    private void showDebugMessageIfNeeded(String url, String response){
        // Logs at info level under TAG, and only while debugEnable is true.
        if(debugEnable){
            Log.i(TAG, "Requesting URL = " + url);
            Log.i(TAG, "Response = " + response);
        }
    }
}
