/*
 * Every level but error reads AutoTrackConstants.isDebug on each call, so switching that flag
 * takes effect on the very next log line without any setup.
 */
package com.quavatro.ingkee.autotrack.utils;

import android.util.Log;

import com.quavatro.ingkee.autotrack.AutoTrackConstants;
import com.quavatro.ingkee.logger.IKLog;

/**
 * Routes auto-track log lines through IKLog under one tag; only errors are logged when not
 * debugging.
 */
public class AutoTrackLogger {
    private static final String TAG = "IKAutoTrack";

    public static void d(String message) {
        if (AutoTrackConstants.isDebug) {
            IKLog.d(TAG, message);
        }
    }

    public static void i(String message) {
        i(TAG, message);
    }

    /**
     * The only overload that takes the caller's tag; every other method logs under TAG.
     */
    public static void i(String tag, String message) {
        if (AutoTrackConstants.isDebug) {
            IKLog.i(tag, message);
        }
    }

    public static void w(String message) {
        if (AutoTrackConstants.isDebug) {
            IKLog.w(TAG, message);
        }
    }

    public static void e(String message) {
        IKLog.e(TAG, message);
    }

    /**
     * The whole stack trace becomes one string logged at error level, so it is kept even when
     * debugging is off.
     */
    public static void printStackTrace(Throwable throwable) {
        IKLog.e(TAG, Log.getStackTraceString(throwable));
    }
}
