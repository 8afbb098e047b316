package com.quavatro.ingkee.logger.utils;

import java.util.Arrays;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Without args the format is returned unchanged, so a message holding a bare % (URL encoding)
     * is kept as it is. A format that does not fit its args is returned followed by the args.
     */
    public static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // A mismatch such as "%d" given a String throws, and the throw is caught below.
            return String.format(format, args);
        } catch (Exception e) {
            // For example, format("id %d", "x") gives "id %d [x]".
            return format + " " + Arrays.toString(args);
        }
    }
}
