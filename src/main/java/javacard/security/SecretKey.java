package javacard.security;

/**
 * The base interface for keys used in symmetric algorithms (DES, AES, SEED, HMAC).
 */
public interface SecretKey extends Key {
}
