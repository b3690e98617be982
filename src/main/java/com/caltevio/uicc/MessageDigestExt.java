/*
 * Declares a digest contract: setBuffer supplies buffers, update feeds data, and getResult or
 * doFinal write the hash.
 */
package com.caltevio.uicc;

/**
 * Interface for message digest algorithms.
 */
public interface MessageDigestExt {
    
    void setBuffer(byte[] text, byte[] workspace);
    void reset();
    
    void update(byte[] text, short offset, short length);
    short getResult(byte[] hash, short hashOffset);
    short doFinal(byte[] text, short offset, short length, byte[] hash, short hashOffset);
}
