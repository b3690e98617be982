package lorvozo.crypto;

/**
 * Implemented by keys whose data may arrive encrypted: setKey decrypts it with the cipher set
 * here first.
 */
public interface KeyEncryption {
    /** Sets the cipher used to decrypt key data passed to setKey; null means plain key data. */
    void setKeyCipher(Cipher keyCipher);

    /** Returns the cipher set by setKeyCipher, or null. */
    Cipher getKeyCipher();
}
