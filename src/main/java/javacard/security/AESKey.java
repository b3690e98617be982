package javacard.security;

/**
 * A key of getSize()/8 bytes: 16, 24 or 32 bytes of AES key.
 */
public interface AESKey extends SecretKey {
    /** Sets the key from getSize()/8 bytes of keyData at kOff. */
    void setKey(byte[] keyData, short kOff) throws CryptoException, NullPointerException, ArrayIndexOutOfBoundsException;

    /** Copies the key to keyData at kOff and returns its length in bytes. */
    byte getKey(byte[] keyData, short kOff) throws CryptoException;
}
