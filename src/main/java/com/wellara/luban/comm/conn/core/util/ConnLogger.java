/*
 * Routes log calls to the logger held by the connection config in ConnConfigStore. The config is
 * looked up again on every call, so one must be stored before the first log line.
 */
package com.wellara.luban.comm.conn.core.util;

import app.conn.core.ConnConfigStore;

public final class ConnLogger {

    public static void error(String tag, String message, Throwable throwable) {
        ConnConfigStore.getRequiredConfig().getLogger().error(tag, message, throwable);
    }

    public static void info(String tag, String message) {
        ConnConfigStore.getRequiredConfig().getLogger().info(tag, message);
    }

    public static void warn(String tag, String message) {
        ConnConfigStore.getRequiredConfig().getLogger().warn(tag, message);
    }

    public static void debug(String tag, String message) {
        ConnConfigStore.getRequiredConfig().getLogger().debug(tag, message);
    }

}
