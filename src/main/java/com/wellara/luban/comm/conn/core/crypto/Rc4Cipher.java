/*
 * RC4 stream cipher: initKeyState builds a 256-byte permutation from the key, and crypt XORs the
 * data with the keystream drawn from it. The state is rebuilt on every call, so the output depends
 * only on key and data. Applying crypt twice with the same key restores the input.
 */
package com.wellara.luban.comm.conn.core.crypto;

public class Rc4Cipher {
    public Rc4Cipher() {
    }

    public static byte[] crypt(byte[] data, String key) {
        byte[] s = initKeyState(key);
        byte[] result = new byte[data.length];
        int i = 0;
        int j = 0;
        int x = 0;

        for(int len = data.length; i < len; ++i) {
            j = (j + 1) & 255;
            x = ((s[j] & 255) + x) & 255;
            byte temp = s[j];
            s[j] = s[x];
            s[x] = temp;
            int t = (s[j] & 255) + (s[x] & 255) & 255;
            int k = s[t] & 255;
            result[i] = (byte)(data[i] ^ (byte)k);
        }

        return result;
    }

    private static byte[] initKeyState(String key) {
        byte[] s = new byte[256];

        int i;
        for(i = 0; i < 256; ++i) {
            s[i] = (byte)i;
        }

        // getBytes uses the platform default charset. An empty key yields null, after which crypt
        // throws NullPointerException for non-empty data and returns an empty array for empty
        // data.
        byte[] k = key.getBytes();
        if (k.length == 0) {
            return null;
        } else {
            int j = 0;
            for(i = 0; i < 256; ++i) {
                j = (j + (k[i % k.length] & 255) + (s[i] & 255)) % 256 & 255;
                byte temp = s[i];
                s[i] = s[j];
                s[j] = temp;
            }

            return s;
        }
    }
}
