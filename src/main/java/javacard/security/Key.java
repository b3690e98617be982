package javacard.security;

/**
 * The base interface for all keys.
 */
public interface Key {
    /** Returns true if the key has been initialized. */
    boolean isInitialized();

    /** Clears the key and sets its initialized state to false. */
    void clearKey();

    /** Returns the key interface type, one of the KeyBuilder TYPE_* codes. */
    byte getType();

    /** Returns the key size in bits. */
    short getSize();
}
