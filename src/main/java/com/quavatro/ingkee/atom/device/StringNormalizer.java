package com.quavatro.ingkee.atom.device;

/**
 * Lets callers treat a missing value and a padded one alike.
 */
public class StringNormalizer {

    /**
     * null gives "", anything else is trimmed.
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
