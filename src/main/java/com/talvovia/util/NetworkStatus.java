/*
 * Reports whether the version manifest URL answers an HTTP HEAD request, with two-second connect
 * and read timeouts, and treats any response code as online.
 */
package com.talvovia.util;

import com.talvovia.core.LauncherConfig;

import java.net.HttpURLConnection;
import java.net.URL;

/** Быстрая проверка доступности сети через манифест версий Minecraft. */
public final class NetworkStatus {
    private static final String PROBE_URL = LauncherConfig.MANIFEST_URL;

    private NetworkStatus() {
    }

    public static boolean isOnline() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(PROBE_URL).openConnection();
            // HEAD fetches only the headers, and the 2000 ms timeouts limit how long the call
            // blocks.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            int status = connection.getResponseCode();
            // A 404 or 500 still returns true, and only exceptions such as a timeout or an unknown
            // host return false.
            return status >= 100 && status < 600;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
