/*
 * Runs an administration session as HTTP POST exchanges carried in TLS records over a toolkit data
 * channel, for RAM (isRAM) or RFM sessions. processSmsEvent, or applyingRetryPolicy after a
 * timeout or channel drop, opens the channel and starts the handshake. Each processDownloadEvent
 * then advances a state machine kept in VAR_RAM: handshake, first POST, gathering response
 * fragments, parsing headers, running the body's commands and POSTing their results, until a last
 * message or an error closes the channel. Requests and responses share the static VAR_EEP buffer,
 * and many helpers reuse volatilebytearray as scratch. setSD and setRegistry must run before the
 * event methods.
 */
package com.caltevio.remote;

import com.caltevio.remote.tls.BipException;
import com.caltevio.remote.tls.TLSException;
import com.caltevio.remote.tls.TLSSession;
import com.caltevio.uicc.SecurityDomainByOTA;
import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.AID;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

import sim.toolkit.ToolkitException;

import uicc.access.FileView;
import uicc.toolkit.EnvelopeHandler;
import uicc.toolkit.EnvelopeHandlerSystem;
import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ProactiveHandlerSystem;
import uicc.toolkit.ProactiveResponseHandler;
import uicc.toolkit.ProactiveResponseHandlerSystem;
import uicc.toolkit.ToolkitRegistry;

/**
 * VAR_EEP, timerID and dataOffset are static, so every instance shares them; VAR_RAM and
 * volatilebytearray are per instance but cleared on card reset.
 */
public class HTTP {
  
  /**
   * Held as one short so Util.getShort and Util.setShort compare or write the two-byte line break
   * in a single step, with the first byte as the high byte.
   */
  public final short crlf = 0x0d0a;//0x0d,0x0a
	
	/**
	 * Five-byte marker that closes a chunked body; processDownloadEvent waits until the gathered
	 * data ends with it, and reAssembleMSG stops decoding chunks when it reaches it.
	 */
	public final byte[]endOfChunkedData={0x30,0x0d,0x0a,0x0d,0x0a};
	
	public final byte space=0x20;//' '
	
	public final byte[] http_Post1_1={0x50,0x4F,0x53,0x54,0x20};//"POST "

	/**
	 * Ends the request line in sendPost; removeHeader also looks for it at the start of a response
	 * status line.
	 */
	public final byte[] http_Post1_2={0x48,0x54,0x54,0x50,0x2F,0x31,0x2E,0x31};//"HTTP/1.1"

	public final byte[] http_Host={0x48,0x4f,0x53,0x54,0x3a,0x20};//"HOST: "

	public final byte[] http_XAdminPortocol={0x58,0x2d,0x41,0x64,0x6d,0x69,0x6e,0x2d,0x50,0x72,0x6F,0x74,0x6F,0x63,0x6F,0x6c,0x3a};//"X-Admin-Protocol:"

	public final byte[] http_globalPlatform={0x67,0x6c,0x6f,0x62,0x61,0x6c,0x70,0x6c,0x61,0x74,0x66,0x6F,0x72,0x6D,0x2D,0x72,0x65,0x6D,0x6F,0x74,0x65,0x2D,0x61,0x64,0x6d,0x69,0x6e,0x2f,0x31,0x2E,0x30};//"globalplatform-remote-admin/1.0"

	public final byte[] http_XAdminFrom={0x58,0x2D,0x41,0x64,0x6D,0x69,0x6E,0x2D,0x46,0x72,0x6F,0x6D,0x3A,0x20};//"X-Admin-From: "

	public final byte[] http_ContentType={0x43,0x6f,0x6e,0x74,0x65,0x6e,0x74,0x2d,0x54,0x79,0x70,0x65,0x3a};//"Content-Type:"

	/**
	 * This and http_rfmContentType_res are only matched by removeHeader against an incoming
	 * Content-Type value; each is accepted only in its own session kind, otherwise parsing fails
	 * with reason 64.
	 */
	public final byte[] http_ramContentType_res={0x61,0x70,0x70,0x6c,0x69,0x63,0x61,0x74,0x69,0x6f,0x6e,0x2f,0x76,0x6e,0x64,0x2e,0x67,0x6c,0x6f,0x62,0x61,0x6c,0x70,0x6c,0x61,0x74,0x66,0x6f,0x72,0x6d,0x2e,0x63,0x61,0x72,0x64,0x2d,0x63,0x6f,0x6e,0x74,0x65,0x6e,0x74,0x2d,0x6d,0x67,0x74,0x3b,0x76,0x65,0x72,0x73,0x69,0x6f,0x6e,0x3d,0x31,0x2e,0x30};//"application/vnd.globalplatform.card-content-mgt;version=1.0"

	public final byte[] http_rfmContentType_res={0x61,0x70,0x70,0x6c,0x69,0x63,0x61,0x74,0x69,0x6f,0x6e,0x2f,0x76,0x6e,0x64,0x2e,0x65,0x74,0x73,0x69,0x2e,0x73,0x63,0x70,0x2e,0x63,0x6f,0x6d,0x6d,0x61,0x6e,0x64,0x2d,0x64,0x61,0x74,0x61,0x3b,0x76,0x65,0x72,0x73,0x69,0x6f,0x6e,0x3d,0x31,0x2e,0x30};//"application/vnd.etsi.scp.command-data;version=1.0"
	
	/**
	 * Ends with its own space and line break, so sendPost writes no crlf after this value or after
	 * http_rfmContentType_req.
	 */
	public final byte[] http_ramContentType_req={0x61,0x70,0x70,0x6c,0x69,0x63,0x61,0x74,0x69,0x6f,0x6e,0x2f,0x76,0x6e,0x64,0x2e,0x67,0x6c,0x6f,0x62,0x61,0x6c,
		                                    0x70,0x6c,0x61,0x74,0x66,0x6f,0x72,0x6d,0x2e,0x63,0x61,0x72,0x64,0x2d,0x63,0x6f,0x6e,0x74,0x65,0x6e,0x74,0x2d,0x6d,
		                                   0x67,0x74,0x2d,0x72,0x65,0x73,0x70,0x6f,0x6e,0x73,0x65,0x3b,0x76,0x65,0x72,0x73,0x69,0x6f,0x6e,0x3d,0x31,0x2e,0x30,
		                                   (byte)' ',(byte)0x0D,(byte)0x0A};//"application/vnd.globalplatform.card-content-mgt-response;version=1.0"
	
	public final  byte[] http_rfmContentType_req={0x61,0x70,0x70,0x6C,0x69,0x63,0x61,0x74,0x69,0x6F,0x6E,0x2F,0x76,0x6E,0x64,0x2E,0x65,0x74,0x73,
		                                  0x69,0x2E,0x73,0x63,0x70,0x2E,0x72,0x65,0x73,0x70,0x6F,0x6E,0x73,0x65,0x2D,0x64,0x61,0x74,0x61,0x3B,0x76,0x65,0x72,0x73,0x69,0x6F,0x6E,0x3D,0x31,0x2E,0x30,(byte)' ',(byte)0x0D,(byte)0x0A};//"application/vnd.etsi.scp.response-data;version=1.0"

	public final byte[] http_ContentLength={0x43,0x6f,0x6e,0x74,0x65,0x6e,0x74,0x2d,0x4c,0x65,0x6e,0x67,0x74,0x68,0x3a};//"Content-Length:"

	public final byte[] http_TransferEncoding={0x54,0x72,0x61,0x6E,0x73,0x66,0x65,0x72,0x2D,0x45,0x6E,0x63,0x6F,0x64,0x69,0x6E,0x67,0x3A};//"Transfer-Encoding:"
	
	public final byte[] http_chunked={0x63,0x68,0x75,0x6E,0x6B,0x65,0x64};//"chunked"

	public final byte[] http_XAdminScriptStatus={0x58,0x2d,0x41,0x64,0x6d,0x69,0x6e,0x2d,0x53,0x63,0x72,0x69,0x70,0x74,0x2d,0x53,0x74,0x61,0x74,0x75,0x73,0x3A,0x20};//"X-Admin-Script-Status: "

	/**
	 * Carries its own trailing line break; sendPost adds a second one to end the header block of a
	 * resume request.
	 */
	public final byte[] http_XAdminResume={0x58,0x2D,0x41,0x64,0x6D,0x69,0x6E,0x2D,0x52,0x65,0x73,0x75,0x6D,0x65,0x3A,0x20,0x74,0x72,0x75,0x65,(byte)0x0D,(byte)0x0A};//"X-Admin-Resume: true\r\n"

	public final byte[] http_XAdminTargetedApp={0x58,0x2d,0x41,0x64,0x6d,0x69,0x6e,0x2d,0x54,0x61,0x72,0x67,0x65,0x74,0x65,0x64,0x2d,0x41,0x70,0x70,0x6c,0x69,0x63,0x61,0x74,0x69,0x6f,0x6e,0x3a};//"X-Admin-Targeted-Application:"

	/**
	 * Expected right after the X-Admin-Targeted-Application header name; removeHeader decodes the
	 * hex AID that follows it.
	 */
	public final byte[] http_aid={(byte)'/',(byte)'/',0x61,0x69,0x64,0x2F};//"//aid/"

	public final byte[] http_XAdminTargetedApp1={0x58,0x2d,0x41,0x64,0x6d,0x69,0x6e,0x2d,0x54,0x61,0x72,0x67,0x65,0x74,0x65,0x64,0x2d,0x41,0x70,0x70,0x6c,0x69,0x63,0x61,0x74,0x69,0x6f,0x6e,0x3a,0x20,0x2F,0x2F,0x61,0x69,0x64,0x2F};//"X-Admin-Targeted-Application: //aid/"

	public final byte[] http_nexturi={0x58,0x2D,0x41,0x64,0x6D,0x69,0x6E,0x2D,0x4E,0x65,0x78,0x74,0x2D,0x55,0x52,0x49,0x3A};//"X-Admin-Next-URI:"

	public final byte[] http_date={0x44,0x61,0x74,0x65,0x3A,0x20};//"Date: "
	
	/**
	 * Reason phrases removeHeader requires after status 200, and no_content after 204; a mismatch
	 * fails the whole parse.
	 */
	public final byte[] ok={0x4f,0x4b};//"OK"

	/**
	 * Script-status values: sendPost picks response_ok, unknown_app, not_a_sd or security_err from
	 * its responseStatus argument, 0 to 3.
	 */
	public final byte[] response_ok={(byte)'o',(byte)'k'};//"ok"

	public final byte[] status_code_200={0x32,0x30,0x30};//"200"

	public final byte[] status_code_204={0x32,0x30,0x34};//"204"

	public final byte[] no_content={(byte)'N',(byte)'o'//"No Content"
	                                          ,(byte)' ',(byte)'C',(byte)'o'
	                                          ,(byte)'n',(byte)'t',(byte)'e',(byte)'n',(byte)'t'};

	public final byte[] user_agent={(byte)'U',(byte)'s',(byte)'e',(byte)'r',(byte)'-',(byte)'A',(byte)'g',(byte)'e',(byte)'n',(byte)'t',(byte)':',(byte)' ',(byte)'i',(byte)'d',(byte)'1'};//"User-Agent: id1"

	public final byte[] unknown_app={(byte)'u',(byte)'n',(byte)'k',(byte)'n',(byte)'o',(byte)'w',(byte)'n',(byte)'-',(byte)'a',(byte)'p',(byte)'p',(byte)'l',(byte)'i',(byte)'c',(byte)'a',(byte)'t',(byte)'i',(byte)'o',(byte)'n'};//"unknown-application"
	
	  public final byte[] not_a_sd={(byte)'n',(byte)'o',(byte)'t',(byte)'-',(byte)'a',(byte)'-',(byte)'s',(byte)'e'
	                      ,(byte)'c',(byte)'u',(byte)'r',(byte)'i',(byte)'t',(byte)'y',(byte)'-',(byte)'d',(byte)'o',(byte)'m',(byte)'a',(byte)'i',(byte)'n'};//"not-a-security-domain"

	  public final byte[] security_err={(byte)'s',(byte)'e',(byte)'c',(byte)'u',(byte)'r',(byte)'i',(byte)'t',(byte)'y',(byte)'-',(byte)'e',(byte)'r',(byte)'r',(byte)'o',(byte)'r'};//"security-error"
	
	public final byte slash='/';
	
	/**
	 * The host-address, ICCID and version files are selected under the master file through
	 * BIP_uiccfile, the IMSI file under the ADF through BIP_ADF.
	 */
	private static final short FID_MF = (short) 0x3F00;
	private static final short FID_EF_HOSTIP = (short) 0x2F52;
	private static final short FID_EF_VER = (short) 0x2F30;
	private static final short FID_EF_ICCID =(short) 0x2FE2;
	private static final short FID_ADF = (short) 0x7FFF;
	private static final short FID_EF_IMSI = (short) 0x6F07;
	
	// OPEN CHANNEL template; port (offset 10) and IP address (offset 15) are filled in by get_ip_info
	public final byte[] TLV_DATA =
	    { 0x35 // bearer description
	    , 1
	    , 3
	    
	    , 0x39 // buffer size
	    , 2
	    , 8
	    , 0
	    
	    , 0x3C // transport level
	    , 3
	    , 2
	    , 0
	    , 0x50
	    
	    , 0x3E // data destination address
	    , 5
	    ,(byte)0x21
	    ,(byte)0x7F
	    , 0,0,1
	};
	
	/**
	 * Indexed by a 4-bit value in sendPost to write each digit of a chunk-size line; the index
	 * must stay within 0 to 15.
	 */
	static final byte[] mapTable  = {(byte)0x30, 
	    						 (byte)0x31,
	    						 (byte)0x32,
	    						 (byte)0x33,
	    						 (byte)0x34, 
	    						 (byte)0x35, 
	    						 (byte)0x36, 
	    						 (byte)0x37,
	    						 (byte)0x38, 
	    						 (byte)0x39,
	    						 (byte)0x41,
	    						 (byte)0x42,
	    						 (byte)0x43,
	    						 (byte)0x44,
	    						 (byte)0x45,
	    						 (byte)0x46};						 
	    
	/**
	 * In RFM sessions processHtmlBody only proceeds when the start of volatilebytearray, where
	 * removeHeader decodes a targeted-application AID, equals this array; reAssembleMSG decodes
	 * chunk sizes just past this length so the compared bytes stay intact.
	 */
	private byte [] lgRfmAid = new byte[]{(byte)0xA0, 0, 0, 0, (byte)0x87, 0x10, 2, (byte)0xF3, 0x10, (byte)0xff, (byte)0xff, (byte)0x89, (byte)0xB0, 0, 1};
	
	public final byte[] slash1={(byte)'/'};
	
	/**
	 * Set by setRegistry; registry allocates and releases retry timers, and the two views read the
	 * host and card identity files in RFM sessions.
	 */
	protected ToolkitRegistry registry;
	protected FileView BIP_uiccfile;
	protected FileView BIP_ADF;
	
	/**
	 * VAR_RAM layout: channel id as a short at 0, state as a short at 2, the continue-download
	 * flag at 4, the BIP option at 5, the RFM URI sequence number at 6 and the REFRESH retry
	 * counter at 7, hence eight bytes.
	 */
	public static final short VAR_OFFSET_CHANNEL_ID = (short)0x00;
	
	public static final short VAR_OFFSET_STATE = (short)0x02;
	
	public static final short VAR_OFFSET_CONTINUE_DOWNLOAD = (short)0x04;
	
	public static final short VAR_OFFSET_BIP_OPTION = (short)0x05;
	
	public static final short VAR_OFFSET_SEQUENCE_NUMBER = (short)0x06;
	
	public static final short VAR_OFFSET_REFRESH_COUNTER = (short)0x07;
	
	private static final byte LENGTH_OF_VAR_RAM = (byte)0x08;
	
	/**
	 * Upper bound on how many times send_refresh sends REFRESH while the terminal keeps answering
	 * that it is unable to process it.
	 */
	static final byte MAX_RETRY_COUNTER = 0x05;
	
	private static final byte OPT_GET_HOSTIP = (byte)0xA1;
	
	private static final byte OPT_GET_CHANNEL_INFO = (byte)0xA2;
	
	/**
	 * Session states stored at VAR_OFFSET_STATE; processDownloadEvent moves INIT to FIRST_SENT
	 * after the first POST, and on to WAIT_LAST or CLOSE when a last message or a format error
	 * arrives.
	 */
	private static final short STATE_INIT = (byte)0x00;
	
	private static final short STATE_FIRST_SENT = (byte)0x01;
	
	private static final short STATE_WAIT_LAST = (byte)0x02;
	
	private static final short STATE_CLOSE = (byte)0x03;
	
	private static final byte OPT_SEND_POST_FIRST = (byte)0x01;
	
	private static final byte OPT_SEND_POST_RESPONSE = (byte)0x02;
	
	/**
	 * Values of adminSessionStatus as read through getAdminSessionStatus; -1 (0xFFFF) marks no
	 * active session.
	 */
	public static final short SESSION_STARTED = 0;

	public static final short DONE = 1;

	public static final short CONTINUE_TLS = 2;

	public static final short TLS_DONE = 3;

	public static final short SESSION_CONTINUED = 4;
	
	/**
	 * Negative codes shared by receiveFragment and sendPost; HTTP_LAST_MESSAGE and
	 * HTTP_WRONG_FORMAT below reuse the values of COMMUNICATION_BREAKDOWN and ERROR_TLS_EXCEPTION,
	 * so a check for one also matches the other.
	 */
	public static final short ERROR_EXCEPTION = (short)0xFFFF; // -1;

	public static final short ERROR_NO_MORE_DATA = (short)0xFFFE; // -2;
	
	public static final short COMMUNICATION_BREAKDOWN = (short)0xFFFD; // -3;
	
	public static final short ERROR_TLS_EXCEPTION = (short)0xFFFC; // -4;
	
	private static final short HTTP_LAST_MESSAGE = (short)0xFFFD; // -3;
	
	private static final short HTTP_WRONG_FORMAT = (short)0xFFFC; // -4;
	
	/**
	 * processHtmlBody requires this top bit in the first privilege byte of the target applet and
	 * otherwise answers not-a-security-domain.
	 */
	private static final byte MSL_CHECK_BIT = (byte)0x80;
	
	/**
	 * An 0xAE command script has this byte in place of a length and is closed by two zero bytes,
	 * END_OF_CONTENT_INDICATOR, which processHtmlBody also writes to close its result script.
	 */
	private static final byte INDEFINITE_CODING_INDICATOR = (byte)0x80;
	
	private static final short END_OF_CONTENT_INDICATOR = (short)0x0000;
	
	private static final short S_ZERO = (byte)0x0000;
	
	/**
	 * Tags of the scripts handled by process_rfm and setExpandedResponse: command script, response
	 * script, command APDU, response APDU and the number-of-commands field.
	 */
	private static final byte TAG_COMMAND_SCRIPT = (byte)0xaa;
	
	private static final byte TAG_RSPONSE_SCRIPT = (byte)0xab;
	
	private static final byte TAG_C_APDU = (byte)0xa2;
	
	private static final byte TAG_R_APDU = (byte)0xa3;
	
	private static final byte TAG_NUM_OF_C_APDU = (byte)0x80;
	
	/**
	 * Status words thrown as ISOException: the first when sendPost cannot read a session
	 * parameter, the second when applyingRetryPolicy finds no retry parameters.
	 */
	protected static short SCP81_sessionParamNotfound = (short)0x6F01;
	
	protected static short SCP81_retryPolicyParamNotFound = (short)0x6F02;
	
	public static final byte OFFSET_TIMER_VALUE_H = (byte) 0x04;
	
	public static final byte OFFSET_TIMER_VALUE_MS = (byte) 0x05;
	
	private static final byte RESPONSE_OK = (byte)0x00;
	    
	private static final byte RESPONSE_UNKNOWN_APP = (byte)0x01;
	    
	private static final byte RESPONSE_NOT_A_SD = (byte)0x02;
	    
	private static final byte RESPONSE_SECURITY_ERR = (byte)0x03;
	
	byte[] VAR_RAM;
	
	/**
	 * Shared buffer given to the constructor: incoming HTTP is gathered from offset 0, outgoing
	 * requests are built from offset 16, and bytes from 5888 keep the refresh data that
	 * send_refresh reads.
	 */
	static byte[] VAR_EEP;
	
	/**
	 * Holds the encoded results of processHtmlBody until sendPost copies them into a request;
	 * sendPost limits responseLength to its 2048 bytes.
	 */
	private byte[] temp_Response_Buf;
	/**
	 * Next URI from the last response: byte 0 is its length, at most 47, and the text follows from
	 * byte 1.
	 */
	byte[] nextUri;
	
	/**
	 * 300-byte scratch reused by most helpers, so its contents only last until the next helper
	 * call; get_len_v also reports TLV header sizes through its byte 0.
	 */
	byte[] volatilebytearray;
	
	/**
	 * SMS data whose byte 0 is a length; when retries run out, the retry parameters after their
	 * first seven bytes are appended as a length-prefixed block and the whole is sent.
	 */
	byte[] smsTPDU;
	
	/**
	 * Index found by AppletMgr for the X-Admin-Targeted-Application AID, or 0xFF when the header
	 * is absent or no applet matches.
	 */
	private byte targetedAppId;
	SecurityDomainByOTA otaSd;
	private AdministrationAgent agent;
	/**
	 * Set by applyingRetryPolicy; makes the next first POST carry the resume header or resend
	 * stored results instead of a plain opening request.
	 */
	private boolean isResumed;

	
	/**
	 * Timer armed for a retry, or 0 when none is held; applyingRetryPolicy releases it once a
	 * channel reopens.
	 */
	public static byte  timerID;
	/**
	 * Retry delay read from offset 5 of the retry parameters and sent with the timer command.
	 */
	private short timerValueMS;


	
	
	/**
	 * Offset of the message body in VAR_EEP, kept across data events while a message is still
	 * arriving, or a negative code from removeHeader or reAssembleMSG.
	 */
	static short dataOffset=0;
	/**
	 * 0 for compact APDUs, 0xAE for an indefinite-length script, TAG_COMMAND_SCRIPT for a
	 * definite-length one; it decides how commands are read and how setExpandedResponse encodes
	 * results.
	 */
	private byte commandFormat;
	/**
	 * Set by sendPost after a results POST and cleared as soon as processDownloadEvent sees the
	 * send succeed, so it stays true only when the send did not complete; a resumed first POST
	 * then resends the stored results.
	 */
	public boolean hasHTTPRes;
	/**
	 * First short of the retry parameters; 0 turns retries off.
	 */
	private short retryMax;
	/**
	 * Counts connection attempts; processSmsEvent starts it at 1 and each armed timer adds one.
	 */
	public short currentRetryCnt;

	/**
	 * False only when the message names a targeted application; processHtmlBody then runs commands
	 * against that applet instead of the OTA security domain.
	 */
	boolean isTargetSD = true;
	/**
	 * Set when a response carried X-Admin-Next-URI; from then on sendPost uses nextUri as the
	 * request path.
	 */
	boolean receivedNextUri = false;
	boolean isChunked = false;
	/**
	 * Body length: from Content-Length, or the sum of chunk sizes added by reAssembleMSG.
	 */
	short conLen = 0;
	/**
	 * Number of result bytes in temp_Response_Buf that the next results POST sends.
	 */
	short responseLength = 0;
	/**
	 * Bytes gathered in VAR_EEP for the current message; it grows across data events until the
	 * message is complete and is reset after the reply is sent.
	 */
	private short receivedLength;
	protected byte currentSDIndex;
	/**
	 * Set when the first POST hit a communication breakdown, so the resumed request first resends
	 * the headers alone.
	 */
	boolean sendPostFirstFail = false;
	/**
	 * Chooses between the RAM and RFM ways of opening the channel, writing headers, checking
	 * content types and handling the body; initialization resets it to false.
	 */
	boolean isRAM = false;
	/**
	 * -1 at rest; otherwise one of SESSION_STARTED to SESSION_CONTINUED, or HTTP_LAST_MESSAGE
	 * after a communication breakdown, which makes sendProCloseChannel apply the retry policy.
	 */
	short adminSessionStatus;
	AID otaSdAid;
	byte otasdIndex;
/**
 * Transient buffers are made first, then the shared buffer is taken and handed to TLS; status -1
 * means no session.
 */
public HTTP(byte[] buffer,AdministrationAgent adminAgent) {
	
	initRamBuf();

	initEepBuf(buffer);
	
	adminSessionStatus=-1;
	   
	this.agent= adminAgent;
	
	
   }

	
	private void initRamBuf(){
		
	 	// CLEAR_ON_RESET means channel id and state are lost on card reset, so a session never
	 	// survives one.
	 	VAR_RAM = JCSystem.makeTransientByteArray(LENGTH_OF_VAR_RAM, JCSystem.CLEAR_ON_RESET);
	 	NativeMethods.setJCREentry(VAR_RAM, false);
	 	
	 	volatilebytearray = JCSystem.makeTransientByteArray((short)300, JCSystem.CLEAR_ON_RESET);
	 	NativeMethods.setJCREentry(volatilebytearray, false);
	}
	private void initEepBuf(byte[] buffer){
		// Kept in a static field, so every instance builds and parses in this same buffer.
		VAR_EEP=buffer;
		
		nextUri = new byte[48];
		
		temp_Response_Buf = new byte[2048];
		NativeMethods.setJCREentry(temp_Response_Buf, false);
		
		// TLSSession receives the same two buffers, so the TLS layer works in the memory this
		// class builds requests in and parses responses from.
		TLSSession.setTlsBuffer(buffer, temp_Response_Buf);
	}

	public void setSmsTPDU(byte[] smsTPDU) {
		this.smsTPDU=smsTPDU;
	}
	
	public void setRegistry(ToolkitRegistry reg,FileView fv,FileView adfView) {
		registry= reg;
		this.BIP_uiccfile = fv;
		this.BIP_ADF = adfView;
	}
	
	public void setSDInfo(AID aid,byte sdIndex) {
		otaSdAid=aid;
		otasdIndex=sdIndex;
	}
   /**
    * Starts a session from the triggering SMS: opens the channel, starts the TLS handshake and
    * resets per-session flags, leaving the rest to processDownloadEvent; a failure returns the
    * session to -1 and clears RemoteManagerApplet.connection.
    */
   public void processSmsEvent() {
		
		try {
			byte channel_id=0;
			
			// State goes back to INIT first, so the next data event continues the handshake
			// whatever the previous session left.
			Util.setShort(VAR_RAM, VAR_OFFSET_STATE, STATE_INIT);
			timerID = 0; 
			
			if(isRAM)                 
				channel_id = sendProOpenChannelRAM(agent);
			
			else {
				channel_id = sendProOpenChannelRFM();
				// RFM sessions use security domain index 1 for the handshake.
				otasdIndex=1;
			}
			
			// 0 means the channel did not open; -1 from the RAM path means a retry timer was armed
			// instead. Either way nothing is stored, and the timer or a later SMS restarts the
			// session.
			if(channel_id<=0)
				return;
	
			otaSd.setChannel(channel_id);
			
			// true starts the handshake; processDownloadEvent later continues it with false.
			otaSd.processHandShake(true,otasdIndex);
			
			// Stored only after the handshake started, so a failure above leaves the stored
			// channel id unchanged.
			Util.setShort(VAR_RAM, VAR_OFFSET_CHANNEL_ID, (short)(channel_id & 0xff));
			currentRetryCnt=1;
			
			isResumed=false;
			sendPostFirstFail=false;
			hasHTTPRes=false;
			adminSessionStatus=SESSION_STARTED;
			receivedNextUri = false;
	        isChunked = false;
	        dataOffset = 0;
	        receivedLength = 0;
	        VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x00;
			
		} catch(ToolkitException te) {
			// Reason 2 is rethrown to the caller; any other toolkit failure only resets the
			// session.
			if(te.getReason()==(short)2)
				ToolkitException.throwIt((short)2);
			else {
				adminSessionStatus=-1;
				RemoteManagerApplet.connection=0;	
			}
		} catch(Exception e) {
			adminSessionStatus=-1;
			RemoteManagerApplet.connection=0;	
		}
    }
    
    public AdministrationAgent getAdminAgent(){
		return agent;
	}
    
   /**
    * Reacts to a channel-status envelope for the session's channel: status 0 closes and resets the
    * session, status 5 closes it and applies the retry policy. Other statuses, other channels or a
    * value not two bytes long are ignored.
    */
   public void processDownloadEventChannelStatus(){ 
		
		byte chId=(byte)0, chStatus=(byte)0;
		
		EnvelopeHandler env_hdr = EnvelopeHandlerSystem.getTheHandler();                                                  
		
		// The channel status TLV is accepted with the tag's top bit clear or set.
		if ((env_hdr.findTLV((byte)0x38, (byte)0x01) != 0)
		            || (env_hdr.findTLV((byte)0xB8, (byte)0x01) != 0)){
		    if(env_hdr.getValueLength() == 2) {
		    	chId = env_hdr.getValueByte((short)0x00);
		    	chStatus = env_hdr.getValueByte((short)0x01);
		        byte channel_id = (byte)(Util.getShort(VAR_RAM, VAR_OFFSET_CHANNEL_ID) & 0xff);
		        if(chId != channel_id)
		        	return;
		        switch(chStatus){
		            case 0:
		                sendProCloseChannel(channel_id);
		                adminSessionStatus=-1;
		                initialization();
		                break;
		                
		            case 5:
		                sendProCloseChannel(channel_id);
		                adminSessionStatus=-1;
		                // Falls into default, which does nothing.
		                applyingRetryPolicy(true);
		            
		            default:
		                break;
		        }
		    }
		}	
		return;
	}
   
    /**
     * Handles a data event by running one step of the session state machine. The state is read
     * into a local, so one call can pass from FIRST_SENT to WAIT_LAST or CLOSE through continue,
     * while WAIT_LAST stores CLOSE for the next call; every path ends in return or an exception.
     */
    public void processDownloadEvent() {

        short state = Util.getShort(VAR_RAM, VAR_OFFSET_STATE);
        byte rxRemain = (byte)0x00;

        short res = DONE;

        EnvelopeHandler env_hdr = EnvelopeHandlerSystem.getTheHandler();
        

        // The first value byte of envelope TLV 0x37 is passed to otaSd before any record is read.
        env_hdr.findTLV((byte)0x37,(byte) 1);
        rxRemain = env_hdr.getValueByte((short)0);

        otaSd.prepareDataAvailable((byte)(rxRemain & 0xff));


        byte channel_id = (byte)(Util.getShort(VAR_RAM, VAR_OFFSET_CHANNEL_ID)& 0xff);
        // initialization writes 0 here, so an event after a closed session is ignored.
        if (channel_id == (byte)0) {
        	adminSessionStatus=-1;
            return;
        }

        for (;;)
    	{
            switch (state) {
            
            case STATE_INIT:
                {
                	try {
						// Any result other than 14 leaves the state at INIT with status 2
						// (CONTINUE_TLS), so the next data event calls the handshake again.
						if(otaSd.processHandShake(false, otasdIndex)!=14){
							adminSessionStatus=2;
	                		return;
						}
                	}catch(TLSException e)  {
						// A TLS failure is reported with an alert built from its reason before the
						// channel is closed; other failures use alert 0.
						otaSd.sendAlert((byte)e.getReason(),(byte) 2);
						
						sendProCloseChannel(channel_id);
						
						adminSessionStatus=ERROR_EXCEPTION;
						
						initialization();
						return;

                	}
						
                    catch(Exception e) {
        				
                    	otaSd.sendAlert((byte)0x00,(byte) 2);
						sendProCloseChannel(channel_id);	
						adminSessionStatus=-1;
						initialization();
						return;
        			}
                	// A resumed session sends the stored results if hasHTTPRes is still set,
                	// otherwise the resume header; the gathered length starts over either way.
                	if(isResumed) {

                		res=sendPost(agent, OPT_SEND_POST_FIRST,temp_Response_Buf, (byte)0, true, (byte)0);
                		
                		receivedLength = 0;
                	}
                	else {
                		res=sendPost(agent, OPT_SEND_POST_FIRST, null,(byte)0, false, (byte)0);						
                	}
					
					// -1 from sendPost means a session parameter could not be read.
					if (res == ERROR_EXCEPTION) {
						ISOException.throwIt(SCP81_sessionParamNotfound);
						
					} else if (res == COMMUNICATION_BREAKDOWN) {
						// Set before closing so sendProCloseChannel sees HTTP_LAST_MESSAGE and
						// applies the retry policy; sendPostFirstFail makes the resumed request
						// resend the headers.
						adminSessionStatus=HTTP_LAST_MESSAGE;
						sendPostFirstFail=true;
						sendProCloseChannel(channel_id);
			
						initialization();
						
						return;
		
					} else if (res == 0) {
						if(isResumed && hasHTTPRes){
							hasHTTPRes=false;
						}
						// The next data event now reads the server's response.
						Util.setShort(VAR_RAM,VAR_OFFSET_STATE,STATE_FIRST_SENT);
						adminSessionStatus=TLS_DONE;
						return;
						
					} else {
						// if some other problem occured
						adminSessionStatus=-1;
						return;
					}
                }

            case STATE_FIRST_SENT: {
            	byte response=0;
                // receiveFragment appends every available record after receivedLength; its normal
                // outcome is ERROR_NO_MORE_DATA once this event's records are used up.
                short offset = receiveFragment();
    
                // Because HTTP_WRONG_FORMAT shares its value with ERROR_TLS_EXCEPTION, a TLS
                // failure while receiving also ends here.
                if(offset == ERROR_EXCEPTION || offset == HTTP_WRONG_FORMAT){
                    sendProCloseChannel(channel_id);
                    adminSessionStatus=-1;
                    initialization();
                    return;
                }
                else if(offset == ERROR_NO_MORE_DATA){
                	// Headers are parsed only when no earlier event left a message waiting for
                	// more data; while the flag is 1, dataOffset and conLen from the first parse
                	// are reused.
                	if(VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] == 0x00){
                		try{
                			dataOffset = removeHeader(VAR_EEP,receivedLength);

	        			}catch(BipException be) {
	        				// removeHeader reports every parse failure as reason 64.
	        				if(be.getReason()==(short)64)
	        					dataOffset=HTTP_WRONG_FORMAT;
	        			}	
                	}
                	
					if(isChunked){
	                	// A chunked body is complete only when the gathered data ends with
	                	// endOfChunkedData; the mask keeps the computed start offset non-negative.
	                	if((Util.arrayCompare(endOfChunkedData,(short)0,VAR_EEP,(short)((receivedLength-endOfChunkedData.length) & 0x7fff),(short)endOfChunkedData.length)) !=0){ //there is no end of the chunked message.
	                		
	                	    VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x01;
	                		return;
	                	}
	                	
	                	// Decodes the chunks in place so the body lies contiguously from
	                	// dataOffset, with conLen holding its total size.
	                	dataOffset = reAssembleMSG(VAR_EEP,dataOffset);
	                	VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x00;
		            }
					
                	else if(dataOffset > 0) { // check if we got all message.
                		// Complete when the gathered length equals headers plus Content-Length, or
                		// four bytes more. With dataOffset 120 and conLen 300, 420 or 424 bytes go
                		// on; 400 sets the flag and waits for the next event.
                		if( (receivedLength!= (short)(conLen+dataOffset))&&(receivedLength!= (short)(conLen+dataOffset+4))) {
                			VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x01;
                			return;
                		}
                		VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x00;
                	}
					if(dataOffset >= 0){
						// Runs the body's commands; results go to temp_Response_Buf from 0, and
						// the returned byte becomes the script status of the reply.
						response = processHtmlBody(VAR_EEP, dataOffset, (short)(conLen+dataOffset), temp_Response_Buf,(short)0);
						
						res = sendPost(agent, OPT_SEND_POST_RESPONSE, temp_Response_Buf, (byte)0, false, response);
						// Cleared so the next response is gathered from the start of VAR_EEP.
						dataOffset = 0;
		        		 receivedLength = 0;
						if (res == 0){
							
							hasHTTPRes=false;
							adminSessionStatus=SESSION_CONTINUED;
		                    return;
		                }
						else if (res == COMMUNICATION_BREAKDOWN) {
		                    adminSessionStatus=HTTP_LAST_MESSAGE;
		                    sendProCloseChannel(channel_id);
		                    initialization();
		                    return;
		                }
						else{
							adminSessionStatus=-1;
		                    return;
						}
					}else if (dataOffset == HTTP_WRONG_FORMAT) {
						
						// A malformed message falls through to STATE_CLOSE in this same call.
						state=STATE_CLOSE;
						
						adminSessionStatus=-1;
						
						VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x00;
						
						continue;
					}
					else if (dataOffset == HTTP_LAST_MESSAGE) {
						
						// A 204 last message moves to STATE_WAIT_LAST in this same call.
						state=STATE_WAIT_LAST;
					
						adminSessionStatus=DONE;
						
						VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x00;
						
						continue;
					}
					
	                
	                // Any other dataOffset aborts with status word 0x6F08.
	                ISOException.throwIt((short)0x6F08);
 
				}else if(offset == COMMUNICATION_BREAKDOWN) {
					adminSessionStatus=HTTP_LAST_MESSAGE;
					sendProCloseChannel(channel_id);
					VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x00;
					initialization();

					return;
				}else if(offset < 0){
                    // Other negative codes send alert 0x47 and end the session.
                    otaSd.sendAlert((byte)0x47,(byte) 2);
                    sendProCloseChannel(channel_id);
                    adminSessionStatus=-1;
                    initialization();
                    VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x00;
                    return ;
                }
				 
                // A non-negative total is not taken as a message; the session is marked idle
                // without closing the channel.
                adminSessionStatus=-1;
                return;
			}	

            // Ends TLS after the last message; only RAM sessions close the channel here, and the
            // stored CLOSE state is handled by the next call.
            case STATE_WAIT_LAST: {

                otaSd.closeTls(true, false);
                
    			isResumed=false;
    			hasHTTPRes=false;
    			    			
                if (isRAM) {
                	
                    sendProCloseChannel(channel_id);
                    adminSessionStatus=-1;
                    VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x00;
                }

                Util.setShort(VAR_RAM,VAR_OFFSET_STATE,STATE_CLOSE);
                    
                return;
            }
                
            // Tears everything down; RFM sessions then send the REFRESH prepared by process_rfm
            // before the state is reset.
            case STATE_CLOSE: {

                otaSd.closeTls(false, false);
                sendProCloseChannel(channel_id);

                if (!isRAM)
                    send_refresh();
                  
                adminSessionStatus=-1;
                VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x00;
                initialization();

                return;
            }

            // A stored state outside the four known ones aborts with status word 0x6F09.
            default:
            	adminSessionStatus=-1;
                VAR_RAM[VAR_OFFSET_CONTINUE_DOWNLOAD] = (byte)0x00;
            	ISOException.throwIt((short)0x6F09);
                    
            } // switch (state)
		}// for
        }// processDownloadEvent


    
    /**
     * Sends a REFRESH built from data that process_rfm copied to VAR_EEP: qualifier at 5888,
     * file-list length at 5889, the list from 5890. Qualifier 0xFF means nothing to refresh.
     */
    private void send_refresh() {
		
	    // refresh data copied from the OTA buffer by process_rfm
	    byte qualifier = VAR_EEP[5888];
	    // The length byte is read as a signed value.
	    short len = (short)VAR_EEP[5889];
	    
		if(qualifier == (byte)0xFF)
			return;	

	    ProactiveHandler proHdr = ProactiveHandlerSystem.getTheHandler();
	    proHdr.init((byte)0x01, qualifier, (byte)0x82); // REFRESH



	    if(len != 0)
	        proHdr.appendTLV((byte)0x12, VAR_EEP // file list
	                                    , (short)5890	
	                                    , len);
	   
	    // With qualifier 7, a TLV of tag 0x72 directly after the file list is appended as well.
	    if(qualifier == (byte)0x07){
	        
	    	short PLMNwact_Tag_Offset = (short) (5890 + len);
	        
	    	if(VAR_EEP[PLMNwact_Tag_Offset] == (byte)0x72)
	            proHdr.appendTLV((byte)0x72,VAR_EEP, (short)((PLMNwact_Tag_Offset)+2), (short)VAR_EEP[(short)(PLMNwact_Tag_Offset + 1)]);
	    }

	    // 0x20: terminal currently unable to process command
	    byte result = (byte)0x20;
	    VAR_RAM[VAR_OFFSET_REFRESH_COUNTER] = (byte)0x00;
	    // Resends while the high nibble of the result is 0x20, for at most MAX_RETRY_COUNTER
	    // sends; three 0x20 answers followed by 0x00 give four sends.
	    while((result == (byte)0x20) && (VAR_RAM[VAR_OFFSET_REFRESH_COUNTER] < MAX_RETRY_COUNTER)){
	        proHdr.send();
	        ProactiveResponseHandler resHdr = ProactiveResponseHandlerSystem.getTheHandler();
	        resHdr.findTLV((byte)0x03,(byte)0x01);
	        result = resHdr.getValueByte((short)0);
	        result &= (byte)0xf0;
	        VAR_RAM[VAR_OFFSET_REFRESH_COUNTER]++;
	    }
	}
    
   /**
    * Turns a chunked body into plain bytes in place: each chunk is a hex size of 1 to 4
    * characters, a line break, the data and another line break. Data moves down to htmlOffset3,
    * conLen adds each size, and decoding stops at endOfChunkedData. Returns the unchanged start
    * offset, or HTTP_WRONG_FORMAT on a bad size or missing line break.
    */
   private short reAssembleMSG(byte[]srcBuff,short htmlOffset1){
		
		short htmlOffset2=htmlOffset1;
        
		short htmlOffset3=htmlOffset1;
        short tempOff=0;
        short len;
        short tempConLen=0;
    	  while(htmlOffset1 < receivedLength){
    			
    			// findCrlf returns receivedLength when no line break is left, so a truncated size
    			// line fails the checks below.
    			tempOff = findCrlf(srcBuff,htmlOffset1,receivedLength);
    			
      			len = (short) (tempOff-htmlOffset1);
      			
      			 if(len ==0 || len > (short) 4) 
      	    		  return HTTP_WRONG_FORMAT;
      			 
      			 // Odd digit counts work: "1A3" becomes bytes 0x01 0xA3, read as the short 419,
      			 // while "1A" is one byte, 26.
      			 len=asciiToHex(srcBuff, htmlOffset1,volatilebytearray,(short) lgRfmAid.length,len);
      			 
      			 if(len > (short)1)
      				 tempConLen=Util.getShort(volatilebytearray,(short) lgRfmAid.length);
      			 
      			 else
      				 tempConLen=(short)(volatilebytearray[lgRfmAid.length] & 0xff);
      			 
    			  conLen+=tempConLen;
    			  
    			 htmlOffset1=tempOff;
    			 
    			  if(Util.getShort(srcBuff,htmlOffset1) != crlf) 
                      return HTTP_WRONG_FORMAT;
        			 
        		 htmlOffset1+=2;  
        		 
    			 // The copy happens before htmlOffset1 moves on, so each chunk lands right after
    			 // the previous one.
    			 Util.arrayCopyNonAtomic(srcBuff, htmlOffset1,srcBuff,htmlOffset3, tempConLen);
    			 
    			 htmlOffset1+=tempConLen;  
    		   
    			 htmlOffset3+=tempConLen;
   			 
    			 if(Util.getShort(srcBuff,htmlOffset1) != crlf) 
                  return HTTP_WRONG_FORMAT;
    			 
    			 htmlOffset1+=2;
    			  
			  if(Util.arrayCompare(srcBuff, htmlOffset1,endOfChunkedData,(short) 0,(short) endOfChunkedData.length) ==0)
				  break;
    		  
    	    }//while
    	  return htmlOffset2;
	}
	
	public short getAdminSessionStatus(){
		return adminSessionStatus;
	}
	//--SEND PRO OPEN CHANNEL for RAM
	public  byte sendProOpenChannelRAM(AdministrationAgent agent){
		byte channel_id = 0;
		short len = (short) 0;
		short bufLen = 0;
		byte  qulifier = 0x01;
		
		ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
        pro_hdr.init((byte)0x40, qulifier, (byte)0x82);
       
		// The parameter TLVs stay in volatilebytearray while each value is extracted to VAR_EEP at
		// 0 and appended at once, because the next extraction overwrites it.
		bufLen = agent.getSDAdminSessionParam((byte)0x84, volatilebytearray, (short)0);
		
		//getting "Address"
		if((len = agent.getValueByTag((byte)06, volatilebytearray, (short)0,bufLen,VAR_EEP,(short)0,false))!=-1)
			pro_hdr.appendTLV((byte)06, VAR_EEP, (short)0, len);
		
		//getting "Bearer description"
		if((len = agent.getValueByTag((byte)0x35, volatilebytearray, (short)0,bufLen,VAR_EEP,(short)0,false))==-1)
			return 0;
		pro_hdr.appendTLV((byte)0x35, VAR_EEP, (short)0, len);
		
		//getting "Buffer size"
		if((len = agent.getValueByTag((byte)0x39,volatilebytearray, (short)0,bufLen,VAR_EEP,(short)0,false))==-1)
			return 0;
		pro_hdr.appendTLV((byte)0x39, VAR_EEP, (short)0, len);
		
		//getting "Transport level"
		if((len = agent.getValueByTag((byte)0x3c, volatilebytearray, (short)0,bufLen,VAR_EEP,(short)0,false)) !=-1)
			pro_hdr.appendTLV((byte)0x3c, VAR_EEP, (short)0, len);
		
		//getting "Data destination address"
		if((len = agent.getValueByTag((byte)0x3e, volatilebytearray, (short)0,bufLen,VAR_EEP,(short)0,false)) ==-1)
			return 0;		
		pro_hdr.appendTLV((byte)0x3e, VAR_EEP, (short)0 , len);
		
		//getting "Text string"
		if((len = agent.getValueByTag((byte)0x0d, volatilebytearray, (short)0,bufLen,VAR_EEP,(short)0,false)) !=-1)
			pro_hdr.appendTLV((byte)0x0d, VAR_EEP, (short)0 , len);
		
		//getting "Text string" with the last flag set
		if((len = agent.getValueByTag((byte)0x0d, volatilebytearray, (short)0,bufLen,VAR_EEP,(short)0,true)) !=-1)
			pro_hdr.appendTLV((byte)0x0d, VAR_EEP, (short)0 , len);
		
		//send pro open channel
		byte result = pro_hdr.send();
		
		// These result values count as an opened channel; the id is the low three bits of the
		// first byte of response TLV 0x38.
		if(result==0||result==1||result==2||
				result==4||result==7||
				result==8) {
			
			ProactiveResponseHandler rsp_hdr = ProactiveResponseHandlerSystem.getTheHandler();
			
			rsp_hdr.findAndCopyValue((byte)0x38,VAR_EEP,(short)0);
			
	        byte chId = VAR_EEP[0];
	        
			channel_id = (byte)(VAR_EEP[0x00] & 0x07);
		}
		else {
			
			// Failure follows the retry parameters: retryMax 0 gives up; once currentRetryCnt
			// exceeds retryMax the SMS is sent and 0 returned; otherwise a timer is armed with
			// timerValueMS and -1 returned.
			if(retryMax==0)
				return 0;
			if(currentRetryCnt>retryMax){	
				 short retryParamLen = agent.getSDAdminSessionParam((byte)0x86, volatilebytearray, (short) 0);
	             
				 if(retryParamLen>7){
					 // The retry data after offset 7 is appended to smsTPDU as a length byte plus
					 // data, and byte 0 grows by both. With smsTPDU[0] at 20 and 12 parameter
					 // bytes, five bytes go to 22, byte 21 becomes 5 and byte 0 becomes 26.
					 Util.arrayCopyNonAtomic(volatilebytearray, (short) 7, smsTPDU, (short)(smsTPDU[0]+2), (short)(retryParamLen-7));
					 smsTPDU[(short)(smsTPDU[0]+1)]=(byte)(retryParamLen-7);
					 smsTPDU[0]++;
					 smsTPDU[0] +=(byte)(retryParamLen-7);
					 
					 pro_hdr.init((byte)0x13, (byte)0x00, (byte)0x83);
					 pro_hdr.appendTLV((byte)0x8b, smsTPDU, (short)1,(short)smsTPDU[0]);
					 pro_hdr.send();
				 }
				 
				
				return 0;
			
			} else if(currentRetryCnt<=retryMax){		
				pro_hdr.init((byte)0x27,(byte)0x00,(byte)0x82);
				pro_hdr.appendTLV((byte)0xA4,timerID);
				pro_hdr.appendTLV((byte)0xA5, (byte)0, timerValueMS);						
				pro_hdr.send();
				currentRetryCnt++;
				return -1;
			}
			return 0;
		}
			
		return channel_id;
	}
	
    //== send Pro Command : OPEN CHANNEL
	private  byte sendProOpenChannelRFM(){
		byte channel_id = 0;
		byte  qulifier = 0x01;
		short len_opt =get_ip_info(OPT_GET_CHANNEL_INFO); //get channel information from EF
		try{
			 ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
		
			//build proactive command from value of path(EF)
			pro_hdr.init((byte)0x40, qulifier, (byte)0x82);
			
			pro_hdr.appendArray(volatilebytearray,(short) 0, len_opt);
			//send pro open channel
			byte result = pro_hdr.send();
			
			if(result==0||result==1||result==2||
					result==4||result==7||
					result==8) {
				
				ProactiveResponseHandler rsp_hdr = ProactiveResponseHandlerSystem.getTheHandler();
				
				rsp_hdr.findAndCopyValue((byte)0x38,volatilebytearray,(short)0);
				
	
		        byte chId = volatilebytearray[0];
		        
				channel_id = (byte)(volatilebytearray[0x00] & 0x07);
			}
			else
				return 0;
		
		}catch(ToolkitException te) {
			return 0;
		}
		catch(Exception e){
			return 0;
		}
		return channel_id;
	}
	/**
	 * Closes the channel. When the close follows a communication breakdown of a session not yet
	 * resumed, it also applies the retry policy: retryMax 0 ends the session, a count past
	 * retryMax sends the SMS and ends it, otherwise a timer is armed. Returns false when the close
	 * or the parameter read fails.
	 */
	public boolean sendProCloseChannel(byte channel_id){  
		
		try {
			ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
	    	// The destination byte combines 0x20 with the channel id.
	    	pro_hdr.init((byte)0x41,(byte)0x00,(byte)(0x20 | channel_id));
	    	byte result = pro_hdr.send();
	    	// Results above 4 count as a failed close and skip the retry handling.
	    	if((short)(result & 0xff)>4)
	    		return false;//close channel request failed
	    		
	    	if(getAdminSessionStatus()==HTTP_LAST_MESSAGE && !isResumed)  {
	    		
	    		 short len = agent.getSDAdminSessionParam((byte)0x86, volatilebytearray, (short) 0); 
	    		 
	    		 if(len==-1)
	    			 return false;
	    		
	    		 // Retry parameters: retryMax is the short at 0, the timer value the short at 5,
	    		 // SMS data follows offset 7.
	    		 retryMax=Util.getShort(volatilebytearray, (short) 0);
	    		 
	    		 if(retryMax==0) {
	    		
	    			isResumed=false;
	    	 		 sendPostFirstFail = false;
	    	 		 hasHTTPRes=false;
	    	 		RemoteManagerApplet.connection=0;
	    	 		 adminSessionStatus=-1;
	    			 return false;
	    		 }
	    		 
	    		 // With retryMax 2, the breakdown arms a timer (count 1 to 2); if the reopen
	    		 // fails, sendProOpenChannelRAM arms another (2 to 3); the next failure finds 3
	    		 // above 2 and sends the SMS.
	    		 if(currentRetryCnt>retryMax) {	
	    			 currentRetryCnt++;
	    			 
	    			 if(len>7){
						 Util.arrayCopyNonAtomic(volatilebytearray, (short) 7, smsTPDU, (short)(smsTPDU[0]+2), (short)(len-7));
						 smsTPDU[(short)(smsTPDU[0]+1)]=(byte)(len-7);
						 smsTPDU[0]++;
						 smsTPDU[0] +=(byte)(len-7);
						
						 pro_hdr.init((byte)0x13, (byte)0x00, (byte)0x83);
						 pro_hdr.appendTLV((byte)0x8b, smsTPDU, (short)1,(short)smsTPDU[0]);
						 pro_hdr.send();
	    			 }
	    			
	    	 		 isResumed=false;
	    	 		 sendPostFirstFail = false;
	    	 		 hasHTTPRes=false;
	    	 		RemoteManagerApplet.connection=0;
	    	 		adminSessionStatus=-1;
	    	 		
	    			 return true;
	    		 	}
	    		 	else {
	    			timerValueMS= Util.getShort(volatilebytearray, (short)5);
		    	
		    		 currentRetryCnt++;
		    	
			        		pro_hdr.clear();
							// Each armed retry allocates a new timer; processTimeOut later reopens
							// the channel.
							timerID = registry.allocateTimer();
							pro_hdr.init((byte)0x27,(byte)0x00,(byte)0x82);
							pro_hdr.appendTLV((byte)0xA4,timerID);
							pro_hdr.appendTLV((byte)0xA5, (byte)0, timerValueMS);						
							result = pro_hdr.send();
							return true;
						
	    		 	}
	    	}
	    		
	    	
		}catch(Exception e) {
			 // Any failure clears the timer and all resume flags and ends the session.
			 timerID=0;
			 isResumed=false;
			 sendPostFirstFail = false;
			 hasHTTPRes=false;
			RemoteManagerApplet.connection=0;
			adminSessionStatus=-1;
			
			
			return false;
		}
		return true;
	}
	 /**
	  * Builds one HTTP request in VAR_EEP from offset 16 and sends it as a TLS record of type 23,
	  * application data: request line, Host, X-Admin-Protocol, X-Admin-From, then a resume header,
	  * result headers with body, or the empty first-POST headers. Returns 0 on success, -1 for a
	  * missing session parameter, -3 on communication breakdown, ERROR_TLS_EXCEPTION on other send
	  * failures.
	  */
	 public short sendPost(AdministrationAgent agent,byte opt,byte[]response ,byte resInitOffset,boolean isResume,byte responseStatus) {
		 
		short destOffset=(short)16;
		short srcOffset=0;
		// Results come from temp_Response_Buf, so no more than its 2048 bytes are sent.
		responseLength = (responseLength >2048)?2048:responseLength;
		destOffset=Util.arrayCopyNonAtomic(http_Post1_1,(short)0, VAR_EEP, destOffset, (short)http_Post1_1.length); 
		// make url and send url to tls layer.	
		
		if(opt!=OPT_SEND_POST_RESPONSE)	{
			// The path is nextUri when the server gave one; otherwise it is the initial URL,
			// parameter 0x8C, whose read returns the new end offset or 0xFFFF when missing.
			if(isResume&&receivedNextUri){
				
				destOffset = Util.arrayCopyNonAtomic(nextUri,(short)1,VAR_EEP,destOffset,nextUri[0]);
				
			}else {
				destOffset=agent.getSDAdminSessionParam((byte)0x8C,VAR_EEP,destOffset); // get inital url from ADMin Module Applet
				if(destOffset==(short)0xffff)
					return -1;
				
				// RFM paths end in a sequence digit: 0x30 OR'd with 1 on the first POST, and with
				// the incremented counter on each results POST without a next URI, so the second
				// POST ends in 0x32.
				if(!isRAM){ //RFM
					 VAR_RAM[VAR_OFFSET_SEQUENCE_NUMBER]=0x01;
					 VAR_EEP[destOffset++]=(byte)(0x30 |VAR_RAM[VAR_OFFSET_SEQUENCE_NUMBER]);
				}
			}
			
		}
		else{
			if(receivedNextUri)
				destOffset = Util.arrayCopyNonAtomic(nextUri,(short)1,VAR_EEP,destOffset,nextUri[0]);
			else {
				destOffset=agent.getSDAdminSessionParam((byte)0x8C, VAR_EEP,destOffset); // get inital url
				if(destOffset==(short)0xffff)
					return -1;
				
				if(!isRAM){ //RFM
					 VAR_RAM[VAR_OFFSET_SEQUENCE_NUMBER]++;
					 VAR_EEP[destOffset++]=(byte)(0x30 |VAR_RAM[VAR_OFFSET_SEQUENCE_NUMBER]);
				}
			}
		} 

		VAR_EEP[destOffset++]=space;
		
		
		destOffset=Util.arrayCopyNonAtomic(http_Post1_2,(short)0, VAR_EEP, destOffset, (short)http_Post1_2.length); 
		destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
		
		destOffset=Util.arrayCopyNonAtomic(http_Host,(short)0,VAR_EEP, destOffset,(short) http_Host.length);
		
		// get information ip address and port number.(file len 31)
		if(isRAM){
			
			destOffset=agent.getSDAdminSessionParam((byte)0x8A, VAR_EEP,destOffset); // get host name
			if(destOffset==(short)0xffff)
				return -1;
		
		}else {
			// RFM host text comes from the host-address file, with its length byte at 0 and the
			// text from 1.
			short len_hostip =get_ip_info(OPT_GET_HOSTIP); // get host ip ascii code.
			
			destOffset=Util.arrayCopy(volatilebytearray, (short)1,VAR_EEP,destOffset,len_hostip);	
        }
		
		destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
		
		destOffset=Util.arrayCopyNonAtomic(http_XAdminPortocol,(short)0, VAR_EEP, destOffset, (short)http_XAdminPortocol.length);
		VAR_EEP[destOffset++]=space;
		destOffset=Util.arrayCopyNonAtomic(http_globalPlatform,(short)0, VAR_EEP, destOffset, (short)http_globalPlatform.length);
		destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
		
		destOffset=Util.arrayCopyNonAtomic(http_XAdminFrom,(short)0, VAR_EEP, destOffset,(short) http_XAdminFrom.length);
		
		// RFM X-Admin-From: 20 ICCID characters, '+', the IMSI as one digit from the high nibble
		// of its first byte then 14 nibble-swapped characters, '+', and four type characters.
		if(!isRAM) {//RFM
	        
			BIP_uiccfile.select(FID_MF);
	        BIP_uiccfile.select(FID_EF_ICCID);
	        
	        BIP_uiccfile.readBinary((short)0, volatilebytearray, (short)0,(short) 10);

	        destOffset =nibbles_to_string_swap(volatilebytearray, (short)0, VAR_EEP, destOffset, (short)20);

	        VAR_EEP[destOffset++] = (byte)'+';
	        
	     // select 7FFF 6F07 for IMSI
	        BIP_ADF.select(FID_ADF);
	        BIP_ADF.select(FID_EF_IMSI);

	        BIP_ADF.readBinary((short)1,volatilebytearray,(short)0,(short) 8);
	        
	     // first IMSI digit
	        destOffset = nibbles_to_string(volatilebytearray, (short)0, VAR_EEP, destOffset, (short)1);
	        
	     // IMSI value 
	        destOffset = nibbles_to_string_swap(volatilebytearray, (short)1, VAR_EEP, destOffset, (short)14);
	        
	       // RFM type
	        VAR_EEP[destOffset++] = (byte)'+';
	        // With BIP option 0 the type characters are followed by the 12 bytes of the version
	        // file, each written as two characters of nibble OR 0x30, so 0x12 gives 0x31 0x32.
	        if(VAR_RAM[VAR_OFFSET_BIP_OPTION]==0) {
	        	
	        	VAR_EEP[destOffset++] = 0x30;
	        	VAR_EEP[destOffset++] = 0x31;
	        	VAR_EEP[destOffset++] = 0x30;
	        	VAR_EEP[destOffset++] = 0x43;
	        	
	            BIP_uiccfile.select(FID_MF);
	            BIP_uiccfile.select(FID_EF_VER);
	            
	            BIP_uiccfile.readBinary((short)0, volatilebytearray, (short)0,(short) 12);

	            for (short i = 0; i < 12; i++) {
	            	VAR_EEP[destOffset++] = (byte)(0x30 | ((volatilebytearray[i] >> 4) & 0x0f));
	            	VAR_EEP[destOffset++] = (byte)(0x30 | ((volatilebytearray[i]) & 0x0f));
	            }
	            
	        }
	        else {
	        	 VAR_EEP[destOffset++] = (byte)0x30;
	        	 VAR_EEP[destOffset++] = (byte)(0x30 | VAR_RAM[VAR_OFFSET_BIP_OPTION]);
	        	 VAR_EEP[destOffset++] = (byte)0x30;
	        	 VAR_EEP[destOffset++] = (byte)0x30;
	        }
		}else {//RAM
			destOffset=agent.getSDAdminSessionParam((byte)0x8B, VAR_EEP,destOffset);
	 
			
		}
        // Catches a missing 0x8B parameter in RAM sessions.
        if(destOffset==(short)0xffff)
			return -1;
		
		destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
		
		// A resumed session without pending results sends the resume request. If the first POST
		// had failed, the headers are first closed with a blank line and sent alone; then the
		// resume header, another line break and one more byte are appended and everything from
		// offset 16 is sent as one record.
		if(isResume&&!hasHTTPRes) {
			//send tls record first
			if(sendPostFirstFail){
				sendPostFirstFail = false;
				 destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
				 otaSd.sendRecord((byte)(23),(byte)(0xFF),VAR_EEP,(short)16,(short)(destOffset-16));
			}
			
			//token --> send another record
			destOffset=Util.arrayCopyNonAtomic(http_XAdminResume,(short)0, VAR_EEP, destOffset, (short)http_XAdminResume.length);
			destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
			
			
			VAR_EEP[destOffset++]=0x30;
			
			
			otaSd.sendRecord((byte)(23),(byte)(0xFF),VAR_EEP,(short)16,(short)(destOffset-16));
			
			return srcOffset;
			
		}
		else if(opt==OPT_SEND_POST_RESPONSE|| isResume) {
			 
			 	destOffset=Util.arrayCopyNonAtomic(http_ContentType,(short)0, VAR_EEP, destOffset, (short)http_ContentType.length);
		        VAR_EEP[destOffset++]=space;
		        
		       	if(isRAM) { 
			        destOffset=Util.arrayCopyNonAtomic(http_ramContentType_req,(short)0,VAR_EEP,destOffset,(short)http_ramContentType_req.length);
			      
			        }
			    else {
			    	destOffset=Util.arrayCopyNonAtomic(http_rfmContentType_req,(short)0, VAR_EEP, destOffset, (short)http_rfmContentType_req.length);
			    }
				     
		      
			    // Content-Length is written only for status OK without chunking; chunked replies
			    // declare Transfer-Encoding instead.
			    if(!isChunked){
			        
			        if(responseStatus==0x00){
					        destOffset=Util.arrayCopyNonAtomic(http_ContentLength,(short)0, VAR_EEP, destOffset, (short)http_ContentLength.length);
					        
					        VAR_EEP[destOffset++]=space;

					       
					        destOffset=shortToChar(responseLength,VAR_EEP,destOffset);
					        destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
			        }
			    }
			    else{
			        destOffset=Util.arrayCopyNonAtomic(http_TransferEncoding,(short)0, VAR_EEP, destOffset, (short)http_TransferEncoding.length);
			        VAR_EEP[destOffset++]=(byte)space;
			        destOffset=Util.arrayCopyNonAtomic(http_chunked,(short)0, VAR_EEP, destOffset, (short)http_chunked.length);
			        destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
			    }
			        
			    destOffset=Util.arrayCopyNonAtomic(http_XAdminScriptStatus,(short)0, VAR_EEP, destOffset, (short)http_XAdminScriptStatus.length);
			    
			   
			    switch(responseStatus){
			        case RESPONSE_OK:
			            destOffset=Util.arrayCopyNonAtomic(response_ok,(short)0, VAR_EEP, destOffset, (short)response_ok.length);
			            break;
			        case RESPONSE_UNKNOWN_APP:
			            destOffset=Util.arrayCopyNonAtomic(unknown_app,(short)0, VAR_EEP, destOffset, (short)unknown_app.length);
			            responseLength = 0;
			            break;
			           
			        case RESPONSE_NOT_A_SD:
			            destOffset=Util.arrayCopyNonAtomic(not_a_sd,(short)0, VAR_EEP, destOffset, (short)not_a_sd.length);
			            responseLength = 0;
			            break;
			            
			        case RESPONSE_SECURITY_ERR:
			            destOffset=Util.arrayCopyNonAtomic(security_err,(short)0, VAR_EEP, destOffset, (short)security_err.length);
			            responseLength = 0;
			            break;
			    }
			    
			    destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
			    destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
			    short tempLen = 0;
			    boolean isPrvByteZero = false;
			    // Only an OK reply carries results; any other status sends a one-byte body, with
			    // responseLength set to 0.
			    if(  (responseStatus == RESPONSE_OK ) ) { 
				    if(isChunked)  {
				    	if(responseLength != 0)	{
					    		// Writes the size in hex without leading zeros: for 419 (0x01A3)
					    		// the top step sees 0 and is skipped, then the digits for 1, A and
					    		// 3 come from mapTable. Zeros are tested on the whole shifted
					    		// value, not the nibble, so inner zeros are kept.
					    		for(byte i = 4; i>0;i--) {

					    			tempLen = (short)(responseLength >> (short)((i-1)*4));
					    			if( (i == 4) && (tempLen==0)){
					    				isPrvByteZero = true;
					    			}else if( (tempLen == 0) && (isPrvByteZero == true)){
					    				
					    			}else{
					    				isPrvByteZero = false;
					    				VAR_EEP[destOffset++] = mapTable[(byte)(tempLen & 0xf)];
					    			}
					    		}
				    	}else{
				    		VAR_EEP[destOffset++] = mapTable[0x00];
				    	}
					    	destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
				    }
				    
				    Util.arrayCopyNonAtomic(response,(short) resInitOffset, VAR_EEP,destOffset, responseLength);
				    destOffset += responseLength;
				    
				    if(isChunked){
				    	destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
				    	VAR_EEP[destOffset++] = 0x30;
				    }
				    
				    // Marks results as sent; processDownloadEvent clears it once the send
				    // succeeds, so it stays set only after a failed send.
				    if(!isResume){
				        hasHTTPRes=true;
				    }
			    }else{
			    	VAR_EEP[destOffset++] = 0x30;
			    }
		 }
		else {//first sending, no response
				if(!isRAM) {
					destOffset=Util.arrayCopyNonAtomic(http_ContentType,(short)0, VAR_EEP, destOffset, (short)http_ContentType.length);
					VAR_EEP[destOffset++]=space;
					destOffset=Util.arrayCopyNonAtomic(http_rfmContentType_req,(short)0, VAR_EEP, destOffset, (short)http_rfmContentType_req.length);
					destOffset=Util.arrayCopyNonAtomic(http_ContentLength,(short)0, VAR_EEP, destOffset, (short)http_ContentLength.length);
					VAR_EEP[destOffset++]=space;
					VAR_EEP[destOffset++]=0x30;
					destOffset=Util.setShort(VAR_EEP, destOffset, crlf);
				}
		        destOffset=Util.setShort(VAR_EEP, destOffset, crlf);	    
		}	
		try{
			 otaSd.sendRecord((byte)(23),(byte)(0xFF),VAR_EEP,(short)16,(short)(destOffset-16));
		}catch(BipException be) {
			
			// Reason 58 is a communication breakdown (-3), which processDownloadEvent turns into
			// the retry path.
			if(be.getReason()==(short)58)
				return -3;
			return ERROR_TLS_EXCEPTION;
		}
		
		return srcOffset;        
	}
	 
	 /**
	  * Writes cnt hex characters, high nibble first, two per source byte; an odd cnt uses only the
	  * high nibble of the last byte. Returns dest_offset + cnt.
	  */
	 private short nibbles_to_string(
			 byte[] src,
			 short src_offset,
			 byte[] dest,
			 short dest_offset,
			 short cnt) {
		 short offset = src_offset;
		 short i = 0;
		 /*
		  * for HexString transfrom 
		  */
		 while (i < cnt) {
			 dest[(short) (dest_offset + i++)] = this.hex_to_char((byte) ((src[offset]&0xf0) >> 4));
			 if (i >= cnt) {
				 break;
			 }
			 dest[(short) (dest_offset + i++)] = this.hex_to_char((byte) (src[offset]&0x0f));
			 offset++;
		 }
		 return (short) (dest_offset + cnt);
	 } // nibbles_to_string
	 
	 /**
	  * Like nibbles_to_string but low nibble first, the order the ICCID and IMSI bytes need: 0x98
	  * gives "89".
	  */
	 private short nibbles_to_string_swap(
			 byte[] src,
			 short src_offset,
			 byte[] dest,
			 short dest_offset,
			 short cnt) {
		 short offset = src_offset;
		 short i = 0;

		 while (i < cnt) {
			 dest[(short) (dest_offset + i++)] = this.hex_to_char((byte) (src[offset]&0x0f));
			 if (i >= cnt) {
				 break;
			 }
			dest[(short) (dest_offset + i++)] = this.hex_to_char((byte) ((src[offset]&0xf0) >> 4));
			 offset++;
		 }
		 return (short) (dest_offset + cnt);
	 } // nibbles_swap_to_string
	 
	 /**
	  * Values 0 to 15 become a digit or an uppercase letter; anything else is returned as its low
	  * byte.
	  */
	 private byte hex_to_char(short value) {
		 short s_val = (short) (value&0xff);
		 if (s_val >= 0 && s_val <= 9) {
			 return (byte) (48 + (byte) value); /* 0 ~ 9 */
		 } else if (s_val >= 10 && s_val <= 15) {
			 return (byte) (65 + (byte) value - 10); /* A ~ F */
		 } 
		 return (byte)(value&0xff);
	 } // hex_to_char
	 
	/**
	 * Reads TLS records into VAR_EEP until no more data is available.
	 * Returns the total received length or a negative error code.
	 */
	public short receiveFragment()  {
	        
	    short len = 0;
	    boolean moreData=true;
	    // Cleared on each read; removeHeader sets it again when it parses headers.
	    isChunked=false;
	        
	    // The loop leaves only through an exception; reason 1 marks the end of this event's
	    // records.
	    while(moreData) {
	        try {
	            // Records are appended at receivedLength, which carries over from earlier events
	            // of the same message.
	            len = otaSd.recvRecord((byte)(0x17), (byte)(0xff), VAR_EEP,receivedLength);
	            receivedLength+=len;
	        }
	        catch(BipException be) {

	        	moreData=false;
	            switch(be.getReason()) {
	             
	                    case 1:
	                        return ERROR_NO_MORE_DATA; 
	                               
	                    case 58:
	                           return COMMUNICATION_BREAKDOWN;//HTTP last message
	                        
	                    default:
	                            return ERROR_EXCEPTION; 
	            }
	        }
	        catch(TLSException te){
	            moreData=false;
	            // TLS failures and other exceptions also close the TLS session before returning.
	            otaSd.closeTls(false, true);
	            return ERROR_TLS_EXCEPTION;
	        }
	        catch(Exception e) {
	        	
	            //fail to recv record
	        	moreData=false;
	            otaSd.closeTls(false, true);
	            return ERROR_EXCEPTION;
	            
	        }
	    }

	    return receivedLength; 
	}
	
	/**
	 * Parses response headers up to httpBuffSize and returns the body offset after the blank line,
	 * or HTTP_LAST_MESSAGE once a 204 status and X-Admin-Protocol have both been seen. Each pass
	 * tries every known header at the current offset in a fixed order, then skips an unknown line.
	 * Any mismatch or exception leaves as BipException reason 64.
	 */
	private short removeHeader(byte[]buff,short httpBuffSize){
		
		// Per-message results are reset first so nothing from the previous message carries over.
		isTargetSD=true;
		targetedAppId=(byte)0xff;
		isChunked=false;
		conLen=(short) 0;
		
		short offset=0;
		boolean httpStatus=false,httpXadmin=false,noContent = false, found = false;
		
		
		try { 
			
			targetedAppId=(byte)0xff;
			
			while(offset < httpBuffSize) { 
				found = false;
				//http status
				if(Util.arrayCompare(buff, offset, http_Post1_2,(short) 0, (short) http_Post1_2.length) ==0) {
				
					offset+=(short) http_Post1_2.length;
					if(buff[offset]==(byte)' ')
						offset++;
					if(Util.arrayCompare(buff, offset,status_code_200,(short) 0, (short) status_code_200.length) ==0){
						offset+=(short) status_code_200.length;
					
						if(buff[offset]==(byte)' ')
							offset++;
						
						if(Util.arrayCompare(buff, offset, ok,(short) 0, (short) ok.length) ==0)
							offset+=(short) ok.length;
						else
							BipException.throwIt((short)64);
						 if(buff[offset]==(byte)' ')
							 offset++;
							 
						
					}else if(Util.arrayCompare(buff, offset,status_code_204,(short) 0, (short) status_code_204.length) ==0){
						noContent = true;
						offset+=(short) status_code_204.length;
						
						if(buff[offset]==(byte)' ')
							offset++;
						
						if(Util.arrayCompare(buff, offset, no_content,(short) 0, (short) no_content.length) ==0) 
							offset+=(short) no_content.length;
						else
							BipException.throwIt((short)64);
						 if(buff[offset]==(byte)' ')
							 offset++;
						 
					}else {
						BipException.throwIt((short)64);
					}
					
					if(Util.getShort(buff,offset)== crlf) 
						offset+=2;
					else 
						BipException.throwIt((short)64);
					
					httpStatus = true;
					found = true;
				}	
				
				if((Util.arrayCompare(buff, offset, http_XAdminPortocol,(short) 0, (short) http_XAdminPortocol.length) ==0)) {
					
					offset+=(short) http_XAdminPortocol.length;
					
					if(buff[offset]==(byte)' ')
						offset++;
					
					if(Util.arrayCompare(buff, offset,http_globalPlatform,(short) 0, (short) http_globalPlatform.length) ==0) 
						offset+= (short) http_globalPlatform.length;
					else 
						BipException.throwIt((short)64);
						
					if(buff[offset]==(byte)' ')
						offset++;
					
					if(Util.getShort(buff,offset)== crlf) 
						offset+=2;
					else 
						BipException.throwIt((short)64);
					
					httpXadmin = true;
					
					found = true;
				}	
				
				// Checked after each pass, so a 204 last message returns before its remaining
				// headers are read.
				if(httpStatus && httpXadmin && noContent){
					return (short)HTTP_LAST_MESSAGE;//HTTP last Message
				}
								
				//next uri
				if(Util.arrayCompare(buff, offset, http_nexturi,(short) 0, (short) http_nexturi.length) ==0){
					offset+=(short) http_nexturi.length;
					if((buff[offset]==(byte)' '))
						offset++;
					short tempoff = findCrlf(buff,offset,httpBuffSize);
					short uriLen = (short)(tempoff-offset);
					// The URI must fit nextUri after its length byte, 47 bytes at most.
					if(uriLen < 0 || uriLen > (short)(nextUri.length-1))
						BipException.throwIt((short)64);
					nextUri[0] = (byte)uriLen;
					Util.arrayCopyNonAtomic(buff,offset,nextUri,(short)1,uriLen);
					
					receivedNextUri = true;
					offset=tempoff;
					
					if(buff[offset]==(byte)' ')
						offset++;
					
					if(Util.getShort(buff,offset)== crlf) 
						offset+=2;
					else 
						BipException.throwIt((short)64);
					
					found = true;
				}
				
				if( (Util.arrayCompare(buff, offset, http_ContentType,(short) 0, (short) http_ContentType.length) ==0) ) {
					offset+=(short) http_ContentType.length;
					
					if(buff[offset]==(byte)' ')
						offset++;
					
					if(Util.arrayCompare(buff, offset,http_ramContentType_res,(short) 0, (short) http_ramContentType_res.length) ==0) {
						offset+=(short) http_ramContentType_res.length;
						if(!isRAM) {
								BipException.throwIt((short)64);
						}
					}
					else if(Util.arrayCompare(buff, offset,http_rfmContentType_res,(short) 0, (short) http_rfmContentType_res.length) ==0) {
						offset+=(short) http_rfmContentType_res.length;
						if(isRAM)
								BipException.throwIt((short)64);
					}
					else 
						BipException.throwIt((short)64);
					
					
					if(buff[offset]==(byte)' ')
						offset++;
					
					if(Util.getShort(buff,offset)== crlf) 
						offset+=2;
					else 
						BipException.throwIt((short)64);
					
					found = true;
				}
							
				// The AID text after "//aid/" is 10 hex characters decoded to 5 bytes at
				// volatilebytearray 0, then '/', then up to 22 hex characters decoded from offset
				// 5; six more characters give a 5 + 3 = 8 byte AID for AppletMgr to look up.
				if(Util.arrayCompare(buff, offset, http_XAdminTargetedApp,(short) 0, (short) http_XAdminTargetedApp.length) ==0) {
					offset+=(short) http_XAdminTargetedApp.length;
					isTargetSD=false; 
					
					if(buff[offset]==(byte)' ')
						offset++;
				
					if(Util.arrayCompare(buff, offset, http_aid,(short) 0, (short) http_aid.length) ==0) 
						offset+=(short) http_aid.length;
					else
						BipException.throwIt((short)64);
				
					asciiToHex(buff, offset,volatilebytearray,(short) 0,(short) 10);

			
					offset+=10;
			
					if(buff[offset]==slash)
						offset++;
					else 
						BipException.throwIt((short)64);
			
					short tempoff = findCrlf(buff,offset,httpBuffSize);

		
					short len =(short) (tempoff - offset);
					
					if(len>22)
						BipException.throwIt((short)64);
					
					len=asciiToHex(buff, offset,volatilebytearray, (short)5,len);
			
					targetedAppId = AppletMgr.findApplet(volatilebytearray, (short) 0, (byte)(len+5));
			
					offset=tempoff;
			
					if(buff[offset]==space)
						offset++;
						 
					if(Util.getShort(buff,offset)== crlf) 
							offset+=2;
					else
						BipException.throwIt((short)64);
					found = true;
				}
				
				if(Util.arrayCompare(buff, offset, http_TransferEncoding,(short) 0, (short) http_TransferEncoding.length) ==0) {
					offset+=(short) http_TransferEncoding.length;
					
					if(buff[offset]==space)
						offset++;
					
					// Only the chunked value sets isChunked; any other value leaves the offset on
					// it and the line is skipped on a later pass.
					if((Util.arrayCompare(buff, offset,http_chunked,(short) 0, (short) http_chunked.length) ==0)) {
						offset+=(short) http_chunked.length;
					
						if(buff[offset]==space)
							offset++;
						
						if(Util.getShort(buff,offset)==crlf) 
							offset+=2;
						else
							BipException.throwIt((short)64);
						
						isChunked=true;
					}
					
					found = true;
				}
				else if(Util.arrayCompare(buff, offset, http_ContentLength,(short) 0, (short) http_ContentLength.length) ==0) {
						offset+=(short) http_ContentLength.length;
						
						if(buff[offset]==(byte)' ')
							offset++;
						
						short tempoff = findCrlf(buff,offset,httpBuffSize);
						isChunked=false;
						short len =(short) (tempoff - offset);
						
						// Up to four decimal digits: "1234" gives 1234, while an empty value or
						// five digits fails.
						if(len ==0 || len > (short) 4) 
	             		  BipException.throwIt((short)64); 
			
						conLen=asciiToShort(buff, offset,volatilebytearray,(short) 0, len);
		
						offset=tempoff;

						if(buff[offset]==(byte)' ')
							offset++;
						
						if(Util.getShort(buff,offset)== crlf) 
							offset+=2;
						else 
							BipException.throwIt((short)64);
						
						found = true;
				}	
					
				// The blank line ending the headers; the offset past it is the body start.
				if(Util.getShort(buff,offset)== crlf){
					offset+=2;
					return offset;
				}
	
				// An unrecognized line is skipped up to and past its line break.
				if(!found){
					offset = findCrlf(buff,offset,httpBuffSize);
					offset+=2;
				}
			}
			// Reaching httpBuffSize without the blank line means the headers are incomplete or
			// malformed.
			return HTTP_WRONG_FORMAT;
		} catch(Exception e) {
			BipException.throwIt((short)64);
		}
		
		return HTTP_WRONG_FORMAT;
	}
	
	/**
	 * Decodes len hex characters into bytes at dest, pairing from the end so an odd count starts
	 * with a lone low nibble: "1A3" gives 0x01 0xA3. Both letter cases are accepted. Returns the
	 * bytes written, or 0 at the first invalid character, after any earlier bytes were already
	 * written.
	 */
	private short asciiToHex(byte[] srcBuff,short srcOff,byte[] dest,short destOff,short len){
		byte value=0;
		byte result=0;
		short convertedLen=0;
		
			for(short i=len;i>0;i--){
		
				if(0x30<=srcBuff[srcOff] && srcBuff[srcOff] <= 0x39)
					value=(byte)(srcBuff[srcOff] & 0x0f);
				
				else if((0x41<=srcBuff[srcOff] && srcBuff[srcOff] <=0x46) || (0x61<=srcBuff[srcOff] && srcBuff[srcOff] <=0x66))
					value=(byte)((srcBuff[srcOff] & 0x0f)+9);	
				else
					return 0;
			
					if(i%2 == 0){
						if(value!=0)
							result=(byte)(value<<4);
						
						srcOff++;
					}
					else{
						dest[destOff++]=(byte)(result+value);
						srcOff++;
						convertedLen++;
						result=0;
					}
				}
			return (short)convertedLen;
		
	}
	/**
	 * Reads up to four decimal digits, weighting each by how many digits remain: "205" gives 200 +
	 * 0 + 5. A non-digit or more than four digits returns 0; dest is not written.
	 */
	private short asciiToShort(byte[] srcBuff,short srcOff,byte[] dest,short destOff,short len){
		short value=0;
		for(short i=len;i>0;i--){
		
			if(0x30 <=srcBuff[srcOff] && srcBuff[srcOff]<=0x39)
			
				switch(i){
					case 1:
						value+=(short)((srcBuff[srcOff++]) & (0x0f));
						break;
					case 2:
						value+=(short)(( srcBuff[srcOff++]&0x0f) * (10));
						break;
					case 3:
						value+=(short)( (srcBuff[srcOff++]&0x0f) * (100));
						break;
					case 4:
						value+=(short)( (srcBuff[srcOff++]&0x0f) * (1000));
						break;
					default:
						return 0;
					}
			else
				return 0;
			}
			return (short)value;
	}
		 
  /**
   * Runs the commands of a message body and encodes their results in response, setting
   * responseLength. Returns 0 on success, 1 when the targeted applet is unknown, 2 when it is not
   * a security domain and -1 on any error; -1 matches no script-status case in sendPost.
   */
  private byte processHtmlBody(byte[]exCommSrc,short offset,short totalLen,byte[]response,short resInitOffset) {
	    
		short subLen;
		short length = 0;
	    SecurityDomainByOTA sdByOta=null;
	    byte sdIndex=0;
	    boolean isFirstComm = true;
	    AID aid=null;
	    short cmd_count = 0;
	    
		try {
			// RAM: the target is the OTA security domain unless a targeted application was named;
			// it must hold the MSL_CHECK_BIT privilege and expose a SecurityDomainByOTA interface.
			if(isRAM) {
				if((!isTargetSD)&&(targetedAppId ==(byte)0xff))
					return 1;
				else {
					if(otasdIndex==(short)0xffff) 
						sdByOta=null;
					 else {
					    	if(isTargetSD) {
					    		aid=otaSdAid;
					    		sdIndex=otasdIndex;
					    	}
					    	else {
					    		aid=AppletMgr.getAID(targetedAppId);
					    		sdIndex=targetedAppId;
					    	}
					    	
					    	AppletMgr.getPrivilege(sdIndex,AppletMgr.privilege);
							
							if((AppletMgr.privilege[0]&(byte)(~0x7f))!=MSL_CHECK_BIT) 
								return 2;
					    }
					
					sdByOta= (SecurityDomainByOTA)JCSystem.getAppletShareableInterfaceObject(aid,(byte)0xFF);
					    
					if(sdByOta ==null)
						return -1;
				//2. process request security action
					while(offset < totalLen) {
						  // 0xAE: command script with indefinite length
						  if(exCommSrc[offset] == (byte)0xAE) {
						    	offset++;
						        if(exCommSrc[offset++] != INDEFINITE_CODING_INDICATOR)
						            return -1;
						        if(exCommSrc[offset] != 0x22)
						        	return -1;
						        offset++;
						        commandFormat = (byte)0xAE;
						         if(cmd_count != 0)    {
						            resInitOffset = Util.setShort(response,resInitOffset,END_OF_CONTENT_INDICATOR);
						            responseLength += 2;
						        }
						        cmd_count = 0;
						    }
						    else if(exCommSrc[offset] == TAG_COMMAND_SCRIPT) {
						        offset++;
						        offset++;
						        if(exCommSrc[offset] != 0x22)
						        	return -1;
						        offset++;
						        commandFormat = TAG_COMMAND_SCRIPT;
						        cmd_count = 0;
						    }
					    else if(exCommSrc[offset] == 0x22) {
					    	offset++;
					    } 
					    else {
					        // Anything else is a compact command, a raw APDU.
					        commandFormat = 0;
					    }	   
					    if(commandFormat == 0) {
					        	// A compact APDU is five header bytes plus the data length in its
					        	// fifth byte; a fifth byte of 0x0A gives 15.
					        	subLen = (short) (((short)(0xff & exCommSrc[(short)(offset + 4)])) + 5);
					    }
					    else{
					        // Expanded commands carry a BER length: one byte, or 0x81 plus one
					        // byte, or 0x82 plus two.
					        subLen = (short)(0xff & exCommSrc[offset++]);
					        if(subLen  == (short) 0x81) {
					        	subLen = (short)(0xff & exCommSrc[offset++]);
					        }
					        else if(subLen == (short) 0x82) {
					        	subLen = Util.getShort(exCommSrc, offset);
					        	offset = (short) (offset + 2);
					        }
					    }
				
				        // Each command is copied to volatilebytearray, and its result is written
				        // back over it there before being appended to response.
				        Util.arrayCopyNonAtomic(VAR_EEP, offset, volatilebytearray, (short) 0,subLen);  
				        
					        if(commandFormat == 0){
					        	length=sdByOta.processRAMbySIO(sdIndex, volatilebytearray,(short) 0, subLen, volatilebytearray,(short) 0, (byte)2,isTargetSD,isFirstComm,false);
					        	resInitOffset = setResponse_Compact(response, resInitOffset, volatilebytearray, (short) 0, ++cmd_count, length);
							}
					        else{
					        	length=sdByOta.processRAMbySIO(sdIndex, volatilebytearray,(short) 0, subLen, volatilebytearray,(short) 0, (byte)2,isTargetSD,isFirstComm,true);
					        	resInitOffset = setExpandedResponse(response,resInitOffset, volatilebytearray,(short) 0, length,++cmd_count);
					        }
					        
							// Results are written from offset 0, so the end offset is also the
							// result length.
							responseLength = resInitOffset;
					    
						offset += subLen;
						isFirstComm=false;
						// Two zero bytes after a command in an 0xAE script close it and are
						// skipped.
						if((commandFormat == (byte)0xAE) && (exCommSrc[offset] == S_ZERO) && (exCommSrc[(short) (offset + 1)] == S_ZERO)) {    
					         offset = (short) (offset + 2); 
					    }
					}//while
					if(commandFormat == (byte)0xAE){
						resInitOffset = Util.setShort(response,resInitOffset, END_OF_CONTENT_INDICATOR);
						responseLength += 2;
					}
					return 0;
				}
			
			} else{
			    
				// RFM: the body is handled only when the targeted application decoded by
				// removeHeader equals lgRfmAid.
				if(Util.arrayCompare(volatilebytearray, (short) 0,lgRfmAid,(short) 0, (short) lgRfmAid.length) !=0)
					return 1;
						
			    length=process_rfm(VAR_EEP,offset,(short) (conLen+offset),volatilebytearray,(short) 0);
		
				if(length!=0) {
					
					Util.arrayCopyNonAtomic(volatilebytearray,(short)(short)0, response, resInitOffset,length);
					responseLength = (short)length;
					return 0;
				}
				else
						return 1;
			}
		}catch(Exception e) {
				return -1;
		}
		
	}
	
	/**
	 * Runs an RFM command script: the C-APDU TLVs inside the 0xAA script are packed to the start
	 * of tlv_cmds, run by UICCNativeMethods, and the output is encoded in destbuff as a response
	 * script with a count TLV and one R-APDU TLV; refresh data goes to VAR_EEP at 5888. Returns
	 * the encoded length, 0 on malformed input or no output, -1 when an APDU's data length exceeds
	 * its TLV.
	 */
	private short process_rfm(
			byte[]tlv_cmds,
			short srcoffset,
			short len,
			byte[]destbuff,
			short destoffset
			) {
		
		short len_tot  = get_len_v((byte)(TAG_COMMAND_SCRIPT), tlv_cmds, srcoffset);
		
		// get_len_v left the header size of the script TLV in volatilebytearray[0]: 2, 3 or 4.
		short len_taglen = volatilebytearray[0];
		
		if((len_tot == 0)||(len < len_tot+len_taglen)) 
			return 0;
		
		short i = (short) (srcoffset + len_taglen);
		short off_t,off_dest=S_ZERO;
	
		while(i < len) {
			
			if((off_t = get_len_v((byte)(TAG_C_APDU), tlv_cmds, i))==0)
				return 0;
			
			len_taglen = volatilebytearray[0];
			
			i += len_taglen;
			
			if(off_t > 5 && (short)(0xff & tlv_cmds[(short)(i+4)]) > (short)(0xff & (off_t-5))) 
				return -1;
			
			// A five-byte command is copied whole; a longer one is copied as header plus its data
			// length, so a 13-byte value with data length 7 gives 12 bytes and drops the last
			// byte.
			if(off_t == 5) {
				// Packing overwrites the already-parsed headers at the start of the buffer; the
				// destination never passes the source.
				Util.arrayCopy(tlv_cmds, i, tlv_cmds, off_dest,(short)off_t);
				off_dest += off_t;
			} else{
				
				short p3 = (short) (5 + (short)(0xff & tlv_cmds[(short)(i + 4)]));
				
				Util.arrayCopy(tlv_cmds, i, tlv_cmds, off_dest,(short) p3);
				
				off_dest += p3;
			}
			
			i += off_t;
		}
		
	    if((len_tot = UICCNativeMethods.process_ota_command(tlv_cmds,(byte) 2, (short)(0), off_dest)) == 0) 
	    	return 0;

		// The byte at 0 is the command count; the rest of the output starts at 1.
		len_tot -= 1;
		
		len = UICCNativeMethods.process_ota_command(tlv_cmds,(byte) 3,(short) 0, (short) 0);

		// Written only to learn its size, which equals the R-APDU header size for the same length.
		// With len_tot 20: 2 + 20 + 3 gives a script content length of 25 and a 27-byte result.
		i = set_tl((byte) (TAG_RSPONSE_SCRIPT), len_tot, destbuff, (short)(destoffset + 0));

		i += len_tot;

		i += 3;

		short len_tls = set_tl((byte) (TAG_R_APDU), i, destbuff, (short)(destoffset + 0));

		len_tls = (short) (len_tls + i);

		// Results over 6 KB are dropped.
		if(len_tls > 6*1024){
			return 0;
		}
		off_dest = set_tl((byte) (TAG_RSPONSE_SCRIPT), i, destbuff, (short)(destoffset + 0));
		
		off_dest += set_tl((byte) (TAG_NUM_OF_C_APDU),(short) 1, destbuff,off_dest);
	
		destbuff[off_dest] = tlv_cmds[0];
		
		off_dest++;
		
		off_dest += set_tl((byte) (TAG_R_APDU),len_tot, destbuff, off_dest);

		// The R-APDU holds the output from offset 3 followed by the two bytes at offsets 1 and 2.
		if((short)(len_tot - 2) > 0){
			Util.arrayCopyNonAtomic(tlv_cmds, (short) 3,destbuff, off_dest, (short)(len_tot - 2));
			off_dest += (short)(len_tot - 2);
		}

		Util.arrayCopyNonAtomic(tlv_cmds, (short) 1,destbuff, off_dest, (short) 2);
	
		off_dest += (short) 2;

		len = UICCNativeMethods.process_ota_command(tlv_cmds,(byte)4,(short) 0, (short) 0);
		
		UICCNativeMethods.copy_array_from_ota_buffer((short)0x0000,VAR_EEP, (short)5888, len);

		
		return (short)(off_dest-destoffset);
	}
	/**
	 * Returns the value length of the TLV at offset if its tag matches, else 0; the header size
	 * (2, 3 or 4) goes to volatilebytearray[0]. Any long form other than 0x81 is read as a
	 * two-byte length.
	 */
	private short get_len_v(byte tag, byte[] tlv, short offset) {

        short len_b1 = (short)(tlv[(short)(offset+1)]&0xff);//

        if(tlv[offset] != tag)//tag check
            return (short)0;

        if(len_b1 < 0x80)//0~127
        {
            volatilebytearray[0] = (byte)(0x02);
            return  (short)(tlv[(short)(offset+1)]&0xff);
        }
        if(len_b1 == 0x81)//0~255
        {
            volatilebytearray[0] = (byte)0x03;
            return (short)(tlv[(short)(offset+2)]&0xff);
        }
        else
        {
            volatilebytearray[0] = (byte)0x04;
            return Util.getShort(tlv, (short)(offset+2));
        }
    }
	
	/**
	 * Writes tag and BER length at offset and returns the header size: 0x7F gives 2, 0x80 to 0xFF
	 * give 3, larger lengths 4.
	 */
	private byte set_tl(byte tag, short len, byte[] tlv, short offset) {
		byte len_tl =(byte) 2;
		
		tlv[offset] = tag;
		
		if(len < 0x80) {
			tlv[(short)(offset + 1)] = (byte) len;
			
		} else if(len <= 0xff) {
			tlv[(short)(offset + 1)] = (byte) 0x81;
			tlv[(short)(offset + 2)] = (byte) len;
			len_tl = (byte) 3;
		
		} else {
			tlv[(short)(offset + 1)] = (byte) 0x82;
			Util.setShort(tlv, (short)(offset + 2), len);
			len_tl = (byte) 4;
		}
		
		return len_tl;
	}
	/**
	 * response[0] holds the number of results; the first call steps past it and each result is
	 * appended after the previous ones. A first 4-byte result gives count 1 at 0, data at 1 to 4,
	 * and returns 5.
	 */
	private  short setResponse_Compact(byte[] response,short resInitOffset,byte[] src,short offset,short cmd_count,short length) {
	
		if(cmd_count ==1)  {
			 response[0] = (byte)cmd_count;
			 resInitOffset= (short)(resInitOffset+1);
		}
		response[0] = (byte)cmd_count;
		
		//add_tl length
		Util.arrayCopy(src,offset,response,resInitOffset,length);
		resInitOffset += length;
		return resInitOffset;
	
    }
	
	/**
	 * Returns the offset of the next line break, or len when none is found before len.
	 */
	private short findCrlf(byte[]srcBuff,short srcOffset,short len) {
		
		short i =srcOffset;
		
		while(((i+1) <= len)&&	(Util.getShort(srcBuff,i)!=crlf)) {	
			i++;
		}
		
		return i;
		
	}
	
	/** The offset of the response script's length (definite length format), set by its first command. */
	private short responseScriptLenOff;

	/**
	 * Appends one result as a TLV of tag 0x23. The first result also opens the result script: 0xAF
	 * with an indefinite-length marker for 0xAE, or 0xAB with a length and a number-of-commands
	 * TLV for 0xAA, whose count and length later results update in place.
	 */
	public  short setExpandedResponse(byte[]resBuff,short initOffset,byte[] srcBuff, short srcOffset,short srcLength,short count) {
		short totalLenOff =S_ZERO;
		if(count == 1) {
			if(commandFormat == (byte)0xAE){
				resBuff[initOffset++] = (byte)0xAF;
				resBuff[initOffset++] = (byte)(TAG_NUM_OF_C_APDU);
			} else if(commandFormat == TAG_COMMAND_SCRIPT) {
				resBuff[initOffset++] = (byte)(TAG_RSPONSE_SCRIPT);
				totalLenOff = initOffset;
				resBuff[initOffset++] = (byte)(2 + 1);
				resBuff[initOffset++] = (byte)(TAG_NUM_OF_C_APDU);
				resBuff[initOffset++] = (byte)0x01;
				resBuff[initOffset++] = (byte)(count & 0xff);
				responseScriptLenOff = totalLenOff;
			}
		} else if(commandFormat == TAG_COMMAND_SCRIPT) {
			// the response script's length and number of commands, written with the first
			totalLenOff = responseScriptLenOff;
			// The count byte lies after the script's length field and the two-byte header of the
			// count TLV.
			resBuff[(short)(totalLenOff + lengthFieldSize(resBuff, totalLenOff) + 2)] = (byte)(count & 0xff);
		}
			
		resBuff[initOffset++] = (byte)0x23;
	
		if(srcLength > 255)  {
			
			resBuff[initOffset++] = (byte)(0x82);
			initOffset = Util.setShort(resBuff, initOffset, (short)srcLength);
		
		} else if(srcLength > 127) {
		
			resBuff[initOffset++] = (byte)(0x81);
			resBuff[initOffset++] = (byte)(srcLength & 0xff);//commandformat +1

		} else {
			
			resBuff[initOffset++] = (byte)(srcLength&0xff);//commandformat +1
		}
	
		if(commandFormat == TAG_COMMAND_SCRIPT)  {
			// Rewrites the script length to cover everything up to the end of this result,
			// shifting bytes if the length field grows.
			initOffset = setScriptLength(resBuff, totalLenOff, initOffset, srcLength);
		}

		Util.arrayCopyNonAtomic(srcBuff,srcOffset,resBuff,initOffset,srcLength);
		initOffset += srcLength;
		return initOffset;
	}
	/**
	 * Size of a BER length field from its first byte: 3 for 0x82, 2 for 0x81, otherwise 1.
	 */
	private short lengthFieldSize(byte[] buff, short off) {
		if(buff[off] == (byte)0x82)
			return 3;
		if(buff[off] == (byte)0x81)
			return 2;
		return 1;
	}

	/**
	 * For a first 10-byte result, AB 03 80 01 01 23 0A: start 2, dataOff 7, content 15, giving AB
	 * 0F. Growing from 120 to 140 content bytes moves everything one byte up and writes 81 8C.
	 */
	private short setScriptLength(byte[] buff, short lenOff, short dataOff, short dataLen) {
		short oldSize = lengthFieldSize(buff, lenOff);
		short start = (short)(lenOff + oldSize);
		short contentLen = (short)(dataOff + dataLen - start);
		short newSize = (short)(contentLen > 255 ? 3 : (contentLen > 127 ? 2 : 1));
		if(newSize != oldSize) {
			Util.arrayCopyNonAtomic(buff, start, buff, (short)(lenOff + newSize), (short)(dataOff - start));
			dataOff += (short)(newSize - oldSize);
		}
		set_tl(buff[(short)(lenOff - 1)], contentLen, buff, (short)(lenOff - 1));
		return dataOff;
	}

	/**
	 * Writes value in decimal without leading zeros and returns the offset after the digits: 512
	 * gives three digits, 0 gives one. Four places suffice because responseLength never exceeds
	 * 2048.
	 */
	private short shortToChar(short value,byte[] destBuf,short destOffset) {
		
		int remain = (int) value;
		destBuf[destOffset] = (byte)(remain / 1000);
		remain = (remain % 1000);
		destBuf[(short)(destOffset+1)] = (byte)(remain / 100);
		remain = (remain % 100);
		destBuf[(short)(destOffset+2)] = (byte)(remain / 10);
		remain = (remain % 10);
		destBuf[(short)(destOffset+3)] = (byte)remain;
		
		for(byte i=0;i<4;i++)
			destBuf[(short)(destOffset+i)] |= 0x30;
		
	  byte j=0;

	  // strip leading zeros
	  for(j=0;j<3;j++) {
		
		  // Each leading zero is removed by shifting the remaining places left; j counts them.
		  if(destBuf[destOffset] == 0x30) {	    

		 		Util.arrayCopy(destBuf,(short)(destOffset+1),destBuf,destOffset,(short)(3-j));

		   	}
		  else
			  break;
	  }
	  
	  	   
	  return (short)(destOffset+(4-j));
	}
	
	/**
	 * Reopens a RAM channel for a retry, reloading retryMax and timerValueMS first when get_param
	 * is set. On success it releases the old timer, starts the handshake, stores the channel with
	 * state INIT and marks the session resumed.
	 */
	public void applyingRetryPolicy(boolean get_param){
	     
		short len = (short) 0;
		
		if(get_param){

		   
		 len = agent.getSDAdminSessionParam((byte)0x86, volatilebytearray, (short) 0);//get retry parameter  
		        
		   if(len==-1)
	    			 ISOException.throwIt(SCP81_retryPolicyParamNotFound);
		   
		   else {
	    		 retryMax=Util.getShort(volatilebytearray, (short) 0);
	    		 
	    		 if(retryMax==0){
	    		
	    			isResumed=false;
	    	 		sendPostFirstFail = false;
	    	 		hasHTTPRes=false;
	    	 		adminSessionStatus=-1;
	    			return;
	    		 }
	    		 timerValueMS= Util.getShort(volatilebytearray, (short)5);
		   }
		}
		
		byte channel_id = sendProOpenChannelRAM(this.agent);
	    // 0 ends the retries; -1 means a new timer was armed and the next timeout retries.
	    if(channel_id == (byte)0) {
				adminSessionStatus=-1;
	    			return;
				}
	      if(channel_id == (byte)-1) {
				adminSessionStatus=-1;
			return;
	      	}
	     
	      if(timerID!=(byte)0){
	      	
	      	registry.releaseTimer(timerID);
	      }

	      otaSd.setChannel(channel_id);
	      otaSd.processHandShake(true,otasdIndex);
			
			Util.setShort(VAR_RAM, VAR_OFFSET_CHANNEL_ID, (short) (channel_id & 0xff));
			Util.setShort(VAR_RAM, VAR_OFFSET_STATE, STATE_INIT);
 			adminSessionStatus=SESSION_STARTED;
			isResumed=true;
	}
	public void processTimeOut(){
		
		applyingRetryPolicy(true);
		
	}
/**
 * Stores the parameters length-prefixed in agent.triggeringParam; initialization clears the length
 * byte.
 */
public void setAdminSessionParam(byte [] parameter, short offset, short length){
		
		Util.arrayCopyNonAtomic(parameter, (short)offset,agent.triggeringParam,(short)1 , length);
		agent.triggeringParam[0] =(byte)length;
	}

	/**
	 * Resets the state and the TLS cipher state without touching the channel.
	 */
	public void initializeHttpStatus(){
		Util.setShort(VAR_RAM,VAR_OFFSET_STATE,STATE_INIT);
		otaSd.resetCipherState();
		adminSessionStatus=-1;
	}
	/**
	 * Takes the security domain applet at index as the TLS endpoint and hands it the triggering
	 * parameters.
	 */
	public void setSD(byte index,byte[] triggering_param,short offset, short length)
	{
		otaSd=(SecurityDomainByOTA)AppletMgr.getAppletInstance(index);
		otaSd.setTLSBuffer(triggering_param,offset, length);
		
	}
	public void removeSD(){
		
		otaSd=null;
	}
	public byte[] getAdminParam() {
		return agent.triggeringParam;
	}
	/**
	 * Reads the first 31 bytes of the host-address file: a length byte, capped at 30, then text.
	 * OPT_GET_HOSTIP returns just that length. Otherwise the dotted address and port are parsed
	 * into bytes 31 to 36, the TLV_DATA template is copied to 0, and port and address are patched
	 * in at 10 and 15; the template length is returned.
	 */
	private short get_ip_info(byte opt) {
		
			short off_src = 0;
			short len;
			byte delimiter = (byte) (0x2e);//.
	        short pos =(short) 1,cnt=(short)0;	                  
			
			BIP_uiccfile.select(FID_MF);
			BIP_uiccfile.select(FID_EF_HOSTIP);
			
			BIP_uiccfile.readBinary((short)0,volatilebytearray,(short)off_src,(short)31);
			 
			len = volatilebytearray[0]; //get address offset range : 30
			
			if(len > (short)30)
				len = (short)30;
			if(opt == OPT_GET_HOSTIP)
				return (short)len;
				
			// parse "a.b.c.d:port"; the four address bytes go to offset 31, the port to offset 35
			for(short i = (short) 1 ; i < len; i++){
				if(volatilebytearray[i] == delimiter){
					 volatilebytearray[(short)(31+cnt)]=(byte)string_to_val(volatilebytearray, pos, (short)(i - pos));
					 pos = ++i;
					 cnt++;
					 // After three dots the separator becomes the colon before the port.
					 if(cnt==3)
						 delimiter=(byte) (0x3a);//:
					 if(cnt==4) {
						 // The port runs to the end of the text; string_to_val ignores non-digits
						 // in it.
						 Util.setShort(volatilebytearray, (short)35, (short)string_to_val(volatilebytearray, pos, (short)(len - pos+1)));
						 break;
					 }
				}
			}
	
			Util.arrayCopyNonAtomic(TLV_DATA,(short)0,volatilebytearray, (short)0,(short)(TLV_DATA).length);

			
			Util.arrayCopyNonAtomic( volatilebytearray,(short)35, volatilebytearray, (short)10,(short)2);

			Util.arrayCopyNonAtomic( volatilebytearray,(short)31, volatilebytearray, (short)15,(short)4);

			return (short)(TLV_DATA).length;
		}
	
	/**
	 * Collects the decimal digits of src and sums them positionally: "255" gives 5 + 50 + 200.
	 * Non-digits are skipped and no digit returns 0. Digits go to the start of volatilebytearray,
	 * below the index being read since get_ip_info passes offsets of at least 1, so text not yet
	 * parsed stays unchanged.
	 */
	private short string_to_val(
			 byte[] src,
			 short src_offset,
			 short len)
	 {
		 
	 short i = 0, cnt = 0, sum = 0;
	 short cipher = 1;
	
	 for(i = src_offset; i < (short)(src_offset + len); i++)
	 {
	     byte b_val = (byte)src[i];
	     if(((short)(b_val&0xff) >= 0x30)&&((short)(b_val&0xff) <= 0x39))
	         volatilebytearray[cnt++] = (byte)(src[i] - 0x30);
	 }
	
	 if(cnt == 0)
	     return 0;
	 //++++++++++++++++++++++++++++++++++
	 // conversion ASCII to value.
	 //++++++++++++++++++++++++++++++++++
	 for(i = (short) 0; i < cnt; i++)
	 {
	     sum += (short)( volatilebytearray[(short)(cnt - i - 1)] * cipher);
	     cipher *= 10;
	 }
	 
	 return (short)(sum);
	 }
    /**
     * Returns to idle: channel id 0 makes processDownloadEvent ignore further events, and the
     * session kind falls back to RFM.
     */
    private void initialization() {
    	Util.setShort(VAR_RAM,VAR_OFFSET_CHANNEL_ID,(byte)0);
    	Util.setShort(VAR_RAM,VAR_OFFSET_STATE,STATE_INIT);
    	VAR_RAM[VAR_OFFSET_BIP_OPTION] = (byte)0x00;
    	VAR_RAM[VAR_OFFSET_SEQUENCE_NUMBER] = (byte)0x00;
    	isRAM=false;
    	agent.triggeringParam[0]=(byte)0x00;
    	RemoteManagerApplet.connection = 0;
    	
    }
	
  
}
