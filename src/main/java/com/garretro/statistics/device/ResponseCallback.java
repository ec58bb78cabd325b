/*
 * Called once per request, on the thread that made the request.
 */
package com.garretro.statistics.device;

/**
 * Receives the body of a server reply, or "" when the request failed.
 */
public interface ResponseCallback {
    void onResponse(String result);
}
