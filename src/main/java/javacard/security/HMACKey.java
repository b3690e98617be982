package javacard.security;

/**
 * A key for HMAC operations, of any length set by setKey.
 */
public interface HMACKey extends SecretKey {
    /** Sets the key from kLen bytes of keyData at kOff. */
    void setKey(byte[] keyData, short kOff, short kLen) throws CryptoException, NullPointerException, ArrayIndexOutOfBoundsException;

    /** Copies the key to keyData at kOff and returns its length in bytes. */
    byte getKey(byte[] keyData, short kOff) throws CryptoException;
}
