package com.quavatro.ingkee.tracker.utils;

import com.quavatro.ingkee.logger.IKLog;

/**
 * Routes every tracker log line through IKLog under one tag, so they can be filtered together.
 */
public class TrackerLogger {
    /**
     * Log filters keyed on this tag lose every tracker line if it changes.
     */
    private static final String TAG = "IKTracker";

    public static void i(String message) {
        IKLog.i(TAG, message);
    }

    public static void e(String message) {
        IKLog.e(TAG, message);
    }
}
