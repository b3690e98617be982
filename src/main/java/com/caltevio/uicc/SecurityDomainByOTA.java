package com.caltevio.uicc;

import com.caltevio.remote.tls.BipException;
import com.caltevio.remote.tls.TLSException;

import javacard.framework.Shareable;

/**
 * Interface for Security Domain and TLS services.
 */
public interface SecurityDomainByOTA extends Shareable {

    /************************************************************************
     * Security Domain
     *************************************************************************/

	byte[] getKey_byOTAFramework(byte  keyTypes, byte  keyLen, byte keyID, short keyIndex);
    
    /**
     * The key, counter and DEK getters return arrays owned by the implementing security domain,
     * across the Shareable boundary.
     */
    byte[] getCNTR_byOTAFramework(byte cLength);
    
    byte[] getDEKKey_byOTAFramework();

    /**
     * Processes a remote application management command.
     * 
     * @param algoId
     *            algo ID
     * @param cmdApd
     *            command buffer
     * @param cmdApdOffset
     *            offset of the command in cmdApd
     * @param cmdApdLen
     *            length of the command
     * @param tpduAppend
     *            output buffer
     * @param tpduAppendOffset
     *            offset in the output buffer
     * 
     * @return length of the processed data
     */
    short processRAMbySIO(byte algoId, byte[] cmdApd, short cmdApdOffset, short cmdApdLen, byte[] tpduAppend, short tpduAppendOffset
            , byte tarlen, boolean fplmnRedir, boolean RFM, boolean multiTAR);

    /************************************************************************
     * TLS
     *************************************************************************/
    
     void setTLSBuffer(byte[] transport, short tranOffset, short tranSize);
     /**
      * The TLS state lives in the implementation. setTLSBuffer and setChannel configure the
      * transport and channel used by the calls that follow.
      */
     void setChannel(byte channelNum);
     short processHandShake(boolean isClient, byte isReNegotiate);
     void prepareDataAvailable(byte open);
     void sendAlert(byte alertLevel, byte alertType);
     void closeTls(boolean sendCloseMsg, boolean discardSessionInfo);
     void sendRecord(byte type, byte major, byte[] buffer, short bufOffset, short bufLen);
     /**
      * Besides the returned length, the declared failures are TLSException and BipException.
      */
     short recvRecord(byte type, byte major, byte[] buffer, short bufOffset) throws TLSException,
     		BipException;
     void resetCipherState();
    
}
