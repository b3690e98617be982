/*
 * Switches the USIM's active IMSI between a home profile and up to three sponsor profiles kept in
 * MF files, driven by toolkit events. PLMN-list envelopes, EF-update notices for LOCI, PSLOCI and
 * the roaming-mode file, location status downloads and a menu all follow one pattern. A profile
 * index is chosen from the roaming-mode byte or the roaming table, and compare_with_current_imsi
 * checks it against EF IMSI. On a mismatch, save_imsi_and_oplmn copies the profile into the ADF
 * and send_refresh issues a REFRESH. EEP_VAR is a persistent 575-byte profile image or scratch
 * area, and RAM_VAR is a 48-byte reset-cleared scratch area whose regions many helpers overwrite.
 */
package com.caltevio.lgu_multiimsi_3rd;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.JCSystem;
import javacard.framework.Util;

import uicc.access.FileView;
import uicc.access.UICCSystem;
import uicc.toolkit.EnvelopeHandler;
import uicc.toolkit.EnvelopeHandlerSystem;
import uicc.toolkit.ProactiveHandler;
import uicc.toolkit.ProactiveHandlerSystem;
import uicc.toolkit.ProactiveResponseHandler;
import uicc.toolkit.ProactiveResponseHandlerSystem;
import uicc.toolkit.ToolkitInterface;
import uicc.toolkit.ToolkitRegistry;
import uicc.toolkit.ToolkitRegistrySystem;
import uicc.usim.toolkit.USATEnvelopeHandler;
import uicc.usim.toolkit.USATEnvelopeHandlerSystem;

/**
 * Registered as both an applet and a toolkit handler: APDUs reach process and toolkit events reach
 * processToolkit.
 */
public class LGU_MultiIMSI extends Applet implements ToolkitInterface {

/**
 * Starts true and is set to false when the user picks Manual in the menu.
 */
boolean auto_update_mode = true;

/*
	RAM AREA BOUNDARY
*/
byte[] RAM_VAR = JCSystem.makeTransientByteArray(LENGTH_OF_ram_buffer, JCSystem.CLEAR_ON_RESET);
/**
 * Set to 1 by the profile download event and cleared by card reset; send_refresh schedules a retry
 * through event 123 only while it is 1.
 */
byte[] RESET_FLAG = JCSystem.makeTransientByteArray((short)1, JCSystem.CLEAR_ON_RESET);
/**
 * Receives OPT_ENVELOPE_RECEIVED when an unrecognized envelope carries the PLMN list tag; being
 * transient it returns to 0 on reset.
 */
byte[] RAM_VAR_ENV = JCSystem.makeTransientByteArray((short)1, JCSystem.CLEAR_ON_RESET);

/**
 * Eleven-byte template written over EF LOCI by clear_ef_loci when the IMSI changes; its last byte
 * sits at offset 10, where ef_loci_update_event reads the update status.
 */
static final byte[] INIT_LOCI = {
		(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
		(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0x00,
		(byte)0x00,(byte)0xFF,(byte)0x01
	};

/**
 * Fourteen-byte template for EF PSLOCI; its last byte is at offset 13, the byte
 * ef_psloci_update_event reads as the status.
 */
static final byte[] INIT_PSLOCI = {
	(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF,(byte)0x00,(byte)0x00,
	(byte)0xFF,(byte)0x01
};

/**
 * Sixty bytes, matching LEN_EF_FPLMN; its first two 3-byte entries begin with the MCC_KOR bytes,
 * so remove_not_450_at_fplmn would keep them.
 */
static final byte[] INIT_FPLMN = {
	(byte)0x54,(byte)0xF0,(byte)0x80,(byte)0x54,(byte)0xF0,(byte)0x50,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF
};

/**
 * Label of the single setup-menu entry; choosing it raises event 7.
 */
static final byte[] MENU_TITLE = {'R','o','a','m','i','n','g',' ','S','e','r','v','i','c','e'};
static final byte[] MENU_TITLE1 = {'A','u','t','o','m','a','t','i','c'};
static final byte[] MENU_TITLE2 = {'M','a','n','u','a','l'};
static final byte[] AUTO_MESSAGE = {'A','u','t','o','m','a','t','i','c',' ','S','e','l','e','c','t','e','d'};
/**
 * Starts with a space because make_spon_msg appends it directly after the profile label, e.g. a
 * 4-byte label becomes a 13-byte message.
 */
static final byte[] SELECTED_MESSAGE = {' ', 'S','e','l','e','c','t','e','d'};
static final byte[] RETRY_TO_SEARCH = {'R','e','t','r','y',' ','t','o',' ','s','e','a','r','c','h','?'};
/**
 * Sent as the REFRESH file list and, without its leading count byte, matched against entries of
 * the refresh file by get_qualifier.
 */
static final byte[] FILE_LIST_OBJECT = {
	0x01, // number of files
	0x3F,0x00, // MF fileid
	0x7F,(byte)0xFF, // ADF fileid
	(byte)0x6F,(byte)0x07	// EF IMSI
};

/**
 * Identifiers of the top menu; the manual submenu numbers its items 1 to 4 instead and maps item n
 * to profile index n-1.
 */
private static final byte ITEMID_AUTO = (byte)1;
private static final byte ITEMID_MANUAL = (byte)2;

/**
 * Values of the one-byte roaming-mode file: 0 is automatic, manual modes are 0x10 ORed with a
 * profile index, recovered by readers with & 0x0F, e.g. 0x12 gives sponsor 2.
 */
private static final byte RO_AUTO_MODE = (byte)0;
private static final byte RO_MANUAL_LGU = (byte)0x10;
private static final byte RO_MANUL_SPON1 = (byte)0x11;
private static final byte RO_MANUL_SPON2 = (byte)0x12;
private static final byte RO_MANUL_SPON3 = (byte)0x13;

/**
 * Profile indices shared with the roaming table; OPT_NOTHING is the result provide_plmn_list_event
 * checks for after r_table.find.
 */
private static final byte OPT_NOTHING = (byte)-1;
private static final byte OPT_HOME = (byte)0;
private static final byte OPT_SPONSOR_1 = (byte)1;
private static final byte OPT_SPONSOR_2 = (byte)2;
private static final byte OPT_SPONSOR_3 = (byte)3;

/**
 * The 2Fxx ids are selected under MF and hold the profile images, the refresh table and the
 * roaming-mode byte; the 6Fxx ids are selected under the USIM ADF.
 */
private static final short FID_MF = (short)0x3F00;
private static final short FID_EF_REFRESH = (short)0x2F33;
private static final short FID_EF_MASTER_IMSI=(short)0x2F40;
private static final short FID_EF_SPON_IMSI_1=(short)0x2F41;
private static final short FID_EF_SPON_IMSI_2=(short)0x2F42;
private static final short FID_EF_SPON_IMSI_3=(short)0x2F43;
private static final short FID_EF_ROAMING=(short)0x2F50;
private static final short FID_ADF = (short)0x7FFF;
private static final short FID_IMSI = (short)0x6F07;
private static final short FID_OPLMNwAcT = (short)0x6F61;
private static final short FID_SMSP = (short)0x6F42;
private static final short FID_LOCI = (short)0x6F7E;
private static final short FID_FPLMN = (short)0x6F7B;
private static final short FID_PSLOCI = (short)0x6F73;

/**
 * Size of RAM_VAR; regions in use are 0-17 for IMSI comparison, 20-26 for location data and 32-40
 * for the IMSI read before a switch.
 */
private static final byte LENGTH_OF_ram_buffer = (byte)48;

/**
 * Sixteen bytes, passed whole (0x10) to getTheFileView in initToolkitEntry.
 */
private static final byte[] USIM_AID = {
	(byte)0xA0,(byte)0x00,
	(byte)0x00,(byte)0x00,(byte)0x87,(byte)0x10,
	(byte)0x02,(byte)0xFF,(byte)0x82,(byte)0xFF,
	(byte)0xFF,(byte)0x89,(byte)0x01,(byte)0x00,
	(byte)0x00,(byte)0xFF
};

/**
 * update_home_imsi copies only LEN_ALPAH_STR (21) bytes of this into the master profile; byte 0 is
 * read by make_spon_msg as the label length.
 */
private static final byte[] LGU_ALPHA_STR = {
	(byte)0x04,(byte)0x6c,(byte)0x67,(byte)0x75,(byte)0x2b,(byte)0xFF,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
	(byte)0xFF,(byte)0xFF
};

/**
 * Two-byte prefix compared with the first two bytes of PLMN list entries, FPLMN entries and
 * location information.
 */
private static final byte[] MCC_KOR = {(byte)0x54,(byte)0xF0};
/**
 * A location area starting with these bytes makes ef_loci_update_event return without switching.
 */
private static final byte[] MCC_UNKNOWN = {(byte)0xFF,(byte)0xFF};

// BOUNDARY for generating of EEP_VAR
private static final short OFFSET_PRIORITY = 0;
/**
 * Layout of a profile image in EEP_VAR and in files 2F40-2F43: byte 0 flag, 1-9 IMSI, 10-509
 * OPLMNwAcT, 510-553 SMSP record, 554-574 length-prefixed label; 1+9+500+44+21 = 575.
 */
private static final short OFFSET_IMSI = 1;
private static final short OFFSET_OPLMN = 10;
private static final short OFFSET_SMSP = 510;
private static final short OFFSET_ALPAH_STR = 554;

private static final short LEN_EF_IMSI_INFO = 575;
private static final short LEN_EF_IMSI = 9;
private static final short LEN_EF_OPLMNwAcT = 500;
private static final short LEN_EF_SMSP = 44;
private static final short LEN_ALPAH_STR = 21;
/**
 * EF FPLMN is handled as 60 bytes, i.e. 20 three-byte PLMN entries.
 */
private static final short LEN_EF_FPLMN = 60;
private static final short SHORT_ZERO = 0;

private static final byte OPT_READ = (byte) 1;
private static final byte OPT_WRITE = (byte) 2;

private static final byte OPT_ENVELOPE_RECEIVED = (byte) 0x81;

private static final byte NORMAL_SERVICE = (byte) 0;
private static final byte LIMITED_SERVICE = (byte) 1;
private static final byte NO_SERVICE = (byte) 2;

private static final byte PROVIDE_LOCAL_INFORMATION_LOCI_CURRENT_NAA      = (byte)0;
private static final byte PROVIDE_LOCAL_INFORMATION_IMEI                  = (byte)1;
private static final byte PROVIDE_LOCAL_INFORMATION_NET_CURRENT_NAA       = (byte)2;
private static final byte PROVIDE_LOCAL_INFORMATION_TIMEZONE              = (byte)3;
private static final byte PROVIDE_LOCAL_INFORMATION_LANGUAGESET           = (byte)4;
private static final byte PROVIDE_LOCAL_INFORMATION_GSM                   = (byte)5;
private static final byte PROVIDE_LOCAL_INFORMATION_ACCESSTECH            = (byte)6;
private static final byte PROVIDE_LOCAL_INFORMATION_ESN                   = (byte)7;
private static final byte PROVIDE_LOCAL_INFORMATION_IMEISV                = (byte)8;
private static final byte PROVIDE_LOCAL_INFORMATION_SERCHMODE             = (byte)9;
private static final byte PROVIDE_LOCAL_INFORMATION_CHARGERBATTERY        = (byte)10;
private static final byte PROVIDE_LOCAL_INFORMATION_MEID                  = (byte)11;
private static final byte PROVIDE_LOCAL_INFORMATION_3GPP                  = (byte) 12;
private static final byte PROVIDE_LOCAL_INFORMATION_BNI_TO_BNT            = (byte) 13;
private static final byte PROVIDE_LOCAL_INFORMATION_MULTIACCESSTECH       = (byte) 14;
private static final byte PROVIDE_LOCAL_INFORMATION_LOCIINFO_ACCESSTECH   = (byte) 15;
private static final byte PROVIDE_LOCAL_INFORMATION_NM_FOR_MAT            = (byte) 16;

/**
 * Persistent rather than transient; it holds a profile image during save and update, but the FPLMN
 * rewrite and the PLMN-list envelope also use it as scratch, so its contents are only valid within
 * one flow.
 */
private byte[] EEP_VAR = new byte[LEN_EF_IMSI_INFO];

/**
 * Built from the profile files; read_priority, create_roaming_table, is_initialized and
 * set_initflag decide when it is rebuilt.
 */
private RoamingTableByEFs r_table;

static short g_refresh_qulifier = 0x02;
/**
 * fv_mf reaches MF-level files and fv_adf the USIM ADF; each helper reselects the parent before
 * the target because a view keeps its last selection between calls.
 */
private FileView fv_mf;
private FileView fv_adf;
private ToolkitRegistry registry;

/**
 * Sets r_table, the menu entry and both file views, which every event handler uses without null
 * checks, so install must call this right after construction.
 */
private void initToolkitEntry() {
	r_table = new RoamingTableByEFs();
	r_table.init();
	registry =  ToolkitRegistrySystem.getEntry();
	registry.initMenuEntry(MENU_TITLE, (short)0, (short)MENU_TITLE.length, (byte)0, false, (byte)0, (short)0);
	fv_mf = UICCSystem.getTheUICCView((byte)0x01);
	// 0x10 is the full length of USIM_AID.
	fv_adf = UICCSystem.getTheFileView(USIM_AID, (short)0, (byte) 0x10, (byte)0x01);
	registry.setEvent((short)1);	// profile download
	registry.setEvent((short)-1);	// unrecognized envelope
	registry.setEvent((short)127);	// first command after ATR
	registry.setEvent((short)15);	// location status download
}

/**
 * register() makes the instance known to the runtime; toolkit setup is left to initToolkitEntry,
 * which install calls next.
 */
public LGU_MultiIMSI()	{
	super();
	this.register();
}

public static void install(byte[] bArray, short bOffset, byte bLength) {
	LGU_MultiIMSI objLGU_MultiIMSI = new LGU_MultiIMSI();
	objLGU_MultiIMSI.initToolkitEntry();
}

/**
 * Reads or writes byte 0 of the roaming-mode file through RAM_VAR[0]. A read returns that byte; a
 * write, or a read that throws, returns 0, which callers treat as RO_AUTO_MODE.
 */
private byte gset_roming_opt(byte opt, byte value)	{
	try	{
		fv_mf.select(FID_MF);
		fv_mf.select(FID_EF_ROAMING);
		if ( opt == OPT_READ )	{
			fv_mf.readBinary(SHORT_ZERO, RAM_VAR, SHORT_ZERO, (short)1);
			return RAM_VAR[0];
		}
		RAM_VAR[0] = value;
		fv_mf.updateBinary(SHORT_ZERO, RAM_VAR, SHORT_ZERO, (short)1);
	}	catch (Exception excp)	{
	}
	return (byte)0;
}

/**
 * Returns false only when the profile's stored IMSI (file offset 1, copied to RAM_VAR 0-8) differs
 * from EF IMSI (RAM_VAR 9-17); an unknown index, a sponsor flag of 0 or any file error give true,
 * which callers read as no switch needed.
 */
private boolean compare_with_current_imsi(byte spon_idx)	{
	short fid = (short)0;
	try	{
		if ( spon_idx == OPT_HOME )
			fid = FID_EF_MASTER_IMSI;
		else if ( spon_idx == OPT_SPONSOR_1 )
			fid = FID_EF_SPON_IMSI_1;
		else if ( spon_idx == OPT_SPONSOR_2 )
			fid = FID_EF_SPON_IMSI_2;
		else if ( spon_idx == OPT_SPONSOR_3 )
			fid = FID_EF_SPON_IMSI_3;
		else return true;

		fv_mf.select(FID_MF);
		fv_mf.select(fid);
		// Only sponsor files have their flag checked; a sponsor with flag 0 counts as matching and
		// so is never switched to.
		if ( spon_idx >= OPT_SPONSOR_1 && spon_idx <= OPT_SPONSOR_3 )		{
			fv_mf.readBinary(SHORT_ZERO, RAM_VAR, SHORT_ZERO, (short)1);
			if ( RAM_VAR[0] == (byte)0x00 )		{
				return true;
			}
		}
		fv_mf.readBinary((short)1, RAM_VAR, SHORT_ZERO, LEN_EF_IMSI);
		fv_adf.select(FID_ADF);
		fv_adf.select(FID_IMSI);
		fv_adf.readBinary(SHORT_ZERO, RAM_VAR, LEN_EF_IMSI, LEN_EF_IMSI);

		if (Util.arrayCompare(RAM_VAR, SHORT_ZERO, RAM_VAR, LEN_EF_IMSI, LEN_EF_IMSI) != 0)	{
			return false;
		}
	}	catch (Exception excp)	{
	}
	return true;
}

/**
 * Loads the 575-byte profile into EEP_VAR in 200+200+175 chunks, then writes its IMSI, OPLMNwAcT
 * and SMSP record into the ADF. An unknown index returns before any write; an exception ends the
 * copy at that step without being reported.
 */
private void save_imsi_and_oplmn(byte spon_idx)	{
	try	{
		fv_mf.select(FID_MF);
		short fid;
		if ( spon_idx == OPT_HOME )
			fid = FID_EF_MASTER_IMSI;
		else if ( spon_idx == OPT_SPONSOR_1 )
			fid = FID_EF_SPON_IMSI_1;
		else if ( spon_idx == OPT_SPONSOR_2 )
			fid = FID_EF_SPON_IMSI_2;
		else if ( spon_idx == OPT_SPONSOR_3 )
			fid = FID_EF_SPON_IMSI_3;
		else return;

		fv_mf.select(fid);
		fv_mf.readBinary(SHORT_ZERO, EEP_VAR, SHORT_ZERO, (short)200);
		fv_mf.readBinary((short)200, EEP_VAR, (short)200, (short)200);
		fv_mf.readBinary((short)400, EEP_VAR, (short)400, (short)175);
		
		fv_adf.select(FID_ADF);
		fv_adf.select(FID_IMSI);
		// The live IMSI must be saved to RAM_VAR 32-40 before the update below overwrites it, so
		// the comparison can tell whether the IMSI really changed.
		fv_adf.readBinary(SHORT_ZERO, RAM_VAR, (short)32, LEN_EF_IMSI);
		fv_adf.updateBinary(SHORT_ZERO, EEP_VAR, OFFSET_IMSI, LEN_EF_IMSI);

		// Only a real IMSI change resets LOCI, PSLOCI and FPLMN to their templates; rewriting the
		// same IMSI keeps them.
		if ( Util.arrayCompare(RAM_VAR, (short)32, EEP_VAR, OFFSET_IMSI, LEN_EF_IMSI) != 0 )
		{
			clear_ef_loci();
			clear_ef_psloci();
			clear_ef_fplmn();
		}

		fv_adf.select(FID_ADF);
		fv_adf.select(FID_OPLMNwAcT);
		// 500 bytes of OPLMNwAcT from EEP_VAR offset 10, in 200+200+100 chunks.
		fv_adf.updateBinary((short)0, EEP_VAR, OFFSET_OPLMN, (short)200);
		fv_adf.updateBinary((short)200, EEP_VAR, (short)(OFFSET_OPLMN+200), (short)200);
		fv_adf.updateBinary((short)400, EEP_VAR, (short)(OFFSET_OPLMN+400), (short)100);

		fv_adf.select(FID_ADF);
		fv_adf.select(FID_SMSP);
		fv_adf.updateRecord((short)1, (byte)4, (short)0, EEP_VAR, OFFSET_SMSP, LEN_EF_SMSP); // record 1, absolute

	}	catch (Exception excp)	{
	}
}

/**
 * Snapshots the live ADF IMSI, OPLMNwAcT and SMSP record 1 into the master profile file with flag
 * 1 and the LGU_ALPHA_STR label; callers run it when r_table.read_priority of the master file is
 * not 1 and then rebuild the table.
 */
private void update_home_imsi()	{
	try	{
		fv_adf.select(FID_ADF); 
		fv_adf.select(FID_IMSI);
		fv_adf.readBinary(SHORT_ZERO, EEP_VAR, OFFSET_IMSI, LEN_EF_IMSI);

		fv_adf.select(FID_ADF); 
		fv_adf.select(FID_OPLMNwAcT);
		fv_adf.readBinary((short)0, EEP_VAR, OFFSET_OPLMN, (short)200);
		fv_adf.readBinary((short)200, EEP_VAR, (short)(OFFSET_OPLMN+200), (short)200);
		fv_adf.readBinary((short)400, EEP_VAR, (short)(OFFSET_OPLMN+400), (short)100);

		fv_adf.select(FID_ADF); 
		fv_adf.select(FID_SMSP);
		fv_adf.readRecord((short)1, (byte)0x04, SHORT_ZERO, EEP_VAR, OFFSET_SMSP, LEN_EF_SMSP);

		// Byte 0 is set to 1, the value callers compare r_table.read_priority of this file
		// against.
		EEP_VAR[0] = (byte)0x01;
		Util.arrayCopyNonAtomic(LGU_ALPHA_STR, (short)0, EEP_VAR, OFFSET_ALPAH_STR, LEN_ALPAH_STR);

		fv_mf.select(FID_MF);
		fv_mf.select(FID_EF_MASTER_IMSI);
		fv_mf.updateBinary((short)0, EEP_VAR, (short)0, (short)200);
		fv_mf.updateBinary((short)200, EEP_VAR, (short)200, (short)200);
		fv_mf.updateBinary((short)400, EEP_VAR, (short)400, (short)175);
	}	catch (Exception e)	{
	}
}

/**
 * Keeps FPLMN entries whose first two bytes equal MCC_KOR, compacted to the front, and pads the
 * rest with 0xFF. E.g. entries [match A, other, match B] give valid_cnt 2 and a file starting A, B
 * followed by 54 bytes of 0xFF.
 */
private void remove_not_450_at_fplmn()	{
// not 450 -> erase
	short valid_cnt = (short)0;
	short max_cnt = (short)(LEN_EF_FPLMN/3);

	try	{
		fv_adf.select(FID_ADF);
		fv_adf.select(FID_FPLMN);
		// EEP_VAR is reused as scratch here, so any profile image loaded earlier is lost.
		fv_adf.readBinary((short)0, EEP_VAR, (short)0, LEN_EF_FPLMN);
		for ( short i = 0; i < (short)(max_cnt*3); i += 3 ) {
			if ( Util.arrayCompare(EEP_VAR, i, MCC_KOR, SHORT_ZERO, (short)MCC_KOR.length) == 0 )	{
				Util.arrayCopyNonAtomic(EEP_VAR, i, RAM_VAR, (short)(valid_cnt*3), (short)3);
				valid_cnt++;
			}
		}
		Util.arrayFillNonAtomic(EEP_VAR, SHORT_ZERO, (short)LEN_EF_FPLMN, (byte)0xFF);
		fv_adf.updateBinary((short)0, EEP_VAR, (short)0, (short)LEN_EF_FPLMN);
		if ( valid_cnt > 0 )	{
			fv_adf.updateBinary((short)0, RAM_VAR, (short)0, (short)((valid_cnt)*3));
		}

	}	catch (Exception excp)	{
	}
}

/**
 * Returns the qualifier of the refresh-file entry whose file list matches FILE_LIST_OBJECT's path.
 * Entries are qualifier, length, data; e.g. with total 9 it compares RAM_VAR[3..8] with 3F00 7FFF
 * 6F07. A total over 32, a negative total or a read error yield 0x02; with no match the last
 * qualifier read is returned.
 */
private byte get_qualifier()	{
	byte tot_len, i, tlv_len;
	byte qualifier = (byte)0x02;
	try	{
		fv_mf.select(FID_MF);
		fv_mf.select(FID_EF_REFRESH);
		fv_mf.readBinary(SHORT_ZERO, RAM_VAR, SHORT_ZERO, (short)32);
		tot_len = RAM_VAR[0];

		if ( tot_len > (byte)32 )	{
			return qualifier;
		}

		i = 1;
		// qualifier(1byte) + len(1byte) + file list
		while ( i < tot_len )	{
			qualifier = RAM_VAR[i];
			tlv_len = RAM_VAR[i+1];
			if ( Util.arrayCompare(RAM_VAR, (short)(i+2), FILE_LIST_OBJECT, (short)1, (short)(FILE_LIST_OBJECT.length-1)) == 0 )
			{
				return qualifier;
			}
			i += (2+tlv_len);
		}
	}	catch (Exception excp)	{
		return (byte)0x02;
	}
	return qualifier;
}

/**
 * Prunes FPLMN, then sends REFRESH (type 1, to the terminal 0x82) with the qualifier from
 * get_qualifier and FILE_LIST_OBJECT as the file list. If that fails and RESET_FLAG is 1, event
 * 123 is enabled so processToolkit retries later.
 */
private void send_refresh()	{
	try	{
		// sending discard list at first
		remove_not_450_at_fplmn();

		ProactiveHandler proHdr = ProactiveHandlerSystem.getTheHandler();
		// sending discard list
		remove_not_450_at_fplmn();
		byte qualifier = get_qualifier();
		proHdr.init((byte) 1, (byte) qualifier, (byte) 0x82);
		proHdr.appendTLV((byte)(0x12), FILE_LIST_OBJECT, SHORT_ZERO, (short)FILE_LIST_OBJECT.length);
		proHdr.send();
	} catch (Exception e)	{
		if ( RESET_FLAG[0] == (byte)1 ) {
			// retry the refresh later through event 123
			registry.setEvent((short)123);
		}
	}
}

/**
 * Shows len bytes of msg with DISPLAY TEXT, using the same qualifier and destination as
 * display_text.
 */
private void DEBUG( byte[] msg, short offset, short len)	{
	ProactiveHandler pro_hdr = ProactiveHandlerSystem.getTheHandler();
	pro_hdr.initDisplayText((byte) 0x01, (byte) 0x04, msg, offset, len);
	pro_hdr.send();
}

/**
 * Puts a profile label in RAM_VAR and returns its length, or 0 when the flag byte is 0, the label
 * length exceeds 20 or a read fails. The label at 554 is shifted left past its length byte, then
 * addtional_msg is appended; e.g. length 4 plus SELECTED_MESSAGE gives 13.
 */
private byte make_spon_msg(short fid, byte[] addtional_msg)	{
	byte len = (byte)0;

	try	{
		fv_mf.select(FID_MF);
		fv_mf.select(fid);

		// These 21 bytes are read only to test the flag in byte 0; the label read below replaces
		// them.
		fv_mf.readBinary((short)0, RAM_VAR, SHORT_ZERO, LEN_ALPAH_STR);
		if ( RAM_VAR[0] == (byte)0x00 )	{
			return (byte)0;
		}
		fv_mf.readBinary((short)554, RAM_VAR, SHORT_ZERO, LEN_ALPAH_STR);
		len = RAM_VAR[0];

		if ( (short)(len & 0xFF) > (short)20 )	{
			return (byte)0;
		}
	}	catch (Exception excp)	{
		return (byte)0;
	}

	Util.arrayCopyNonAtomic(RAM_VAR, (short)1, RAM_VAR, SHORT_ZERO, (short)len);

	if ( addtional_msg == null )	{
		return len;
	}

	Util.arrayCopyNonAtomic(addtional_msg, (short)0, RAM_VAR, (byte)len, (short)addtional_msg.length);
	len = (byte)(len + addtional_msg.length);
	return len;
}

// 1: automatic, 2: retry, 3..6: selected master/sponsor IMSI
private void display_text(byte opt)	{
	short len_msg = (short)0;
	byte[] msg = RAM_VAR;

	ProactiveHandler proHdr = ProactiveHandlerSystem.getTheHandler();

	if ( opt == (byte)1 )	{
		msg = AUTO_MESSAGE;
		len_msg = (short)AUTO_MESSAGE.length;
	}	else if ( opt == (byte)2 )	{
		msg = RETRY_TO_SEARCH;
		len_msg = (short)RETRY_TO_SEARCH.length;
	}	else if ( opt == (byte)3 )	{
		// Options 3 to 6 leave msg as RAM_VAR, which make_spon_msg fills; a 0 result sends DISPLAY
		// TEXT with empty text.
		len_msg = (short)make_spon_msg(FID_EF_MASTER_IMSI, SELECTED_MESSAGE);
	}	else if ( opt == (byte)4 )	{
		len_msg = (short)make_spon_msg(FID_EF_SPON_IMSI_1, SELECTED_MESSAGE);
	}	else if ( opt == (byte)5 )	{
		len_msg = (short)make_spon_msg(FID_EF_SPON_IMSI_2, SELECTED_MESSAGE);
	}	else if ( opt == (byte)6 )	{
		len_msg = (short)make_spon_msg(FID_EF_SPON_IMSI_3, SELECTED_MESSAGE);
	}	else	{
		return;
	}

	proHdr.initDisplayText((byte) 0x01, (byte) 0x04, msg, (short)0, len_msg);
	proHdr.send();
}

/**
 * If the first PLMN starts with MCC_KOR the home profile is enforced. Otherwise manual mode forces
 * its profile, and automatic mode asks r_table.find, falling back to get_lowest_priority_imsi on
 * OPT_NOTHING. Each branch switches and refreshes only when compare_with_current_imsi reports a
 * different IMSI.
 */
private void provide_plmn_list_event()	{
	EnvelopeHandler env_hdr = EnvelopeHandlerSystem.getTheHandler();
	short plmn_cnt = env_hdr.findAndCopyValue((byte) 0x70, EEP_VAR, SHORT_ZERO);
	byte r_mode;

	// Bytes to PLMN count, e.g. 9 bytes give 3 PLMNs; a remainder is dropped.
	plmn_cnt /= 3;

	// Only the first PLMN of the list decides the home case.
	if ( Util.arrayCompare(EEP_VAR, SHORT_ZERO, MCC_KOR, SHORT_ZERO, (short)MCC_KOR.length) == 0 )	{
		if ( ! compare_with_current_imsi(OPT_HOME) )	{
			save_imsi_and_oplmn(OPT_HOME);
			send_refresh();
		}
		return;
	}

	r_mode = gset_roming_opt(OPT_READ, (byte)0);
	if ( r_mode != RO_AUTO_MODE )   {
		// The low nibble is the profile index: 0x10 gives home (0), 0x13 sponsor 3.
		r_mode = (byte)(r_mode & 0x0F);
		if ( ! compare_with_current_imsi(r_mode) )	{
			save_imsi_and_oplmn(r_mode);
			send_refresh();
		}
		return;
	}
	
	// find works on the PLMN list still held in EEP_VAR, so it must run before save_imsi_and_oplmn
	// reloads that buffer.
	short ret = r_table.find(EEP_VAR, plmn_cnt);

	if ( ret == OPT_NOTHING ) {
		ret = r_table.get_lowest_priority_imsi();
		if ( ! compare_with_current_imsi((byte)ret) )	{
			save_imsi_and_oplmn((byte)ret);
			send_refresh();
		}
		return;
	}
	if ( ! compare_with_current_imsi((byte)ret) )	{
		save_imsi_and_oplmn((byte)ret);
		send_refresh();
	}
}

/**
 * Overwrites EF LOCI with INIT_LOCI; errors are ignored.
 */
private void clear_ef_loci()	{
	try	{
		fv_adf.select(FID_ADF);
		fv_adf.select(FID_LOCI);
		fv_adf.updateBinary((short)0, INIT_LOCI, (short)0, (short)INIT_LOCI.length);
	}	catch (Exception e)	{
	}
}

/**
 * LOCI bytes 4-10 land in RAM_VAR 20-26, so the location area starts at 20 and the update status
 * is RAM_VAR[26]. An area beginning with MCC_KOR restores the home profile; otherwise only status
 * 2 or 3 with a known area leads to the manual or lowest-priority profile.
 */
private void ef_loci_update_event()	{
	byte l_status;

	try	{
		fv_adf.select(FID_ADF);
		fv_adf.select(FID_LOCI);
		fv_adf.readBinary((short)4, RAM_VAR, (short)20, (short)7); // lai ~ update status
		l_status = RAM_VAR[26];
	}	catch (Exception e)	{
		return;
	}
	// Only the low three bits count, e.g. 0x0B becomes 3.
	l_status = (byte)(l_status & 0x07);
	byte r_mode;
	short ret;

	// Back in MCC_KOR with another IMSI active, the master copy is restored and the mode is reset
	// to automatic.
	if ( Util.arrayCompare(RAM_VAR, (short)20, MCC_KOR, SHORT_ZERO, (short)MCC_KOR.length) == (byte)0 )	{
		if ( ! compare_with_current_imsi(OPT_HOME) )	{
			// update_locationInformation also writes automatic mode, so a manual choice is cleared
			// when home is restored here.
			update_locationInformation();
			send_refresh();
		}
		return;
	}

	if (l_status != (byte)2 && l_status != (byte)3)	{
		return;
	}

	if (Util.arrayCompare(RAM_VAR, (short)20, MCC_UNKNOWN, SHORT_ZERO, (short)MCC_UNKNOWN.length) == (byte)0 )	{
		return;
	}

	r_mode = gset_roming_opt(OPT_READ, (byte)0);
	if ( r_mode != RO_AUTO_MODE )   {
		r_mode = (byte)(r_mode & 0x0F);
		if ( ! compare_with_current_imsi(r_mode) )	{
			save_imsi_and_oplmn(r_mode);
			send_refresh();
		}
		return;
	}
	// Automatic mode here skips r_table.find and takes the lowest-priority profile directly.
	ret = r_table.get_lowest_priority_imsi();
	if ( ! compare_with_current_imsi((byte)ret) )	{
		save_imsi_and_oplmn((byte)ret);
		send_refresh();
	}
}

/**
 * Like the LOCI path without the MCC check: PSLOCI byte 13 is the status read into RAM_VAR[20],
 * and status 2 or 3 leads to the manual profile or the lowest-priority one.
 */
private void ef_psloci_update_event()	{
	byte l_status;
	byte r_mode;
	short ret;

	try	{
		fv_adf.select(FID_ADF);
		fv_adf.select(FID_PSLOCI);
		fv_adf.readBinary((short)13, RAM_VAR, (short)20, (short)1);
		l_status = RAM_VAR[20];
	}	catch (Exception e)	{
		return;
	}
	l_status = (byte)(l_status & 0x07);

	if (l_status != (byte)2 && l_status != (byte)3)	{
		return;
	}

	r_mode = gset_roming_opt(OPT_READ, (byte)0);
	if ( r_mode != RO_AUTO_MODE )   {
		r_mode = (byte)(r_mode & 0x0F);
		if ( ! compare_with_current_imsi(r_mode) )	{
			save_imsi_and_oplmn(r_mode);
			send_refresh();
		}
		return;
	}
	ret = r_table.get_lowest_priority_imsi();
	if ( ! compare_with_current_imsi((byte)ret) )	{
		save_imsi_and_oplmn((byte)ret);
		send_refresh();
	}
}

/**
 * Applies a manual roaming mode right after the mode file changes; automatic mode does nothing and
 * leaves selection to the next PLMN or location event.
 */
private void update_ef_roaming_event()	{
	byte r_mode;

	r_mode = gset_roming_opt(OPT_READ, (byte)0);
	if ( r_mode != RO_AUTO_MODE )   {
		r_mode = (byte)(r_mode & 0x0F);
		if ( ! compare_with_current_imsi(r_mode) )	{
			save_imsi_and_oplmn(r_mode);
			send_refresh();
		}
		return;
	}
}

/**
 * Writes the 60-byte INIT_FPLMN template over EF FPLMN; errors are ignored.
 */
private void clear_ef_fplmn()	{
	short valid_cnt = (short)0;
	short max_cnt = (short)(LEN_EF_FPLMN/3);

	try	{
		fv_adf.select(FID_ADF);
		fv_adf.select(FID_FPLMN);
		fv_adf.updateBinary(SHORT_ZERO, INIT_FPLMN, SHORT_ZERO, (short)INIT_FPLMN.length);
	}	catch (Exception e)	{
	}
}

private void clear_ef_psloci()	{
	try	{
		fv_adf.select(FID_ADF);
		fv_adf.select(FID_PSLOCI);
		fv_adf.updateBinary(SHORT_ZERO, INIT_PSLOCI, SHORT_ZERO, (short)INIT_PSLOCI.length);
	}	catch (Exception e)	{
	}
}

/**
 * Sets automatic mode and copies the home profile into the ADF; callers follow it with
 * send_refresh.
 */
private void update_locationInformation()	{
	gset_roming_opt(OPT_WRITE, (byte)0);
	save_imsi_and_oplmn(OPT_HOME);
}

/**
 * Checks RAM_VAR 20-21, so the caller must have copied location information to offset 20 first.
 */
private boolean Is_MCC_KOR()	{
	short i = 0;
	if ( Util.arrayCompare(RAM_VAR, (short)20, MCC_KOR, i, (short)MCC_KOR.length) == 0 )	{
		return true;
	}
	return false;
}

/**
 * Returns false at once if EF IMSI already matches the master copy. Status 0 takes location
 * information from the envelope; status 1 fetches it with PROVIDE LOCAL INFORMATION (type 0x26,
 * qualifier 0). Returns true only when that information starts with MCC_KOR.
 */
private boolean Is_update_locationInformation()	{
	if ( compare_with_current_imsi(OPT_HOME) )	{
		return false;
	}

	// Zeroing first means a missing status tag reads as status 0, which then also needs the
	// location tag to be present.
	Util.arrayFillNonAtomic(RAM_VAR, (short)0, (short)RAM_VAR.length, (byte)0);
	USATEnvelopeHandler env_hdr = USATEnvelopeHandlerSystem.getTheHandler();
	env_hdr.findAndCopyValue((byte) 0x1B, RAM_VAR, (short)0);

	// location status
	if ( RAM_VAR[0] == (byte)0x00 && env_hdr.findTLV((byte) 0x13, (byte) 1) != 0 )	{// normal service
		env_hdr.findAndCopyValue((byte) 0x13, RAM_VAR, (short)20);
		if (Is_MCC_KOR()) {
			return true;
		}
	}	else if ( RAM_VAR[0] == (byte)0x01 ) {// limited service
		ProactiveHandler proHdr = ProactiveHandlerSystem.getTheHandler();
		proHdr.clear();
		// Qualifier 0 equals PROVIDE_LOCAL_INFORMATION_LOCI_CURRENT_NAA; the response's 0x13 tag
		// is parsed like the envelope's.
		proHdr.init((byte) 0x26, (byte) 0x00, (byte) 0x82);
		proHdr.send();

		ProactiveResponseHandler rspHdr = ProactiveResponseHandlerSystem.getTheHandler();
		if (rspHdr.findTLV((byte) 0x13, (byte)1) != 0) {
			rspHdr.findAndCopyValue((byte) 0x13, RAM_VAR, (short)20);
			if (Is_MCC_KOR()) {
				return true;
			}
		}
	}
	return false;
}

/**
 * True when the low nibble of EF IMSI byte 4 is 9; every event path that can switch profiles
 * returns early then. A read error gives false, so switching goes ahead.
 */
private boolean check_msin_is_nine()	{
	try	{
		fv_adf.select(FID_ADF);
		fv_adf.select(FID_IMSI);
		fv_adf.readBinary(SHORT_ZERO, RAM_VAR, SHORT_ZERO, LEN_EF_IMSI);
	}	catch (Exception e)	{
		return false;
	}

	if ( (byte)(RAM_VAR[4] & 0x0F) == (byte)9 )	{
		return true;
	}
	return false;
}

/**
 * Profile download and first command after ATR drop a pending retry. Unrecognized envelopes and
 * location status downloads skip when check_msin_is_nine holds or a retry is pending, then ensure
 * the master profile and table exist before switching. Event 7 runs the menu; event 123 retries a
 * failed REFRESH.
 */
@Override
public void processToolkit(short event) {
	USATEnvelopeHandler env_hdr;
	ProactiveResponseHandler rspHdr;

	switch ( event )	{
		case 1 :	// profile download
			// Falls through into case 127, so a profile download also clears event 123.
			RESET_FLAG[0] = (byte)0x01;
		case 127 :	// first command after ATR
			if ( registry.isEventSet((short)123) )	{
				registry.clearEvent((short)123);
			}
			return;

		case -1 :	// unrecognized envelope
			if ( check_msin_is_nine() )	{
				return;
			}
			// While event 123 is set a REFRESH is still pending, so new envelopes are ignored
			// until it is sent.
			if ( registry.isEventSet((short)123) )	{
				return;
			}
			
			env_hdr = USATEnvelopeHandlerSystem.getTheHandler();
			if ( env_hdr.findTLV((byte) 0x70, (byte) 1) != 0 )	{
				RAM_VAR_ENV[0] = OPT_ENVELOPE_RECEIVED;
				// PLMN list data
				short len_value = env_hdr.getValueLength();

				// Fewer than 3 bytes is less than one PLMN entry.
				if ( len_value < 3 )	{
					return;
				}

				// Seeds the master file from the live ADF when its priority is not 1, otherwise
				// rebuilds only an invalidated table; the same block guards every switching path.
				if ( r_table.read_priority(FID_EF_MASTER_IMSI) != 1 )	{
					update_home_imsi();
					r_table.create_roaming_table();
				}	else if ( ! r_table.is_initialized() ) {
					r_table.create_roaming_table();
				}

				// get PLMN list
				provide_plmn_list_event();
				return;
			}	else if ( env_hdr.findTLV((byte) 0x78, (byte) 1) != 0 ) {
				// EF update envelope

				short fid = env_hdr.getValueShort((short)0);

				// The first two value bytes of the 0x78 TLV give the updated file id; ids other
				// than these four are ignored.
				switch ( fid )	{
					case FID_EF_MASTER_IMSI :
						if ( r_table.is_initialized() ) {
							// Invalidating the table makes the next guarded path rebuild it from
							// the changed master file.
							r_table.set_initflag(false);
						}
						return;
					case FID_EF_ROAMING :
						if ( r_table.read_priority(FID_EF_MASTER_IMSI) != 1 )	{
							update_home_imsi();
							r_table.create_roaming_table();
						}	else if ( ! r_table.is_initialized() ) {
							r_table.create_roaming_table();
						}
						update_ef_roaming_event();
						return;
					case FID_LOCI :
					case FID_PSLOCI :
						if ( r_table.read_priority(FID_EF_MASTER_IMSI) != 1 )	{
							update_home_imsi();
							r_table.create_roaming_table();
						}	else if ( ! r_table.is_initialized() ) {
							r_table.create_roaming_table();
						}

						if ( fid == FID_LOCI )	{
							ef_loci_update_event();
						}	else if ( fid == FID_PSLOCI ) {
							ef_psloci_update_event();
						}
						return;
				}
			}
			return;
		case 15 :	// location status download
			if ( check_msin_is_nine() )	{
				return;
			}
			if ( registry.isEventSet((short)123) )	{
				return;
			}
			if ( r_table.read_priority(FID_EF_MASTER_IMSI) != 1 )	{
				update_home_imsi();
				r_table.create_roaming_table();
			}	else if ( ! r_table.is_initialized() ) {
				r_table.create_roaming_table();
			}
			
			env_hdr = USATEnvelopeHandlerSystem.getTheHandler();
			// Without a location status TLV nothing happens.
			if ( env_hdr.findTLV((byte) 0x1B, (byte) 1) != 0 )	{
				if ( Is_update_locationInformation() )	{
					update_locationInformation();
					send_refresh();
				}
			}
			break;
		case 7 :	// menu selection
			try	{
				ProactiveHandler proHdr = ProactiveHandlerSystem.getTheHandler();
				proHdr.clear();
				// SELECT ITEM (type 0x24) to the terminal, with Automatic as item 1 and Manual as
				// item 2.
				proHdr.init((byte) 0x24, (byte) 0x81, (byte) 0x82);
				proHdr.appendTLV((byte) 0x0F, (byte) ITEMID_AUTO, MENU_TITLE1, (short)0, (short)MENU_TITLE1.length);
				proHdr.appendTLV((byte) 0x0F, (byte) ITEMID_MANUAL, MENU_TITLE2, (short)0, (short)MENU_TITLE2.length);
				byte	resp = proHdr.send();

				// Results of 0x20 or more end the menu without touching the roaming mode.
				if ( resp >= 0x20 )	{
					return;
				}

				rspHdr = ProactiveResponseHandlerSystem.getTheHandler();
				byte itemID = rspHdr.getItemIdentifier();
				byte mode;
				short len;

				switch ( itemID )	{
					case ITEMID_AUTO :
						// Automatic only records mode 0; no switch happens until the next PLMN or
						// location event.
						gset_roming_opt(OPT_WRITE, RO_AUTO_MODE);
						display_text((byte)1);
						break;
					case ITEMID_MANUAL :
						auto_update_mode = false;
						if ( check_msin_is_nine() )	{
							return;
						}
						proHdr = ProactiveHandlerSystem.getTheHandler();
						proHdr.clear();
						// manual mode
						proHdr.init((byte) 0x24, (byte) 0x81, (byte) 0x82);
						// Only profiles with a non-zero flag and a label of at most 20 bytes get
						// an item; item n still stands for profile index n-1 when earlier items
						// are missing.
						len = make_spon_msg(FID_EF_MASTER_IMSI, null);
						if ( len != 0 )	{
							proHdr.appendTLV((byte) 0x0F, (byte) 1, RAM_VAR, (short)0, (short)len);
						}
						len = make_spon_msg(FID_EF_SPON_IMSI_1, null);
						if ( len != 0 )	{
							proHdr.appendTLV((byte) 0x0F, (byte) 2, RAM_VAR, (short)0, (short)len);
						}
						len = make_spon_msg(FID_EF_SPON_IMSI_2, null);
						if ( len != 0 )	{
							proHdr.appendTLV((byte) 0x0F, (byte) 3, RAM_VAR, (short)0, (short)len);
						}
						len = make_spon_msg(FID_EF_SPON_IMSI_3, null);
						if ( len != 0 )	{
							proHdr.appendTLV((byte) 0x0F, (byte) 4, RAM_VAR, (short)0, (short)len);
						}
						resp = proHdr.send();

						if ( resp >= 0x20 )	{
							return;
						}

						rspHdr = ProactiveResponseHandlerSystem.getTheHandler();
						itemID = rspHdr.getItemIdentifier();
						// E.g. item 3 gives mode 2, stored as 0x12, and display option 5.
						mode = (byte)(itemID - (byte)1);
						gset_roming_opt(OPT_WRITE, (byte)(RO_MANUAL_LGU | mode));

						if ( r_table.read_priority(FID_EF_MASTER_IMSI) != 1 )	{
							update_home_imsi();
							r_table.create_roaming_table();
						}	else if ( ! r_table.is_initialized() ) {
							r_table.create_roaming_table();
						}

						if ( ! compare_with_current_imsi((byte)mode) )	{
							save_imsi_and_oplmn((byte)mode);
							send_refresh();
						}
						// Display
						display_text((byte)(itemID + (byte)3 - 1));
						break;
				}
			}	catch (Exception e)	{}
			break;
		case 123 :	// pending refresh retry
			// Cleared before sending, so a second failure can set it again through send_refresh.
			registry.clearEvent((short)123);
			send_refresh();
			break;
		default :
			break;
	}
}

/**
 * Answers only INS 0x42: the received data is echoed back, and exactly two bytes are also stored
 * as g_refresh_qulifier; other instructions return with no data.
 */
@Override
public void process(APDU apdu) {
	byte[] buffer = apdu.getBuffer();

	byte ins = buffer[ISO7816.OFFSET_INS];
	if ( ins == (byte)0x42 )	{
		short len = apdu.setIncomingAndReceive();
		if ( len == 2 ) {
			g_refresh_qulifier = Util.getShort(buffer, ISO7816.OFFSET_CDATA);
		}
		apdu.setOutgoingAndSend((short)ISO7816.OFFSET_CDATA, len);
	}
}
}
