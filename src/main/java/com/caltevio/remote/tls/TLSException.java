/*
 * Carries TLS alert codes as reasons. Each reason constant has the number of the TLS alert
 * description with the same name, and the two level constants give the alert level. throwIt sets
 * the reason on the first instance ever constructed and throws it, so one instance must exist
 * before any call.
 */
package com.caltevio.remote.tls;

import javacard.framework.CardRuntimeException;

public class TLSException extends CardRuntimeException
{
	public static final short CLOSE_NOTIFY = 0;
	
	public static final short UNEXPECTED_MESSAGE = 10;
	
	public static final short BAD_RECORD_MAC = 20;
	
	public static final short DECRYPTION_FAILED = 21;

	public static final short RECORD_OVERFLOW = 22;

	public static final short DECOMPRESSION_FAILURE = 30;
	
	public static final short HANDSHAKE_FAILURE = 40;

	public static final short BAD_CERTIFICATE = 42;
	
	public static final short UNSUPPORTED_CERTIFICATE = 43;

	public static final short CERTIFICATE_REVOKED = 44;
	
	public static final short CERTIFICATE_EXPIRED = 45;
	
	public static final short CERTIFICATE_UNKNOWN = 46;
	
	public static final short ILLEGAL_PARAMETER = 47;
	
	public static final short UNKNOWN_CA = 48;
	
	public static final short ACCESS_DENIED = 49;

	public static final short DECODE_ERROR = 50;
	
	public static final short DECRYPT_ERROR = 51;

	public static final short EXPORT_RESTRICTION = 60;

	public static final short PROTOCOL_VERSION = 70;

	public static final short INSUFFICIENT_SECURITY = 71;
	
	public static final short INTERNAL_ERROR = 80;
	
	public static final short USER_CANCELED = 90;
	
	public static final short NO_RENEGOTIATION = 100;

	public static final byte ALERT_LVL_WARNING = 1;

	public static final byte ALERT_LVL_FATAL = 2;


	/**
	 * This field is set only by the first constructor call, and later instances leave it
	 * unchanged.
	 */
	private static TLSException systemInstance = null;

	public TLSException(short reason)
    {
        super(reason);
        
        if(systemInstance == null)
        {
            systemInstance = this;
        }
    }

	public static void throwIt(short reason) throws TLSException
    {
        systemInstance.setReason(reason);
        throw systemInstance;
    }
	
}
