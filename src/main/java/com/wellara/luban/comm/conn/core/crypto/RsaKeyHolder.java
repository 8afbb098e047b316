/*
 * Holds a replaceable RsaKey and exposes byte-array encryption.
 */
package com.wellara.luban.comm.conn.core.crypto;

public interface RsaKeyHolder {
    RsaKey getRsaKey();

    void setRsaKey(RsaKey rsaKey);

    byte[] encrypt(byte[] data);
}
