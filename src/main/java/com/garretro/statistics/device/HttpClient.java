/*
 * Sends one form-encoded POST and blocks the calling thread until the reply is read or the request
 * fails. It then invokes the callback once, on that same thread. Analytics runs these calls on its
 * own executor, so its callbacks run there too.
 */
package com.garretro.statistics.device;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * POSTs a bundle's strings form-encoded on the caller's thread and hands the reply body to the
 * callback, or "" when the request fails.
 */
public final class HttpClient {
    private static final int TIMEOUT_MILLIS = 15000;

    public static void request(Context context, String url, Bundle params, ResponseCallback callback) {
        String result = "";
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Keys follow the bundle's own order, and URLEncoder turns a space into +. For
            // example, app_key k and app_channel "a b" give app_key=k&app_channel=a+b.
            for (String key : params.keySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(params.getString(key, ""), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The limit applies to the connect and to each read separately.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 leaves the result empty without reading the body, the same
            // as a failure.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
                in.close();
                result = reply.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.e("Stats SDK", "request to " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached on every path, after disconnect, so the callback runs exactly once.
        callback.onResponse(result);
    }
}
