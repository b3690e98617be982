/*
 * Shared constants for the remote-management code: expanded-script tags, the success status word,
 * signal and error codes, connection states, a table of even positions for send, receive and
 * current-PDU fields, send-data options, BIP TAR types, debug values and feature flags. Three
 * members are instance fields and so exist only on a Constants object.
 */
package com.caltevio.uicc.ext;

public class Constants {
	

	
	/**
	 * Outer tags of expanded scripts: AA and AE wrap command scripts, AB and AF response scripts;
	 * RemoteUtil parses AA and writes AB.
	 */
	public static final byte DEFINITE_COMMAND_SCRIPTING_TEMPLATE = (byte)0xAA;
	public static final byte DEFINITE_RESPONSE_SCRIPTING_TEMPLATE = (byte)0xAB;
	public static final byte INDEFINITE_RESPONSE_SCRIPTING_TEMPLATE = (byte)0xAF;
	public static final byte INDEFINITE_COMMAND_SCRIPTING_TEMPLATE = (byte)0xAE;
	
	public static final byte COMPACT_FORMAT = (byte)0;
	public static final byte TAG_A2_C_APDU = (byte)0xA2;
	public static final byte TAG_A3_CH_R_APDU = (byte)0xA3;
	public static final byte APDU_FORMAT_MASK = (byte)0xFC;
	
	/**
	 * RemoteUtil requires every command inside an AA template to be a 22 TLV and writes each
	 * recorded answer as a 23 TLV.
	 */
	public static final byte TAG_2A_COMMAND_SCRIPT = (byte)0x2A;
	public static final byte TAG_2B_RSPONSE_SCRIPT = (byte)0x2B;
	public static final byte TAG_22_C_APDU = (byte)0x22;
	public static final byte TAG_23_R_APDU = (byte)0x23;
	public static final byte TAG_80_NUM_OF_C_APDU = (byte)0x80;
	public static final byte TAG_81_TLV = (byte)0x81;
	/**
	 * Same value as TAG_80_NUM_OF_C_APDU but visible only inside this package; RemoteUtil writes
	 * its executed-command count under a literal 0x80.
	 */
	static final byte TAG_EXECUTED_COMMAND = (byte)0x80;

	public static final short SW_9000 = (short)0x9000;
	
	
	public static final byte SIGNAL_SDU_AVAILABLE = (byte)0xF1;
	public static final byte SIGNAL_RST = (byte)0xF2;
	public static final byte SIGNAL_REFUSED = (byte)0xF3;
	
	
	/**
	 * Errors count down from -1 below NO_ERR; ERR_UNDEFINED_SECURITY is a short -1 and the two OTA
	 * status codes are positive bytes.
	 */
	public static final byte NO_ERR = (byte)0;
	public static final byte ERR_CONNECTION_ALREADY_OPENED = (byte)-1;
	public static final byte ERR_CONNECTION_CLOSING = (byte)-2;
	public static final byte ERR_DEST_PORT_NOT_AVAILABLE = (byte)-3;
	public static final byte ERR_LOCAL_PORT_NOT_AVAILABLE = (byte)-4;
	public static final byte ERR_CONNECTION_NOT_OPENED = (byte)-5;	
	public static final byte ERR_NO_DATA_AVULE = (byte)-6;
	public static final byte ERR_INSUFFICIENT_RESOURCES_NOW = (byte)-7;
	public static final short ERR_UNDEFINED_SECURITY = (short)-1;
	public static final byte ERR_OTA_STATUS_CODE_UNDEFINED_SECURITY = (byte)0x06;
	public static final byte ERR_OTA_STATUS_CODE_UNKNOWN_TAR = (byte)0x09;
	
	public static final short STATE_CLOSE = 0;
	public static final short STATE_CLOSE_WAIT = 2;
	public static final short STATE_OPEN = 3;
	public static final short STATE_LISTEN = 4;
	public static final short STATE_SYN_RCVD = 5;
	public static final short STATE_SYN_SENT = 6;
	
	/**
	 * Positions rise by two, each naming a two-byte slot, except the out-of-sequence entries,
	 * which reserve 8 bytes from 16 and 10 bytes from 24.
	 */
	public static final byte SND_INI_SEQ_NB = 0;
	public static final byte SND_NXT_SEQ_NB = 2;
	public static final byte SND_UNA_PDU_SEQ_NB = 4;
	public static final byte SND_PDU_SIZE_MAX = 6;
	public static final byte SND_SDU_SIZE_MAX = 8;
	public static final byte SND_WIN_SIZE = 10;		
	public static final byte RCV_INI_SEQ_NB = 12;
	public static final byte RCV_CUR_SEQ_NB = 14;
	public static final byte RCV_OUT_OF_SEQ_PDU_SEQ_NBs = 16;
	public static final byte RCV_OUT_OF_SEQ_PDU_SEQ_INDEXs = 24;
	public static final byte RCV_PDU_SIZE_MAX = 34;
	public static final byte RCV_SDU_SIZE_MAX = 36;
	public static final byte RCV_WIN_SIZE = 38;
	public static final byte CUR_PDU_SEQ_NB = 40;
	public static final byte CUR_PDU_ACK_NB = 42;
	public static final byte CUR_PDU_WIN_SIZE = 44;
	public static final byte CUR_PDU_VRS_NB = 46;
	public static final byte SYN_PDU_SIZE_MAX = 48;
	public static final byte SYN_SDU_SIZE_MAX = 50;
	public static final byte CURRENT_STATE = 52;
	public static final byte OFFSET_OF_RDU = 54;
	public static final byte SIZE_OF_RDU = 56;

	public static final short COMMAND_DETAILS__SEND_DATA_TXBUFFER = 0;
	public static final short COMMAND_DETAILS__SEND_DATA_IMMEDIATE = 1;
	
	public static final byte BIP_TAR_TYPE_RAM = (byte)0xE1;
	public static final byte BIP_TAR_TYPE_RFM = (byte)0xE2;

	public static final byte OPT_ONLY_TRIGGER_RFM_PROC  = (byte)2;


	public static final byte CH_STATUS_No_Further_Info = 0x00;
	public static final byte CH_STATUS_Link_Dropped = 0x05;

	
public static final byte DEBUG = 0x40;

public static final byte DEBUG2 = 0x42;

public static final byte DEBUG3 = 0x44;

public static final byte DEBUG4 = 0x46;

public static final short DEFAULT_CLIENT_PORT_NUMBER = (short)0x1004;
/**
 * Instance fields, unlike the rest: they start at zero, not at the DEFAULT_ values, until some
 * caller assigns them.
 */
public short client_port_number;
public short local_port_number;

public static final byte DEFAULT_TIMER_DURATION = 80;
public static final byte DEFAULT_MAX_RETRANSMISSION_COUNTER = 1;
public byte max_retry_cntr; 

/**
 * ANDing with this clears the sign bit of a short, so (short)0x8005 becomes 0x0005.
 */
public static final short SHORT_MASK = (short)0x7FFF;

/**
 * FLAG_UICC_CONFIGURATION4 and FLAG_INQ_COMPLIANCE share bit 0x0004, so a test of that bit cannot
 * tell them apart.
 */
public static final short FLAG_UICC_CONFIGURATION4 = (short)0x0004;
public static final short FLAG_INQ_COMPLIANCE = (short)0x0004;
public static final short FLAG_INSTALL_CASD_ON_SECURED = (short)0x0008;

}
