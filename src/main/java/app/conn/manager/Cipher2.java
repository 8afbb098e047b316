package app.conn.manager;

/**
 * Encrypts outbound and decrypts inbound message bodies; used through method references in the
 * pipeline.
 */
public interface Cipher2 {
    byte[] encrypt(byte[] data);
    byte[] decrypt(byte[] data);
}
