package javacard.security;

/**
 * A key of getSize()/8 bytes: 8, 16 or 24 bytes of DES, 2-key or 3-key triple DES key.
 */
public interface DESKey extends SecretKey {
    /** Sets the key from getSize()/8 bytes of keyData at kOff. */
    void setKey(byte[] keyData, short kOff) throws CryptoException, NullPointerException, ArrayIndexOutOfBoundsException;

    /** Copies the key to keyData at kOff and returns its length in bytes. */
    byte getKey(byte[] keyData, short kOff) throws CryptoException;
}
