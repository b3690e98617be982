/*
 * Carries BIP failure reasons. throwIt reuses the first instance ever constructed, so one
 * BipException must be created before any throwIt call.
 */
package com.caltevio.remote.tls;

import javacard.framework.CardRuntimeException;

public class BipException extends CardRuntimeException
{
    public static final short RX_BUFFER_EMPTY = (short) 1;
    public static final short PRO_UICC_SESSION_TERMINATED_BY_USER = (short) 0x10;
    public static final short TERM_CURRENTLY_UNABLE_TO_PROCESS_CMD = (short) 0x20;
    public static final short BIP_ERROR = (short) 0x3A;
    public static final short PARSING_ERROR = (short) 0x40;
    
    private static BipException systemInstance = null;
    
    public BipException(short reason)
    {
        super(reason);
        
        if(systemInstance == null)
        {
            systemInstance = this;
        }
    }
    
    public static void throwIt(short reason) throws BipException
    {
        systemInstance.setReason(reason);
        throw systemInstance;
    }
}
