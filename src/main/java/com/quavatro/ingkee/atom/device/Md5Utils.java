/*
 * Hashes bytes with the platform MessageDigest and renders the 16-byte digest as text, two hex
 * digits per byte.
 */
package com.quavatro.ingkee.atom.device;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * MD5 of the bytes as 32 lower-case hex digits.
     */
    public static String encode(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // The high nibble comes first, so byte 0x0a gives "0a". The & 0xf clears the sign
                // bits that >> copies from a negative byte, so 0xf3 gives "f3".
                builder.append(Character.forDigit((b >> 4) & 0xf, 16));
                builder.append(Character.forDigit(b & 0xf, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this path is not expected.
            throw new IllegalStateException(e);
        }
    }
}
