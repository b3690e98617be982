package javacard.security;

/**
 * The private key of the RSA algorithm in modulus/exponent form.
 */
public interface RSAPrivateKey extends PrivateKey {
    void setModulus(byte[] buffer, short offset, short length) throws CryptoException;

    void setExponent(byte[] buffer, short offset, short length) throws CryptoException;
}
