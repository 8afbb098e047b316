/*
 * Wraps another Xlog LogImp and forwards every call to it unchanged. Each call catches any
 * Throwable, prints its stack trace and returns normally, so a failure in the native logger never
 * propagates to the code that logged. IKLog installs this wrapper around a new Xlog instance
 * through Log.setLogImp, so every later Xlog write, flush and close passes through it.
 */
package com.quavatro.ingkee.logger.delegate;

import com.tencent.mars.xlog.Log;

public class IKLogImp implements Log.LogImp {
    /**
     * The wrapped implementation; it is set once and receives every call.
     */
    private final Log.LogImp logDelegate;

    public IKLogImp(Log.LogImp logImp) {
        this.logDelegate = logImp;
    }

    @Override
    public void appenderClose() {
        try {
            // Errors while closing are printed, so close() on the facade never throws from here.
            this.logDelegate.appenderClose();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void appenderFlush(boolean isSync) {
        try {
            this.logDelegate.appenderFlush(isSync);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * If the delegate throws, this reports LEVEL_NONE instead of rethrowing, so callers that check
     * the level treat logging as off.
     */
    @Override
    public int getLogLevel() {
        try {
            return this.logDelegate.getLogLevel();
        } catch (Throwable e) {
            e.printStackTrace();
            return Log.LEVEL_NONE;
        }
    }

    /**
     * Every argument, including file, function, line and thread ids, is passed through unchanged;
     * only the exception handling is added.
     */
    @Override
    public void logD(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        try {
            this.logDelegate.logD(tag, filename, funcname, line, pid, tid, maintid, log);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logE(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        try {
            this.logDelegate.logE(tag, filename, funcname, line, pid, tid, maintid, log);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fatal-level records get the same catch-and-print treatment as the other levels.
     */
    @Override
    public void logF(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        try {
            this.logDelegate.logF(tag, filename, funcname, line, pid, tid, maintid, log);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logI(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        try {
            this.logDelegate.logI(tag, filename, funcname, line, pid, tid, maintid, log);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logV(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        try {
            this.logDelegate.logV(tag, filename, funcname, line, pid, tid, maintid, log);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logW(String tag, String filename, String funcname, int line, int pid, long tid, long maintid, String log) {
        try {
            this.logDelegate.logW(tag, filename, funcname, line, pid, tid, maintid, log);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
