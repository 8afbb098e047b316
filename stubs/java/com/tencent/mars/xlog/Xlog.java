/*
 * Stand-in for Tencent mars xlog's com.tencent.mars.xlog.Xlog (old API, before 1.2.5), which no
 * public Maven repository serves (the real one is native). It loads no library and writes plain
 * text lines to <logDir>/<prefix>_yyyyMMdd.xlog; with the console open it also echoes each line
 * to android.util.Log. Mode, cache dir and public key are taken and not used.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {
    private static final String[] LEVEL_CHARS = {"V", "D", "I", "W", "E", "F"};

    private static int level = Log.LEVEL_NONE;
    private static String logDir;
    private static String prefix;
    private static boolean consoleOpen;

    public Xlog() {
    }

    public static synchronized void open(boolean isLoadLib, int level, int mode, String cacheDir,
            String logDir, String nameprefix, String pubkey) {
        new File(logDir).mkdirs();
        Xlog.level = level;
        Xlog.logDir = logDir;
        Xlog.prefix = nameprefix;
    }

    public static void setConsoleLogOpen(boolean isOpen) {
        consoleOpen = isOpen;
    }

    private static void write(int logLevel, String tag, int pid, long tid, long maintid, String log) {
        if (logLevel < level) {
            return;
        }
        if (consoleOpen) {
            android.util.Log.println(logLevel + android.util.Log.VERBOSE, tag, log);
        }
        Date now = new Date();
        String line = "[" + LEVEL_CHARS[logLevel] + "]["
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                + "][" + pid + ", " + tid + (tid == maintid ? "*" : "") + "][" + tag + "] " + log + "\n";
        synchronized (Xlog.class) {
            if (logDir == null) {
                return;
            }
            File file = new File(logDir, prefix + "_"
                    + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".xlog");
            try (Writer writer = new FileWriter(file, true)) {
                writer.write(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void logV(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_VERBOSE, tag, pid, tid, maintid, log);
    }

    @Override
    public void logI(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_INFO, tag, pid, tid, maintid, log);
    }

    @Override
    public void logD(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_DEBUG, tag, pid, tid, maintid, log);
    }

    @Override
    public void logW(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_WARNING, tag, pid, tid, maintid, log);
    }

    @Override
    public void logE(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_ERROR, tag, pid, tid, maintid, log);
    }

    @Override
    public void logF(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        write(Log.LEVEL_FATAL, tag, pid, tid, maintid, log);
    }

    @Override
    public int getLogLevel() {
        return level;
    }

    /**
     * Lines are written straight through, so there is nothing to flush.
     */
    @Override
    public void appenderFlush(boolean isSync) {
    }

    /**
     * Stops file output until the next open.
     */
    @Override
    public void appenderClose() {
        synchronized (Xlog.class) {
            logDir = null;
        }
    }
}
