/*
 * Four-level logging contract that ConnLogger calls through the config's logger. LogcatLogger maps
 * warn, error, info and debug onto the matching android.util.Log calls, passing a throwable only
 * for errors.
 */
package com.wellara.luban.comm.conn.core.util;

import android.util.Log;

public interface Logger {
    void warn(String tag, String message);
    void error(String tag, String message, Throwable throwable);
    void info(String tag, String message);
    void debug(String tag, String message);

    /**
     * Holds no state, so one instance can serve any number of callers.
     */
    class LogcatLogger implements Logger{

        @Override
        public void error(String tag, String message, Throwable throwable) {
            Log.e(tag,message,throwable);
        }

        @Override
        public void info(String tag, String message) {
            Log.i(tag,message);
        }

        @Override
        public void debug(String tag, String message) {
            Log.d(tag,message);
        }

        @Override
        public void warn(String tag, String message) {
            Log.w(tag,message);
        }
    }

    boolean initialized = initialize();

   // Runs once when the interface is initialized and creates a logcat logger.
   static boolean initialize(){
       new LogcatLogger();
       return true;
    };

}
