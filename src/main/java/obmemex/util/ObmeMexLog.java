/*
 * Routes every message through IKLog under the single tag ObmeMex; logError puts the caller's tag
 * and a colon before the text.
 */
package obmemex.util;

import com.quavatro.ingkee.logger.IKLog;

public class ObmeMexLog {
    private static final String TAG = "ObmeMex";

    public static void logInfo(String msg) {
        IKLog.i(TAG, msg);
    }

    public static void logWarning(String msg) {
        IKLog.w(TAG, msg);
    }

    public static void logError(String tag, String msg) {
        IKLog.e(TAG, tag + ": " + msg);
    }
}
