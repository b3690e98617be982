package com.caltevio.uicc;

import javacard.framework.ISOException;
import javacard.framework.Shareable;
import javacard.security.Key;

/**
 * Interface for GP Secure Channel
 */
public interface SecureChannelByOTA extends Shareable {

    /**
     * calculate Master Key
     * 
     * @param seed
     *            buffer holding the seed
     * @param seedOffset
     *            offset of the seed
     * 
     * @return retcode
     */
    short calcMasterKey(byte[] seed, short seedOffset);

    /**
     * Decrypts the received data with the given key.
     * 
     * @param dataBuffer
     *            the data
     * @param dataOffset
     *            offset of data
     * @param dataLength
     *            the data length
     * @param key
     *            the Key
     * 
     * @return retcode
     */
    short decryptData(byte[] dataBuffer, short dataOffset, short dataLength, Key key)
            throws ISOException;
}
