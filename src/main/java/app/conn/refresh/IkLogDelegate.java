/*
 * Adapts the connection library's Logger to the app's logging: error, info and warn go to the
 * imported log class with format arguments, while debug goes straight to android.util.Log.
 */
package app.conn.refresh;

import android.util.Log;

import com.wellara.luban.comm.conn.core.util.Logger;
import com.quavatro.ingkee.logger.IKLog;

/**
 * 日志代理对象，转发到 IKLog
 */
public class IkLogDelegate implements Logger {
    @Override
    public void error(String tag, String msg, Throwable tr) {
        // The stack trace is rendered as text and passed as a %s argument; for a null throwable
        // Log.getStackTraceString gives an empty string.
        IKLog.e(tag, "%s, exception: %s", msg, Log.getStackTraceString(tr));
    }

    @Override
    public void info(String tag, String msg) {
        IKLog.i(tag, msg, new Object[0]);
    }

    @Override
    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void warn(String tag, String msg) {
        IKLog.w(tag, msg, new Object[0]);
    }
}
