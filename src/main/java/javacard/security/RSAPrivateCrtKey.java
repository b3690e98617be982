package javacard.security;

/**
 * The private key of the RSA algorithm in Chinese Remainder Theorem form: the primes P and Q,
 * DP1 = d mod (p-1), DQ1 = d mod (q-1) and PQ = q^-1 mod p.
 */
public interface RSAPrivateCrtKey extends PrivateKey {
    void setP(byte[] buffer, short offset, short length) throws CryptoException;

    void setQ(byte[] buffer, short offset, short length) throws CryptoException;

    void setDP1(byte[] buffer, short offset, short length) throws CryptoException;

    void setDQ1(byte[] buffer, short offset, short length) throws CryptoException;

    void setPQ(byte[] buffer, short offset, short length) throws CryptoException;
}
