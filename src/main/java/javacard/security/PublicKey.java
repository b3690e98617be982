package javacard.security;

/**
 * The base interface for public keys used in asymmetric algorithms.
 */
public interface PublicKey extends Key {
}
