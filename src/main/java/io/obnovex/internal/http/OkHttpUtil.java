/*
 * Sends REST calls through one shared OkHttp client and delivers the results on the Android main
 * thread. init sets the app id and clears any session token, so setSessionToken must be called
 * after init. Both values are read at request time and, when non-empty, added as the app-id and
 * Bearer Authorization headers. Each verb method builds a request, enqueues it, reads the body on
 * the network thread and posts the outcome to the listener through the main-looper Handler. A
 * logging interceptor is also defined that records requests and responses with the token masked.
 */
package io.obnovex.internal.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.obnovex.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONObject;

public class OkHttpUtil {

    /**
     * Logs each request's URL, connection, headers and body, then the response's headers, timing
     * and body, and leaves the request itself unchanged.
     */
    public static class LoggingInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // The start time is taken before the request is logged and sent, so the measured time
            // includes that logging.
            long t1 = System.nanoTime();
            // keep the session token out of the log
            Headers loggedHeaders = request.headers();
            // Only the logged copy of the headers is masked; the request sent on still carries the
            // real token.
            if (loggedHeaders.get("Authorization") != null) {
                loggedHeaders = loggedHeaders.newBuilder().set("Authorization", "***").build();
            }
            Logger.log(String.format("--> Sending request %s on %s%n%s",
                    request.url(), chain.connection(), loggedHeaders));

            // The body is written into a separate buffer only for logging; a request with no body
            // logs an empty line.
            Buffer buffer = new Buffer();
            if (request.body() != null) {
                request.body().writeTo(buffer);
            }
            Logger.log(buffer.readUtf8());

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            // Elapsed time in milliseconds: a gap of 1,234,567 ns prints as 1.2ms.
            Logger.log(String.format("<-- Received response for %s in %.1fms%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers()));

            MediaType contentType = response.body().contentType();
            // string() reads the whole response stream, which can be consumed only once, so the
            // text is wrapped in a new body below so the caller can read it again.
            String bodyString = response.body().string();
            Logger.log(bodyString);
            ResponseBody wrappedBody = ResponseBody.create(contentType, bodyString);
            // newBuilder keeps the status and headers and swaps in only the rebuilt body.
            return response.newBuilder().body(wrappedBody).build();
        }
    }

    /**
     * Content type for the put and postJson bodies.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Gson mGson = new Gson();
    /**
     * One client is shared by every call, so its connections and 60-second timeouts apply to all
     * requests.
     */
    private static final OkHttpClient mClient = new OkHttpClient().newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    /**
     * Prefix for every relative path, except in getNotification.
     */
    private static String mBaseUrl = "https://api.obnovex.io/v1.4";
    /**
     * Bound to the main looper, so each listener call that comes from a network callback runs on
     * the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private static String mAppId;
    private static String mSessionToken;

    /**
     * Resets the session token, so a token set before init is lost.
     */
    public static void init(String appId) {
        mAppId = appId;
        mSessionToken = null;
    }

    public static void setSessionToken(String sessionToken) {
        mSessionToken = sessionToken;
    }

    /**
     * url is a path appended to mBaseUrl, for example "/channels". A transport failure gives code
     * 0 with the IOException, and a 2xx status gives the raw body text. Any other status is read
     * as a JSON object with code and message fields.
     */
    public static void get(final String url, final OkHttpCallback<String> listener) {
        Request.Builder requestBuilder = new Request.Builder().get().url(mBaseUrl + url);
        // TextUtils.isEmpty is true for both null and "", so no Authorization header goes out
        // before a token is set.
        if (!TextUtils.isEmpty(mSessionToken)) {
            requestBuilder.addHeader("Authorization", "Bearer " + mSessionToken);
        }

        // The app-id header is likewise left out until init has been called with a non-empty id.
        if (!TextUtils.isEmpty(mAppId)) {
            requestBuilder.addHeader("app-id", mAppId);
        }

        Request request = requestBuilder.build();

        // enqueue returns at once; the callback runs on an OkHttp worker thread, and the listener
        // is reached only through mHandler.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // IOException covers connection, timeout and cancellation failures; code 0 marks
                // them as having no HTTP status.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onException(0, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here on the OkHttp thread so the blocking read stays off the
                // main thread; only the text and the response object are carried into the posted
                // task.
                final String text = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (response.isSuccessful()) {
                                listener.onResponse(text);
                            } else {
                                // Example: status 404 with body {"code":4040,"message":"not
                                // found"} calls onException(4040, Exception("not found")). A body
                                // that is not JSON, or that lacks either field, throws here and
                                // falls to the catch, which reports the HTTP status instead.
                                JsonObject error = mGson.fromJson(text, JsonObject.class);
                                int errorCode = error.get("code").getAsInt();
                                String message = error.get("message").getAsString();
                                listener.onException(errorCode, new Exception(message));
                            }
                        } catch (Exception e) {
                            // This catch also covers exceptions thrown by listener.onResponse, so
                            // a failing success handler is reported as an error with, for example,
                            // code 200.
                            listener.onException(response.code(), e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Takes a full URL and does not prepend mBaseUrl, yet still attaches the app-id and
     * Authorization headers for whatever host it names; response handling matches get.
     */
    public static void getNotification(final String url, final OkHttpCallback<String> listener) {
        Request.Builder requestBuilder = new Request.Builder().get().url(url);
        if (!TextUtils.isEmpty(mSessionToken)) {
            requestBuilder.addHeader("Authorization", "Bearer " + mSessionToken);
        }

        if (!TextUtils.isEmpty(mAppId)) {
            requestBuilder.addHeader("app-id", mAppId);
        }

        Request request = requestBuilder.build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onException(0, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String text = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (response.isSuccessful()) {
                                listener.onResponse(text);
                            } else {
                                JsonObject error = mGson.fromJson(text, JsonObject.class);
                                int errorCode = error.get("code").getAsInt();
                                String message = error.get("message").getAsString();
                                listener.onException(errorCode, new Exception(message));
                            }
                        } catch (Exception e) {
                            listener.onException(response.code(), e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends json as the request body with the UTF-8 JSON content type; headers and response
     * handling match get.
     */
    public static void put(final String url, String json, final OkHttpCallback<String> listener) {
        Request.Builder requestBuilder = new Request.Builder().put(RequestBody.create(JSON, json)).url(mBaseUrl + url);
        if (!TextUtils.isEmpty(mSessionToken)) {
            requestBuilder.addHeader("Authorization", "Bearer " + mSessionToken);
        }

        if (!TextUtils.isEmpty(mAppId)) {
            requestBuilder.addHeader("app-id", mAppId);
        }

        Request request = requestBuilder.build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onException(0, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String text = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (response.isSuccessful()) {
                                listener.onResponse(text);
                            } else {
                                JsonObject error = mGson.fromJson(text, JsonObject.class);
                                int errorCode = error.get("code").getAsInt();
                                String message = error.get("message").getAsString();
                                listener.onException(errorCode, new Exception(message));
                            }
                        } catch (Exception e) {
                            listener.onException(response.code(), e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a DELETE with no body to mBaseUrl plus url; headers and response handling match get.
     */
    public static void delete(final String url, final OkHttpCallback<String> listener) {
        Request.Builder requestBuilder = new Request.Builder().delete().url(mBaseUrl + url);
        if (!TextUtils.isEmpty(mSessionToken)) {
            requestBuilder.addHeader("Authorization", "Bearer " + mSessionToken);
        }

        if (!TextUtils.isEmpty(mAppId)) {
            requestBuilder.addHeader("app-id", mAppId);
        }

        Request request = requestBuilder.build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onException(0, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String text = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (response.isSuccessful()) {
                                listener.onResponse(text);
                            } else {
                                JsonObject error = mGson.fromJson(text, JsonObject.class);
                                int errorCode = error.get("code").getAsInt();
                                String message = error.get("message").getAsString();
                                listener.onException(errorCode, new Exception(message));
                            }
                        } catch (Exception e) {
                            listener.onException(response.code(), e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same as put, but sent as a POST.
     */
    public static void postJson(final String url, String json, final OkHttpCallback<String> listener) {
        Request.Builder requestBuilder = new Request.Builder().post(RequestBody.create(JSON, json)).url(mBaseUrl + url);
        if (!TextUtils.isEmpty(mSessionToken)) {
            requestBuilder.addHeader("Authorization", "Bearer " + mSessionToken);
        }

        if (!TextUtils.isEmpty(mAppId)) {
            requestBuilder.addHeader("app-id", mAppId);
        }

        Request request = requestBuilder.build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onException(0, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String text = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (response.isSuccessful()) {
                                listener.onResponse(text);
                            } else {
                                JsonObject error = mGson.fromJson(text, JsonObject.class);
                                int errorCode = error.get("code").getAsInt();
                                String message = error.get("message").getAsString();
                                listener.onException(errorCode, new Exception(message));
                            }
                        } catch (Exception e) {
                            listener.onException(response.code(), e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Uploads a file together with form fields as multipart form data. A missing file or a failure
     * while building the request calls the listener directly on the caller's thread with code 0,
     * not through mHandler.
     */
    public static void postJsonMultipart(final String url, String json, File file, final OkHttpCallback<String> listener) {
        if (file == null || !file.exists()) {
            listener.onException(0, new Exception("File is null or does not exist."));
            return;
        }

        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            // Each top-level key of json becomes one text field holding its value's toString, so
            // {"a":{"b":1}} sends field a with the text {"b":1}. Invalid json throws and lands in
            // the outer catch.
            JSONObject jsonObject = new JSONObject(json);
            Iterator keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                builder.addFormDataPart(key, jsonObject.get(key).toString());
            }
            // The file part is always named "file" and keeps the file's own name; it gets the
            // multipart form media type rather than one based on its contents.
            builder.addFormDataPart("file", file.getName(), RequestBody.create(MultipartBody.FORM, file));
            MultipartBody body = builder.build();

            Request.Builder requestBuilder = new Request.Builder().post(body).url(mBaseUrl + url);
            if (!TextUtils.isEmpty(mSessionToken)) {
                requestBuilder.addHeader("Authorization", "Bearer " + mSessionToken);
            }

            if (!TextUtils.isEmpty(mAppId)) {
                requestBuilder.addHeader("app-id", mAppId);
            }

            Request request = requestBuilder.build();

            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onException(0, e);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    final String text = response.body().string();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (response.isSuccessful()) {
                                    listener.onResponse(text);
                                } else {
                                    // Non-2xx handling is the same as in get: code and message
                                    // come from the body, or else the HTTP status is reported.
                                    JsonObject error = mGson.fromJson(text, JsonObject.class);
                                    int errorCode = error.get("code").getAsInt();
                                    String message = error.get("message").getAsString();
                                    listener.onException(errorCode, new Exception(message));
                                }
                            } catch (Exception e) {
                                listener.onException(response.code(), e);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            listener.onException(0, e);
        }
    }
}
