package javacard.security;

/**
 * The private key of an elliptic curve algorithm: the secret value S.
 */
public interface ECPrivateKey extends PrivateKey, ECKey {
    void setS(byte[] buffer, short offset, short length) throws CryptoException;

    short getS(byte[] buffer, short offset) throws CryptoException;
}
