package com.quavatro.ingkee.logger.config;

import java.util.regex.Pattern;

/**
 * ANONYMOUS_CLASS matches "$1$2" at the end of "Foo$1$2", but nothing in "Foo$Inner".
 */
public final class IKLogConstants {
    /**
     * Matches the $1$2 suffix of an anonymous class name.
     */
    public static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    /**
     * Native libraries of the xlog appender, in load order.
     */
    public static final String[] sLibsName = {"stlport_shared", "marsxlog"};

    private IKLogConstants() {
    }
}
