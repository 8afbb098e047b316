/*
 * Static logging front end: each level method formats its message with StringUtils.format and
 * passes it to the xlog Log call for that level. The level methods go through record, which
 * formats the message, and then print, which picks the xlog call. The Throwable variant of w skips
 * both and calls Log.w directly, so the error is logged with the message.
 */
package com.quavatro.ingkee.logger.recorder;

import com.quavatro.ingkee.logger.utils.StringUtils;
import com.tencent.mars.xlog.Log;

public class IKLogRecorder {
    static final int DEBUG = 0;
    static final int ERROR = 3;
    static final int INFO = 1;
    static final int VERBOSE = -1;
    static final int WARN = 2;

    /**
     * Levels run from VERBOSE (-1) to ERROR (3); d, e, i, v and w pass the matching constant.
     */
    public static void d(String tag, String format, Object... params) {
        record(tag, DEBUG, format, params);
    }

    public static void e(String tag, String format, Object... params) {
        record(tag, ERROR, format, params);
    }

    public static void i(String tag, String format, Object... params) {
        record(tag, INFO, format, params);
    }

    /**
     * Any level outside -1..3 falls to the default branch and is dropped without output.
     */
    static void print(String tag, int level, String msg) {
        switch (level) {
            case VERBOSE:
                Log.v(tag, msg);
                return;
            case DEBUG:
                Log.d(tag, msg);
                return;
            case INFO:
                Log.i(tag, msg);
                return;
            case WARN:
                Log.w(tag, msg);
                return;
            case ERROR:
                Log.e(tag, msg);
                return;
            default:
                return;
        }
    }

    static void record(String tag, int level, String format, Object... params) {
        print(tag, level, StringUtils.format(format, params));
    }

    public static void v(String tag, String format, Object... params) {
        record(tag, VERBOSE, format, params);
    }

    public static void w(String tag, String format, Object... params) {
        record(tag, WARN, format, params);
    }

    /**
     * This variant does not go through record or print, so the level switch does not affect it.
     */
    public static void w(String tag, Throwable error, String format, Object... params) {
        Log.w(tag, StringUtils.format(format, params), error);
    }
}
