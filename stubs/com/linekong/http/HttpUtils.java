/*
 * Stand-in for the publisher's HTTP library (stubs/), a small working replacement: post sends the
 * map as a form to the URL on a background thread and hands the parsed JSON reply to onSuccess on
 * the main thread; an HTTP error status, an I/O error or a reply that is not JSON goes to
 * onFailure(status, message), with status 0 when no HTTP status was read.
 */
package com.linekong.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtils {
    private static final String TAG = "HttpUtils";

    public static void init(Context context, Config.Channel channel) {
        Log.i(TAG, "init channel=" + channel);
    }

    public static void post(final String url, final Map<String, String> params, final HttpListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        if (form.length() > 0) {
                            form.append('&');
                        }
                        String value = e.getValue() == null ? "" : e.getValue();
                        form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    status = conn.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        fail(main, listener, status, "HTTP " + status);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    final JSONObject json = new JSONObject(body.toString("UTF-8"));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(json);
                        }
                    });
                } catch (IOException | JSONException | RuntimeException e) {
                    Log.e(TAG, "post " + url + " failed: " + e);
                    fail(main, listener, status, e.toString());
                }
            }
        }).start();
    }

    private static void fail(Handler main, final HttpListener listener, final int status, final String msg) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(status, msg);
            }
        });
    }
}
