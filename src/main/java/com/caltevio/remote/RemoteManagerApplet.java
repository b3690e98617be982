/*
 * Runs remote administration for a UICC toolkit applet over two transports: a CAT_TP link built
 * from push commands in an incoming secured message, and an HTTP administration session driven by
 * the HTTP and AdministrationAgent objects. processToolkit is the entry point for toolkit events.
 * It dispatches on the static connection mode, so later timer, data and channel-status events go
 * to whichever transport the last trigger chose. A session can be started by a secured short
 * message, by an envelope whose TLV 0x19 begins with 0x2F, or by another applet through
 * requestHTTPAdministrationSession. That last path only records the request and defers the start
 * to event 123 via handlerStatus. initToolkitEntry must run after construction, because it creates
 * the registry, file views and buffers that every handler uses.
 */
package com.caltevio.remote;

import com.caltevio.remote.tls.TLSSession;
import com.caltevio.uicc.SecurityDomainByOTA;
import com.caltevio.uicc.UICCNativeMethods;
import com.caltevio.uicc.ext.RemoteManagerAppletInteface;
import com.caltevio.uicc.ext.RemoteUtil;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.SecurityDomain;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Shareable;
import javacard.framework.Util;

import org.globalplatform.GPRegistryEntry;
import org.globalplatform.GlobalService;
import org.globalplatform.HTTPAdministration;

import sim.toolkit.MEProfile;
import sim.toolkit.ToolkitException;

import uicc.access.FileView;
import uicc.access.UICCSystem;
import uicc.toolkit.EnvelopeHandler;
import uicc.toolkit.EnvelopeHandlerSystem;
import uicc.toolkit.EnvelopeResponseHandler;
import uicc.toolkit.EnvelopeResponseHandlerSystem;
import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ProactiveHandlerSystem;
import uicc.toolkit.ToolkitInterface;
import uicc.toolkit.ToolkitRegistry;
import uicc.toolkit.ToolkitRegistrySystem;
import uicc.usim.toolkit.USATEnvelopeHandler;
import uicc.usim.toolkit.USATEnvelopeHandlerSystem;

public class RemoteManagerApplet extends javacard.framework.Applet implements
		ToolkitInterface, RemoteManagerAppletInteface, HTTPAdministration, GlobalService {

	final static byte[] TAR_TCPIP = { (byte) 0xB2, 0x02, 0x00 };

	/**
	 * File identifiers passed to FileView.select; get_configuration selects the master file first
	 * and then walks down to each elementary file.
	 */
	final static short FID_MF = 0x3F00;

	final static short FID_DF_RFM = 0x0700;
	final static short FID_EF_ICCID = 0x2FE2;

	final static short FID_EF_BIP = 0x07F3;
	final static short FID_EF_CATTP = 0x07F4;
	final static short FID_EF_SYSTEM = 0x2F31;

	/**
	 * config_buffer holds 21 bytes (up to OFFSET_MAX_RETRANSMISSION_COUNTER + 1), laid out by
	 * these offsets; get_configuration fills it from three files.
	 */
	final static byte OFFSET_ICCID = 0; // 0 - 9, bcd coded
	final static byte OFFSET_DEST_PORT = 10; // 10, 11 2 bytes
	final static byte OFFSET_SDU_SIZE = 12; // 12, 13 2 bytes
	final static byte OFFSET_PDU_SIZE = 14; // 14, 15 2 bytes
	final static byte OFFSET_TIMER_DURATION = 16; // 16, 17 2 bytes
	final static byte OFFSET_LOCAL_PORT = 18; // 18, 19 2 bytes
	final static byte OFFSET_MAX_RETRANSMISSION_COUNTER = 20; // 20, 1 byte
	/**
	 * Byte offset inside EF_SYSTEM whose lowest bit, compared with BIP_ACTIVATED, gates the HTTPS
	 * triggers in processToolkit.
	 */
	final static short OFFSET_SYSTEM_BIP_OPTION = 1; // 8 bits
	final static byte BIP_ACTIVATED = 1;
	final static byte BIP_DEACTIVATED = 0;

	// bearer description used when the push command supplies none
	final static byte[] bearer_desc = { (byte) 0xB5, 0x01, 0x03, (byte) 0xB9, 0x02, 0x40, 0x00 };

	/**
	 * Applet index of the last caller of requestHTTPAdministrationSession; it is reset to 0 at the
	 * start of each call and later passed to the agent on event 123.
	 */
	private byte indexOfCaller = 0;

	public byte[] sdu_buffer;
	public byte[] res_buffer;

	ToolkitRegistry registry;
	FileView BIP_uiccfile;
	FileView BIP_ADF;
	CAT_TP cat_tp;
	HTTP http;

	byte[] push_channel_info;
	byte[] push_link_info;
	byte[] config_buffer;
	byte[] resp_buffer;
	byte[] statusword;

	byte[] RequestQueuing_buffer;
	/**
	 * Static, so the first constructor allocates it and every later instance, and the HTTP object,
	 * shares the same 6144 bytes.
	 */
	static byte[] tcpBuff;
	byte[] smsTPDU;

	static byte timer_id;
	/**
	 * Static transport mode that steers the event handlers; this class only assigns CATTP, HTTPS
	 * or 0.
	 */
	static byte connection = 0;
	final static byte BIP = 1;
	final static byte CATTP = 2;
	final static byte TCP = 3;
	final static byte IDPACKET = 4;
	final static byte HTTPS = 5;

	byte callingSDIndex;
	byte triggeredByApplet;

	short RequestQueuing_buffer_size = 200;
	byte newRequest;
	byte Queuing_Limit;

	final static short SIZE_OF_TCPBUFF = 6144;
	final static short OFFSET_REFRESH_INFO = 5888;
	byte[] tar;
	/**
	 * One-byte state for deferred starts: 0 means idle, 1 means an applet request awaits event
	 * 123, and 2 means startAdminSession failed and must be retried on event 123.
	 */
	byte[] handlerStatus;

    private static final byte[] USIM_AID = { (byte)0xA0, 0x00, 0x00, 0x00, (byte)0x87, 0x10, 0x02, (byte)0xFF, 
        (byte)0x82, (byte)0xFF, (byte)0xFF, (byte)0x89, 0x01, 0x00, 0x00, (byte)0xFF };

	AdministrationAgent agent;

	/**
	 * Buffers come from RemoteUtil and the CAT_TP engine writes into them directly; register()
	 * runs last, after http and agent exist.
	 */
	public RemoteManagerApplet() {
		sdu_buffer = RemoteUtil.getBuffer(RemoteUtil.BUFF_ID_CMD);
		res_buffer = RemoteUtil.getBuffer(RemoteUtil.BUFF_ID_RESP);
		cat_tp = new CAT_TP(sdu_buffer, res_buffer);

		if (tcpBuff == null)
		{
			tcpBuff = new byte[SIZE_OF_TCPBUFF];
			NativeMethods.setJCREentry(tcpBuff, false);
		}

		agent = new AdministrationAgent();
		http = new HTTP(tcpBuff, agent);
		register();
	}

	/**
	 * Must precede any event handling, since every handler dereferences registry, the file views,
	 * config_buffer and handlerStatus.
	 */
	public void initToolkitEntry() {

		registry = ToolkitRegistrySystem.getEntry();

		registry.setEvent((short) 1);
		registry.setEvent((short) 2);
		registry.setEvent((short) 22);
		registry.setEvent((short) -1);

		BIP_uiccfile = UICCSystem.getTheUICCView((byte) 1);
		BIP_ADF = UICCSystem.getTheFileView(USIM_AID, (short) 0, (byte)16,(byte)1);

		// Transient CLEAR_ON_RESET, so all configuration reads as zero after a reset until
		// get_configuration runs again.
		config_buffer = JCSystem.makeTransientByteArray((short) (OFFSET_MAX_RETRANSMISSION_COUNTER + 1),
				JCSystem.CLEAR_ON_RESET);
		push_channel_info = new byte[128];
		push_link_info = new byte[33];
		resp_buffer = new byte[3];

		// Bytes 1 and 2 stay fixed; only byte 0 is rewritten with the executed-command count
		// before each CAT_TP response.
		resp_buffer[1] = (byte) 0x90;
		resp_buffer[2] = (byte) 0x00;

		statusword = new byte[2];

		tar = new byte[3];

		smsTPDU = new byte[40];

		http.setRegistry(registry, BIP_uiccfile, BIP_ADF);
		handlerStatus = new byte[1];
		handlerStatus[0] = 0;
	}

	/**
	 * smsTPDU is length-prefixed, with the length at index 0 and the data from index 1, so at most
	 * 39 bytes fit. HTTP receives the same array, not a copy.
	 */
	public void setSmsTPDU(byte[] src, short srcOff, short length) {
		smsTPDU[0] = (byte) (length & 0xFF);
		Util.arrayCopyNonAtomic(src, srcOff, smsTPDU, (short) 1, length);
		http.setSmsTPDU(smsTPDU);
	}

	/**
	 * True only when both terminal profile bits 5 and 56 are set.
	 */
	public boolean checkTimerInTP() {
		boolean b_timer_supported = false;

		if (MEProfile.check((byte) 5) && MEProfile.check((byte) 56)) {
			b_timer_supported = true;
		}

		return b_timer_supported;
	}

	/**
	 * Install parameters are ignored; registration happens inside the constructor before
	 * initToolkitEntry sets up events.
	 */
	public static void install(byte bArray[], short bOffset, byte bLength) {
		RemoteManagerApplet instance = new RemoteManagerApplet();
		instance.initToolkitEntry();
	}

	/**
	 * Reads 10 ICCID bytes into offsets 0..9, 8 bytes into 10..17 (destination port, SDU size, PDU
	 * size, timer) and 3 bytes into 18..20 (local port, retry counter).
	 */
	public void get_configuration() {
		try {
			BIP_uiccfile.select(FID_MF);
			BIP_uiccfile.select(FID_EF_ICCID);
			BIP_uiccfile.readBinary((short) 0, config_buffer, OFFSET_ICCID, (short) 10);

			BIP_uiccfile.select(FID_DF_RFM);
			BIP_uiccfile.select(FID_EF_BIP);
			BIP_uiccfile.readBinary((short) 0, config_buffer, OFFSET_DEST_PORT, (short) 8);

			BIP_uiccfile.select(FID_EF_CATTP);
			BIP_uiccfile.readBinary((short) 0, config_buffer, OFFSET_LOCAL_PORT, (short) 3);
		} catch (Exception e) {
			// On any failure it zeroes the ICCID, the destination port, the local port and the
			// timer, but leaves the SDU size, PDU size and retry counter as they were.
			Util.arrayFillNonAtomic(config_buffer, (short) 0, (short) 10, (byte) 0x00);
			Util.arrayFillNonAtomic(config_buffer, (short) 10, (short) 2, (byte) 0x00);
			Util.arrayFillNonAtomic(config_buffer, (short) 18, (short) 2, (byte) 0x00);
			Util.arrayFillNonAtomic(config_buffer, (short) 16, (short) 2, (byte) 0x00);
		}

	}

	/**
	 * Parses a list of 5-byte command headers, each followed by P3 data bytes, appending 9000 for
	 * each accepted command. Any ISOException thrown inside is caught by the outer catch, so a
	 * rejected command makes the method return false.
	 */
	public boolean process_push_command() {
		short length = 0;
		short offset = 0;
		short len = 0;
		short executed_cmd = 0;
		boolean is_default_bearer = true;

		short env_length = 0;

		cat_tp.set_timer_duration(Util.getShort(config_buffer, OFFSET_TIMER_DURATION));
		cat_tp.set_client_port_number(Util.getShort(config_buffer, OFFSET_DEST_PORT));
		cat_tp.set_local_port_number(Util.getShort(config_buffer, OFFSET_LOCAL_PORT));
		cat_tp.set_max_retry_cntr(config_buffer[OFFSET_MAX_RETRANSMISSION_COUNTER]);

		short dest_port = 0;
		// Both sizes default to 256 and come from the configuration only when a local port is
		// configured. Example: with local port 0 they stay 256, and a TLV 0x39 value of 200 then
		// lowers the SDU size to 200.
		short max_sdu_size = 256;
		short max_pdu_size = 256;

		if (Util.getShort(config_buffer, OFFSET_LOCAL_PORT) != 0) {
			max_sdu_size = Util.getShort(config_buffer, OFFSET_SDU_SIZE);
			max_pdu_size = Util.getShort(config_buffer, OFFSET_PDU_SIZE);
		}

		byte tlv_tag = 0;
		byte tlv_len = 0;
		short tlv_offset = 0;
		byte cmd_cls, cmd_ins, cmd_p1, cmd_p2, cmd_p3, cmd_offset;
		Util.setShort(statusword, (short) 0, (short) 0x9000);

		try {
			USATEnvelopeHandler theEnv = (USATEnvelopeHandler) USATEnvelopeHandlerSystem.getTheHandler();
			EnvelopeResponseHandler theRes = (EnvelopeResponseHandler) EnvelopeResponseHandlerSystem.getTheHandler();

			short cmd_list_offset = theEnv.getSecuredDataOffset();
			env_length = (short) (cmd_list_offset + theEnv.getSecuredDataLength());

			// Example: secured data at offset 10 with length 20 gives env_length 30. A header at
			// 10 with P3 = 7 ends at 22; the next header at 22 is read only if its P3 is at most
			// 3.
			while ((cmd_list_offset + 5 < env_length) && (env_length - cmd_list_offset >= 5)) {
				Util.setShort(statusword, (short) 0, (short) 0x9000);
				cmd_cls = theEnv.getValueByte((short) (cmd_list_offset + 0));
				cmd_ins = theEnv.getValueByte((short) (cmd_list_offset + 1));
				cmd_p1 = theEnv.getValueByte((short) (cmd_list_offset + 2));
				cmd_p2 = theEnv.getValueByte((short) (cmd_list_offset + 3));
				cmd_p3 = (byte) (theEnv.getValueByte((short) (cmd_list_offset + 4)) & 0xff);

				if (cmd_list_offset + 5 + (cmd_p3 & 0xFF) > env_length) {
					break;
				}

				if (cmd_cls != (byte) 0x80) {
					ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
					return false;
				}

				if (cmd_ins != (byte) 0xEC) {
					ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
					return false;
				}

				if (cmd_p1 != (byte) 0x01) {
					ISOException.throwIt((short) 0x6B00);
					return false;
				}

				if ((cmd_p2 != (byte) 0x01) && (cmd_p2 != (byte) 0x02) && (cmd_p2 != (byte) 0x03)
						&& (cmd_p2 != (byte) 0x04)) {
					ISOException.throwIt((short) 0x6B00);
					return false;
				}

				tlv_offset = 0;
				cmd_offset = 5;

				cmd_list_offset = (short) (cmd_list_offset + cmd_offset);

				if (cmd_p2 == (byte) 0x01) {
					if (cmd_p3 != 0) {
						// Clamps the length to 128, the size of push_channel_info: (byte) -128 &
						// 0xFF is 128.
						if ((cmd_p3 & 0xFF) > 128) {
							cmd_p3 = (byte) (-128);
						}
						// Rewrites the stored channel data only when it differs from the envelope
						// bytes.
						if (theEnv.compareValue(cmd_list_offset, push_channel_info, (short) 0, (short) (cmd_p3 & 0xFF)) != 0) {
							theEnv.copyValue(cmd_list_offset, push_channel_info, (short) 0, (short) (cmd_p3 & 0xFF));
						}
						len = (short) (cmd_p3 & 0xFF);
						is_default_bearer = false;
					}
					executed_cmd++;
				} else if (cmd_p2 == (byte) 0x02) {
					short len_id_info = 0;
					// Walks tag-length-value entries inside this command's data, where each value
					// starts 2 bytes after its tag.
					while (tlv_offset < (short) (cmd_p3 & 0xFF)) {
						// read the TLV of tag and length
						tlv_tag = theEnv.getValueByte((short) (cmd_list_offset + tlv_offset));
						tlv_len = theEnv.getValueByte((short) (cmd_list_offset + tlv_offset + 1));

						offset = 2;
						switch (tlv_tag) {
						case (byte) (0x36):
							length = (short) (tlv_len & 0xFF);
							len_id_info = length;
							if ((tlv_len & 0xFF) > 32) {
								tlv_len = 32;
							}
							// Keeps at most 32 bytes, since push_link_info has 33 bytes and index
							// 0 holds the length.
							theEnv.copyValue((short) (cmd_list_offset + tlv_offset + offset), push_link_info,
									(short) 1, tlv_len);
							push_link_info[OFFSET_ICCID] = (byte) tlv_len;
							break;
						case (byte) (0x3C):
							// The port is read from the second and third bytes of the value,
							// skipping its first byte.
							dest_port = theEnv.getValueShort((short) (cmd_list_offset + tlv_offset + offset + 1));
							break;
						case (byte) (0x39):
							short serv_max_sdu_size = (short) theEnv.getValueShort((short) (cmd_list_offset
									+ tlv_offset + offset));
							if (serv_max_sdu_size < max_sdu_size) {
								max_sdu_size = serv_max_sdu_size;
							}
							break;
						default:
							break;
						}
						tlv_offset = (short) (tlv_offset + (tlv_len & 0xFF) + offset);
					}
					executed_cmd++;
					// With no 0x36 entry, or one of zero length, the 10 ICCID bytes become the
					// link identifier.
					if (len_id_info == 0) {
						Util.arrayCopyNonAtomic(config_buffer, (short) OFFSET_ICCID, push_link_info, (short) 1,
								(short) 10);
						push_link_info[OFFSET_ICCID] = (byte) 10;
					}

					connection = CATTP;
				} else if (cmd_p2 == (byte) 0x04) {
					// Caught below, so P2 = 4 aborts the whole list with a false result; P2 = 3 is
					// accepted but changes nothing.
					ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
				}

				cmd_list_offset = (short) (cmd_list_offset + (cmd_p3 & 0xFF));

				theRes.appendArray(statusword, (short) 0, (short) statusword.length);
			}

			// connection is static, so this block also runs when an earlier call left it at CATTP.
			if (CATTP == connection) {
				sim.toolkit.EnvelopeResponseHandler envRespHdlr = sim.toolkit.EnvelopeResponseHandler.getTheHandler();
				// Response is [count, 90, 00] posted with status 0x9F.
				resp_buffer[OFFSET_ICCID] = (byte) executed_cmd;
				envRespHdlr.clear();
				envRespHdlr.appendArray(resp_buffer, (short) 0, (short) resp_buffer.length);
				envRespHdlr.post((byte) 0x9F);

				// The link is opened only when exactly two commands were executed; it uses the
				// bearer from a P2 = 1 command, or bearer_desc when none carried data.
				if (executed_cmd == 0x02) {
					if (is_default_bearer == true) {
						cat_tp.request_channel_opening(bearer_desc, (short) 0, (short) bearer_desc.length);
					} else {
						cat_tp.request_channel_opening(push_channel_info, (short) 0, len);
					}
					cat_tp.init(push_link_info, timer_id, max_pdu_size, (short) 0, (byte) 0x02);
					cat_tp.request_link_establishment(true, dest_port, max_pdu_size, max_sdu_size);
				}
			}

			theRes.post(true);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Marks the session as HTTPS in RAM mode and hands the same parameters to both setSD and
	 * setAdminSessionParam.
	 */
	public void setAdminSessionParam(byte appIndex, byte[] parameter, short offset, short length) {
		connection = HTTPS;
		http.isRAM = true;
		http.setSD(appIndex, parameter, offset, length);
		http.setAdminSessionParam(parameter, offset, length);
	}

	/**
	 * triggeredByApplet = 1 and adminSessionStatus = -1 must be set before processSmsEvent reads
	 * them.
	 */
	public void startAdminSession(byte appIndex) {
		try {
			agent.setAdminAgentInfo(appIndex);
			http.setSDInfo(AppletMgr.getAID(appIndex), appIndex);
			triggeredByApplet = 1;
			http.adminSessionStatus = -1;
			http.processSmsEvent();
		} catch (ToolkitException te) {
			// retried on the next applet selection event
			handlerStatus[0] = 2;
			// Reason 2 is rethrown to the caller after the retry state is recorded.
			uicc.toolkit.ToolkitException.throwIt((short) 2);
		}
	}

	public void processToolkit(short event) {

		boolean ppc_complete = false;

		switch (event) {
		// Starts an HTTPS session with security-domain index 1 when EF_SYSTEM enables it and the
		// envelope's TLV 0x19 begins with 0x2F. A failed file read or a cleared bit silently ends
		// handling.
		case -1: {
			try {
				BIP_uiccfile.select(FID_MF);
				BIP_uiccfile.select(FID_EF_SYSTEM);
				// Reuses config_buffer[0] as scratch, which overwrites the first ICCID byte until
				// get_configuration runs again.
				BIP_uiccfile.readBinary(OFFSET_SYSTEM_BIP_OPTION, config_buffer, (short) 0, (short) 1);
			} catch (Exception e) {
				break;
			}

			if ((config_buffer[0] & BIP_ACTIVATED) != 1) {
				break;
			}

			USATEnvelopeHandler envhdr = USATEnvelopeHandlerSystem.getTheHandler();
			envhdr.findTLV((byte) 0x19, (byte) 1);
			byte event_list = envhdr.getValueByte((short) 0);
			if (event_list != 0x2F) {
				break;
			}

			ppc_complete = true;
			connection = HTTPS;
			http.isRAM = false;
			agent.setAdminAgentInfo((byte) 1);
			http.VAR_RAM[5] = 0;
			http.setSD((byte) 1, null, (short) -2, (short) 0);
			triggeredByApplet = 0;
			http.processSmsEvent();
			break;
		}
		case 22:

			// 5 is HTTPS. For CATTP, incoming data is passed to the link only when TLV 0x37 has a
			// one-byte value, which is taken as the available length.
			if (5 == connection) {
				http.processDownloadEvent();
			} else if (CATTP == connection) {
				EnvelopeHandler env_hdr = EnvelopeHandlerSystem.getTheHandler();
				byte channelIdentifier = env_hdr.getChannelIdentifier();
				env_hdr.getChannelStatus(channelIdentifier);

				if (env_hdr.findTLV((byte) 0x37, (byte) 1) != 0 && env_hdr.getValueLength() == 1) {
					byte channelDataLength = env_hdr.getValueByte((short) 0);
					cat_tp.process_arriving_pdu(channelDataLength);
				}

			}
			break;

		case 1:
			// Retry logic for an HTTP session whose status is 3, using admin parameter tag 0x86:
			// bytes 0..1 give the retry limit, bytes 5..6 the timer value, and bytes from 7 on are
			// extra data for the final message.
			if (5 == connection) {
				if (http.getAdminSessionStatus() == 3) {
					ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
					pro_hdr.clear();
					short len = agent.getSDAdminSessionParam((byte) 0x86, http.volatilebytearray, (short) 0);
					if (len == -1) {
						break;
					}
					short retryMax = Util.getShort(http.volatilebytearray, (short) 0);
					// A limit of 0 disables retries and resets the session to idle.
					if (retryMax == 0) {
						http.initializeHttpStatus();
						connection = 0;
						break;
					}

					if (http.currentRetryCnt > retryMax) {
						// Appends the extra bytes as a new length-prefixed block after the
						// existing TPDU. Example: smsTPDU[0] = 20 and len = 12 puts length 5 at
						// index 21 and data at 22..26, then smsTPDU[0] becomes 26.
						if (len > 7) {
							Util.arrayCopyNonAtomic(http.volatilebytearray, (short) 7, smsTPDU, (short) (smsTPDU[0] + 2),
									(short) (len - 7));
							smsTPDU[(short) (smsTPDU[0] + 1)] = (byte) (len - 7);
							smsTPDU[0]++;
							smsTPDU[0] += (byte) (len - 7);
							pro_hdr.init((byte) 0x13, (byte) 0x00, (byte) 0x83);
                            pro_hdr.appendTLV((byte) 0x8B,
                                    smsTPDU, (short) 1, (short) smsTPDU[0]);
							pro_hdr.send();
						}
						break;
					}

                    // Each retry allocates a new timer and sends a proactive command 0x27 that
                    // sets it to the configured value.
                    HTTP.timerID = registry.allocateTimer();
					http.currentRetryCnt++;
					pro_hdr.init((byte) 0x27, (byte) 0, (byte) 0x82);
					pro_hdr.appendTLV((byte) 0xA4, HTTP.timerID);
					pro_hdr.appendTLV((byte) 0xA5, (byte) 0x00, Util.getShort(http.volatilebytearray,
                            (short) 5));
					pro_hdr.send();
					break;
				} else {
					// Any status other than 3 ends the HTTP session and clears the mode, then
					// falls through to clear the CAT_TP timer flag.
					http.initializeHttpStatus();
					connection = 0;
				}
			}
			cat_tp.set_timer_flag(false);
			break;
		case 2: {
		    ppc_complete = false;
			// Skips the TP-UDL byte, the user data header (its UDHL byte plus UDHL bytes) and
			// seven fixed bytes, then checks for 0xB000 followed by 6.
			USATEnvelopeHandler env = USATEnvelopeHandlerSystem.getTheHandler();
			short sdOffset = env.getTPUDLOffset();
			sdOffset += 1;
			short tpudhl = (short) (env.getValueByte(sdOffset) & 0xFF);
			sdOffset += 1;
			sdOffset += tpudhl;
			sdOffset += 3;
			sdOffset += 4;

			if ((env.getValueShort(sdOffset) == (short) 0xB000) && (env.getValueByte((short) (sdOffset + 2)) == 6)) {
				try {
					BIP_uiccfile.select((short) 0x3F00);
					BIP_uiccfile.select(FID_EF_SYSTEM);
					BIP_uiccfile.readBinary((short) 1, config_buffer, (short) 0, (short) 1);
				} catch (Exception e) {
					break;
				}

				if (((config_buffer[0] & BIP_ACTIVATED) == 1) == false) {
					break;
				}

				byte tag = env.getValueByte(env.getSecuredDataOffset());
				// Only first secured-data bytes 1, 2, 3 or 5 start HTTPS; the value is kept in
				// VAR_RAM[5] for the HTTP layer.
				if (tag == 1 || tag == 2 || tag == 3 || tag == 5) {
				    ppc_complete = true;
					connection = HTTPS;
					agent.setAdminAgentInfo((byte) 1);
					http.isRAM = false;
					http.setSD((byte) 1, null, (short) -2, (short) 0);
					http.VAR_RAM[5] = tag;
				}
			} else {
				// Any other message is a push command list, so the configuration is reloaded
				// before parsing.
				get_configuration();
				ppc_complete = process_push_command();
				http.isRAM = true;
			}
			
			// ppc_complete is true only after one of the two branches above succeeds; HTTP starts
			// only if connection is HTTPS at that point.
			if (ppc_complete == true && HTTPS == connection) 
			{
			    triggeredByApplet = 0;
			    http.processSmsEvent();
			}
			break;
		}
		// Timer expiry goes to the transport in use; any mode other than HTTPS goes to CAT_TP.
		case 11:
            if (HTTPS == connection) {
                http.processTimeOut();
            } else {
                cat_tp.process_timeout();
            }
			break;
		case 23:
			if (HTTPS == connection) {
				http.processDownloadEventChannelStatus();
			}
			break;
		// Performs the deferred start recorded in handlerStatus, and always returns it to 0
		// afterwards. With status 1 the session runs only if a remote applet index (not 255) is
		// available.
		case 123:
			if (handlerStatus[0] == 1) {
				byte remoteAppIndex = 0;
				remoteAppIndex = UICCNativeMethods.getRemoteAppletIndex();
				if (remoteAppIndex != (byte) 255) {
					connection = HTTPS;
					agent.setAdminAgentInfo(callingSDIndex, indexOfCaller);

					http.setSD(callingSDIndex, null, (short) 0, (short) 0);
					http.setSDInfo(AppletMgr.getAID(callingSDIndex), callingSDIndex);
					triggeredByApplet = 1;
					http.processSmsEvent();
				}
				handlerStatus[0] = 0;
			} else if (handlerStatus[0] == 2) {
				triggeredByApplet = 0;
				http.processSmsEvent();
				handlerStatus[0] = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Raises no error and returns no data; it only sets TLSSession.ultest from the CLA, INS and P1
	 * bytes 00 F3 03.
	 */
	public void process(APDU apdu) throws ISOException {

		byte[] buff = apdu.getBuffer();
		if (buff[0] == (byte)0x00 && buff[1] == (byte)0xF3 && buff[2] == (byte)0x03)
		{
	    	TLSSession.ultest = true;
		} else
		{
		    TLSSession.ultest = false;
		}
	}

	/**
	 * Expected parameters are 0x81, one unchecked byte, 0x83, a length, then the data. Example: 81
	 * xx 83 05 followed by five bytes leaves offset at the data and len at 5.
	 */
	public void requestHTTPAdministrationSession(byte[] triggeringParameters, short offset, short length) {
		indexOfCaller = 0;
		byte appIndex = PrivAccess.getPreviousAppID();
		short len = 0;
		SecurityDomainByOTA sdByOta = null;
		byte associatedSD = 0;
		if (appIndex == -1) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}

		if (triggeringParameters[offset++] != (byte) 0x81) // tag 1
		{
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}

		offset++;
		if (triggeringParameters[offset++] != (byte) 0x83) // tag 3
		{
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		short lengthOffset = offset++;
		len = (short) (triggeringParameters[lengthOffset] & 0xFF);

		// A caller that is itself a security domain, or whose associated domain is not found among
		// the installed indices, ends with SW_FILE_NOT_FOUND.
		if (!((AppletMgr.getAppletInstance(appIndex)) instanceof SecurityDomain)) {
			associatedSD = AppletMgr.getSecurityDomain(appIndex);
			for (byte i = 0; i <= AppletMgr.getLastIndexOfInstalledApplets(); i++) {
				if (associatedSD == i) {
					sdByOta = (SecurityDomainByOTA) JCSystem.getAppletShareableInterfaceObject(
							AppletMgr.getAID(i), (byte) 0xFF);
					break;
				}
			}
		}
		if (sdByOta == null) {
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		}

		http.setAdminSessionParam(triggeringParameters, offset, len);
		http.isRAM = true;
		NativeMethods.setCurrentToolkitIndex(UICCNativeMethods.getRemoteAppletIndex());
		indexOfCaller = appIndex;
		callingSDIndex = associatedSD;
		// Does not start the session here; it registers event 123 and sets status 1 so
		// processToolkit starts it with the stored caller and domain indices.
		registry.setEvent((short) 123);
		handlerStatus[0] = 1;
	}


	/** The GlobalService (GlobalPlatform) through which applets reach the HTTP administration. */
	public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
		// Returns this same instance for every client AID and parameter.
		return this;
	}

	/**
	 * Grants this instance only to a known applet with a non-null AID that asks for service name
	 * 0x8400; every other request throws.
	 */
	public Shareable getServiceInterface(GPRegistryEntry clientRegistryEntry, short serviceName, byte[] baBuffer, short offset, short length) throws ISOException{
		AID aid = clientRegistryEntry.getAID();

		if(aid == null){
			ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
		}
		byte appIndex = AppletMgr.findApplet(aid);
		if (appIndex == -1) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		if((short) 0x8400 != serviceName) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		return this;
	}

	public short getKeyVerKeyId(){
		return agent.getKeyVerKeyId();
	}

    public void removeSD()
    {
        if (http != null)
            http.removeSD();
    }

	public byte[] getAdminPamam(){
		return http.getAdminParam();
	}
}
