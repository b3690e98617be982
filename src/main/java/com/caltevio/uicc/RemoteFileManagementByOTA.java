package com.caltevio.uicc;

import javacard.framework.Shareable;

/**
 * Interface to process the RFM command.
 */
public interface RemoteFileManagementByOTA  extends Shareable {    
    /**
     * Shareable, so the method can be invoked across the Java Card applet firewall.
     */
    short processRFMbySIO(byte algoId, byte[] fileManagementBuff, short utcOffset, short utcLen, byte[] destBuff,
            short destOffset);
}
