/*
 * A static logging facade: init stores the config, fills in defaults for tag, log directory, cache
 * directory and file prefix, trims old log files, then opens Xlog. Each leveled method (v, d, i,
 * w, e and their long-named aliases) calls the listener's beforeLog, passes the message to
 * IKLogRecorder, then calls afterLog. Levels are numbered 0 to 4, from verbose to error. Until
 * open has finished a test write, the flag sUseXlog is false and messages go straight to logcat
 * under "BadIKLog", without the listener. All state sits in static fields shared by every caller,
 * so flush, close and the no-argument open do nothing useful before init.
 */
package com.quavatro.ingkee.logger;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.quavatro.ingkee.logger.config.IKLogConfig;
import com.quavatro.ingkee.logger.config.IKLogConstants;
import com.quavatro.ingkee.logger.delegate.IKLogImp;
import com.quavatro.ingkee.logger.recorder.IKLogRecorder;
import com.quavatro.ingkee.logger.utils.IKLogFileUtils;
import com.quavatro.ingkee.logger.utils.StringUtils;
import com.tencent.mars.xlog.Xlog;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;

public class IKLog {
    /**
     * Default tag, replaced by config.bizName during init when that is non-empty.
     */
    private static String sTag = "IKLog";
    private static String sPrefix = "IKLog";
    private static String sLogPath;
    private static String sCachePath;
    /**
     * Set true only after open's test write succeeds; every leveled method checks it to choose
     * Xlog or plain logcat.
     */
    private static boolean sUseXlog;
    private static IKLogConfig sIKLogConfig;
    private static LogListener sLogListener;

    private IKLog() {
    }

    public interface LogListener {
        void beforeLog(int level, String message, Object... args);

        void afterLog(int level, String message, Object... args);
    }

    /**
     * If the directory's total size exceeds maxLogSize, deletes entries oldest-first and rechecks
     * the size after each deletion, stopping once it is below the limit. Example: with a 10 MB
     * limit and files of 3, 2 and 5 MB from oldest to newest (14 MB), it deletes 3 (leaving 11),
     * then 2 (leaving 9 < 10), and stops.
     */
    private static void checkLogs(IKLogConfig config) {
        final String logPath = config.logPath;
        if (TextUtils.isEmpty(logPath)) return;
        File logDir = new File(logPath);
        if (IKLogFileUtils.getFileSizes(logDir) > config.maxLogSize) {
            if (logDir.isDirectory()) {
                File[] files = logDir.listFiles();
                Arrays.sort(files, new CompratorByLastModified());
                int len = files.length;
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        IKLogFileUtils.removeFileOrDir(files[i].getAbsolutePath());
                        if (IKLogFileUtils.getFileSizes(logDir) < config.maxLogSize) {
                            return;
                        }
                    }
                }
            }
        } else {
            Log.d(getTag(), "no need to clear logs");
        }
    }

    public static void close() {
        if (sUseXlog) {
            com.tencent.mars.xlog.Log.appenderClose();
        }
    }

    /**
     * Removes whatever IKLogConstants.ANONYMOUS_CLASS matches, then keeps the part after the last
     * dot, so "com.x.MainActivity" becomes "MainActivity". Below API 24 the result is cut to 23
     * characters, because logcat tags were limited to that length there.
     */
    private static String createStackElementTag(StackTraceElement element) {
        String tag = element.getClassName();
        Matcher m = IKLogConstants.ANONYMOUS_CLASS.matcher(tag);
        if (m.find()) {
            tag = m.replaceAll("");
        }
        tag = tag.substring(tag.lastIndexOf('.') + 1);
        return tag.length() > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? tag.substring(0, 23) : tag;
    }

    public static void d(String message, Object... args) {
        d(getTag(), message, args);
    }

    public static void debug(String message, Object... args) {
        d(getTag(), message, args);
    }

    /**
     * Goes only to logcat with the throwable attached; it skips Xlog and the listener even after
     * init.
     */
    public static void e(Throwable throwable, String message, Object... args) {
        Log.e(getTag(), StringUtils.format(message, args), throwable);
    }

    public static void error(String message, Object... args) {
        e(getTag(), message, args);
    }

    /**
     * Passes true, so the flush is synchronous; nothing happens before Xlog is ready.
     */
    public static void flush() {
        if (sUseXlog) {
            com.tencent.mars.xlog.Log.appenderFlush(true);
        }
    }

    public static IKLogConfig getLoggerConfig() {
        return sIKLogConfig;
    }

    /**
     * When isTagWithClassName is set, takes the sixth stack frame (counting getTag itself as the
     * first) and appends its simple class name, e.g. "biz:MainActivity". The class it names
     * depends on how many wrapper frames lie between the caller and here. With six or fewer frames
     * it falls back to the plain tag.
     */
    private static String getTag() {
        if (sIKLogConfig == null) {
            return sTag;
        }
        if (!sIKLogConfig.isTagWithClassName) {
            return sTag;
        }
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (stackTrace.length <= 5) {
            return sTag;
        }
        return sTag + ":" + createStackElementTag(stackTrace[5]);
    }

    public static void i(String message, Object... args) {
        i(getTag(), message, args);
    }

    public static void info(String message, Object... args) {
        i(getTag(), message, args);
    }

    /**
     * A repeated call logs an error and keeps the first config. The config is stored before native
     * loading, so even a failed setup blocks later init calls.
     */
    public static void init(Context context, IKLogConfig config, LogListener logListener) throws IllegalStateException, IllegalArgumentException {
        if (sIKLogConfig != null) {
            e("IKLog", "IKLog has been initialized already!");
            return;
        }
        if (context == null || config == null) {
            throw new IllegalArgumentException("Context or config can not be null!");
        }
        sIKLogConfig = config;
        sLogListener = logListener;
        // Performs native loading, default filling, trimming and opening in that order.
        initTraceLogger(context, config);
    }

    private static void initTraceLogger(Context context, IKLogConfig config) {
        try {
            // Loads the libraries only if both .so files are present. If either is missing, setup
            // still continues, and open's own catches decide whether Xlog becomes usable.
            if (IKLogFileUtils.isSoFileExist(context, IKLogConstants.sLibsName[0])
                    && IKLogFileUtils.isSoFileExist(context, IKLogConstants.sLibsName[1])) {
                System.loadLibrary(IKLogConstants.sLibsName[0]);
                System.loadLibrary(IKLogConstants.sLibsName[1]);
            }
        } catch (Throwable ignore) {
            Log.e(getTag(), "IKLog Init Failed");
            ignore.printStackTrace();
            return;
        }
        // Each empty config field is written back with its effective value, so later readers of
        // getLoggerConfig see the real tag, paths and prefix.
        if (!TextUtils.isEmpty(config.bizName)) {
            sTag = config.bizName;
        } else {
            config.bizName = sTag;
        }
        if (!TextUtils.isEmpty(config.logPath)) {
            sLogPath = config.logPath;
        } else {
            // Defaults to <filesDir>/log; the cache defaults to <filesDir>/recorder_log.
            sLogPath = context.getFilesDir() + "/log";
            config.logPath = sLogPath;
        }
        if (!TextUtils.isEmpty(config.cachePath)) {
            sCachePath = config.cachePath;
        } else {
            sCachePath = context.getFilesDir() + "/recorder_log";
            config.cachePath = sCachePath;
        }
        if (!TextUtils.isEmpty(config.namePreFix)) {
            sPrefix = config.namePreFix;
        } else {
            config.namePreFix = sPrefix;
        }
        // Trims before opening, so Xlog starts with the directory under maxLogSize.
        checkLogs(config);
        open(config);
    }

    /**
     * Reopens Xlog with the stored config, for example after close(); before init it returns
     * without doing anything.
     */
    public static void open() {
        IKLogConfig loggerConfig = getLoggerConfig();
        if (loggerConfig == null) return;
        open(loggerConfig);
    }

    public static void v(String message, Object... args) {
        v(getTag(), message, args);
    }

    public static void verbose(String tag, String message, Object... args) {
        v(tag, message, args);
    }

    public static void w(String message, Object... args) {
        w(getTag(), message, args);
    }

    public static void warn(String message, Object... args) {
        w(getTag(), message, args);
    }


    /**
     * The listener receives the level number, the raw message and the args, but not the tag. The
     * fallback path ignores the tag argument and formats the message itself.
     */
    public static void d(String tag, String message, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(1, message, args);
            }
            IKLogRecorder.d(tag, message, args);
            if (sLogListener != null) {
                sLogListener.afterLog(1, message, args);
            }
        } else {
            Log.d("BadIKLog", StringUtils.format(message, args));
        }
    }

    public static void debug(String tag, String message, Object... args) {
        d(tag, message, args);
    }


    public static void e(String tag, String message, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(4, message, args);
            }
            IKLogRecorder.e(tag, message, args);
            if (sLogListener != null) {
                sLogListener.afterLog(4, message, args);
            }
        } else {
            Log.e("BadIKLog", StringUtils.format(message, args));
        }
    }

    public static void error(String tag, String message, Object... args) {
        e(tag, message, args);
    }

    public static void i(String tag, String message, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(2, message, args);
            }
            IKLogRecorder.i(tag, message, args);
            if (sLogListener != null) {
                sLogListener.afterLog(2, message, args);
            }
        } else {
            Log.i("BadIKLog", StringUtils.format(message, args));
        }
    }

    public static void info(String tag, String message, Object... args) {
        i(tag, message, args);
    }

    public static void v(String tag, String message, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(0, message, args);
            }
            IKLogRecorder.v(tag, message, args);
            if (sLogListener != null) {
                sLogListener.afterLog(0, message, args);
            }
        } else {
            Log.v("BadIKLog", StringUtils.format(message, args));
        }
    }

    public static void w(String tag, String message, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(3, message, args);
            }
            IKLogRecorder.w(tag, message, args);
            if (sLogListener != null) {
                sLogListener.afterLog(3, message, args);
            }
        } else {
            Log.w("BadIKLog", StringUtils.format(message, args));
        }
    }

    public static void warn(String tag, String message, Object... args) {
        w(tag, message, args);
    }

    /**
     * Failures in Xlog.open are printed and swallowed. The pubKey is read from sIKLogConfig, which
     * is the same object as config on both call paths.
     */
    private static void open(IKLogConfig config) {
        try {
            Xlog.open(false, config.logLevel, 0,
                    sCachePath,
                    sLogPath,
                    sPrefix,
                    sIKLogConfig.pubKey);
            Xlog.setConsoleLogOpen(config.showLog);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        // Wraps the Xlog implementation in IKLogImp, so exceptions thrown by later Xlog calls are
        // caught there instead of reaching callers.
        com.tencent.mars.xlog.Log.setLogImp(new IKLogImp(new Xlog()));
        try {
            // This write acts as a test: sUseXlog becomes true only if it does not throw an Error.
            com.tencent.mars.xlog.Log.i(sTag, "-- " + sTag + " Logger Recorder Init --");
            sUseXlog = true;
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Like e(tag, ...), but the tag is computed here, and only when Xlog is in use.
     */
    public static void e(String message, Object... args) {
        if (sUseXlog) {
            if (sLogListener != null) {
                sLogListener.beforeLog(4, message, args);
            }
            IKLogRecorder.e(getTag(), message, args);
            if (sLogListener != null) {
                sLogListener.afterLog(4, message, args);
            }
        } else {
            Log.e("BadIKLog", StringUtils.format(message, args));
        }
    }

    /**
     * Like e(Throwable, ...), this goes only to logcat, even when Xlog is ready.
     */
    public static void w(Throwable throwable, String message, Object... args) {
        Log.w(getTag(), StringUtils.format(message, args), throwable);
    }

    /**
     * Orders files by ascending lastModified, oldest first. It compares the sign of the long
     * difference, so it never casts the difference to int.
     */
    static class CompratorByLastModified implements Comparator<File> {
        @Override
        public int compare(File file, File newFile) {
            long diff = file.lastModified() - newFile.lastModified();
            if (diff > 0)
                return 1;
            else if (diff == 0)
                return 0;
            else
                return -1;
        }

        @Override
        public boolean equals(Object obj) {
            return true;
        }
    }
}
