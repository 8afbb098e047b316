/*
 * Gates info-level push logging behind a static flag that starts false, and prints a PushType
 * legend when logging is turned on.
 */
package app.push.log;

import com.quavatro.ingkee.logger.IKLog;

public class PushLog {
    private static boolean enabled;

    public static void setEnabled(boolean enable) {
        enabled = enable;
        // The legend is printed at error level, and only when enabling.
        if (enable) {
            logE("===========推送类型==============");
            logE("==   PushType=6  映客推送");
            logE("==   PushType=2  极光推送");
            logE("==   PushType=3  小米推送");
            logE("==   PushType=8  华为推送");
            logE("==   PushType=9  OPPO 推送");
            logE("==   PushType=10 VIVO 推送");
            logE("================================");
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Joins tag and message with an underscore under one fixed log tag, e.g. tag PushFacade and
     * msg registerByDeviceId give PushFacade_registerByDeviceId.
     */
    public static void logInfo(String tag, String msg) {
        if (enabled) {
            IKLog.i("InkePushLog", tag + "_" + msg);
        }
    }

    private static void logE(String msg) {
        IKLog.e("InkePushLog", msg);
    }
}
