package com.quavatro.ingkee.tracker.model;

import com.quavatro.ingkee.atom.device.Md5Utils;

/**
 * Hex helpers for the tracker's report values; the MD5 digest is the atom module's.
 */
public class TrackerMd5Utils {

    /**
     * MD5 of the bytes as lower-case hex.
     */
    public static String encode(byte[] bytes) {
        // The digest comes from the atom module's Md5Utils, so this stays the same as the rest of
        // the SDK's MD5 values.
        return Md5Utils.encode(bytes);
    }

    /**
     * Two lower-case hex digits per byte; for example the bytes of "ab" give "6162".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // & 0xff makes the signed byte 0..255. Without it, byte -1 would print as "ffffffff"
            // instead of "ff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
