package javacard.security;

/**
 * The base interface for private keys used in asymmetric algorithms.
 */
public interface PrivateKey extends Key {
}
