/*
 * Binds one key to Rc4Cipher, offering plain RC4 transforms and an RC4-then-gunzip variant for
 * compressed payloads. Any exception from these transforms is rethrown as a RuntimeException with
 * the original as its cause.
 */
package com.wellara.luban.comm.conn.core.crypto;

import com.wellara.luban.comm.conn.core.util.GzipUtils;

public class EncryptionCodec {
    private final String key;

    public EncryptionCodec(String key) {
        this.key = key;
    }

    public byte[] decryptCompressed(byte[] src) {
        try {
            return GzipUtils.gunzip(Rc4Cipher.crypt(src, this.key));
        } catch (Exception ex) {
            throw new RuntimeException("impossible", ex);
        }
    }

    /* RC4 is symmetric: encrypting is the same transform as decrypting */
    public byte[] encrypt(byte[] src) {
        return decrypt(src);
    }

    public byte[] decrypt(byte[] src) {
        try {
            return Rc4Cipher.crypt(src, this.key);
        } catch (Exception ex) {
            throw new RuntimeException("impossible", ex);
        }
    }
}
