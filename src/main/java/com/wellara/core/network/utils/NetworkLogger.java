/*
 * Sends messages at five levels to IKLog under one shared tag, so all output from this network
 * code can be filtered together.
 */
package com.wellara.core.network.utils;

import com.quavatro.ingkee.logger.IKLog;

public class NetworkLogger {
    private static final String TAG = "IKBaseNetwork";

    public static void d(String message) {
        IKLog.d(TAG, message);
    }

    public static void i(String message) {
        IKLog.i(TAG, message);
    }

    public static void v(String message) {
        IKLog.v(TAG, message);
    }

    public static void w(String message) {
        IKLog.w(TAG, message);
    }

    public static void e(String message) {
        IKLog.e(TAG, message);
    }
}
