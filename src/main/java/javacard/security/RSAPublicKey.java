package javacard.security;

/**
 * The public key of the RSA algorithm: modulus and public exponent.
 */
public interface RSAPublicKey extends PublicKey {
    void setModulus(byte[] buffer, short offset, short length) throws CryptoException;

    void setExponent(byte[] buffer, short offset, short length) throws CryptoException;

    /** Copies the exponent to buffer at offset and returns its length in bytes. */
    short getExponent(byte[] buffer, short offset) throws CryptoException;

    /** Copies the modulus to buffer at offset and returns its length in bytes. */
    short getModulus(byte[] buffer, short offset) throws CryptoException;
}
