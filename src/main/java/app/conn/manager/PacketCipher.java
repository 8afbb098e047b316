/*
 * Encrypts outgoing and decrypts incoming packet bytes for the pipeline's cipher handlers.
 */
package app.conn.manager;

public interface PacketCipher {
    byte[] encrypt(byte[] data);
    byte[] decrypt(byte[] data);
}
