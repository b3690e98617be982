package com.sun.javacard.impl;

import com.sun.javacard.installer.ISDInterface;
import com.sun.javacard.installer.Installer;
import com.caltevio.remote.tls.BipException;
import com.caltevio.remote.tls.TLSException;
import com.caltevio.remote.tls.TLSSession;
import com.caltevio.uicc.SecurityDomainByOTA;

import com.caltevio.javacard.security.PSKTLSKey;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.AID;
import javacard.framework.Shareable;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.Key;
import javacard.security.KeyBuilder;
import javacard.security.RSAPublicKey;
import javacard.security.Signature;

import lorvozo.crypto.Cipher;

import org.globalplatform.Application;
import org.globalplatform.Personalization;
import org.globalplatform.SecureChannel;

import visa.openplatform.ProviderSecurityDomain;

/**
 * The issuer security domain (GlobalPlatform card manager). It is created at the first power-up
 * from the card profile with the key sets the profile gives it, and handles the card management
 * commands: INITIALIZE UPDATE and EXTERNAL AUTHENTICATE open an SCP02 secure channel session;
 * every other command is unwrapped by the secure channel (C-MAC, C-DEC) before it is processed.
 * STORE DATA loads key sets, GET DATA reads the key information template, INSTALL, LOAD and DELETE
 * go to the installer, which runs in the runtime's context; DELETE of a key goes to the applet
 * manager. After INSTALL [for personalization] the STORE DATA commands that follow, up to the last
 * block, go unwrapped to that applet (GlobalPlatform Application or Personalization).
 * Created by INSTALL with the Security Domain privilege, the class is a supplementary security
 * domain: its own key sets (at most MAX_KEYSET_COUNT_OF_SSD) and SCP02 session. Its first key set
 * comes by STORE DATA through the security domain it is associated with, after INSTALL [for
 * personalization] of it (processData); the domain is then PERSONALIZED.
 * Over the air (SecurityDomainByOTA, through getShareableInterfaceObject) it hands its OTA keys and
 * counters to the secured packet layer and runs the commands of a RAM script (processRAMbySIO).
 * The card profile may give a domain, by its AID, its own keys of key version numbers 70 to 7F (key
 * identifier 01): 70 verifies delegated management tokens, 71 generates receipts, 73 verifies DAP
 * signatures and 74 deciphers a ciphered load file data block.
 */
public class IssuerSecurityDomain extends Applet
		implements SecurityDomain, ISDInterface, DAPVerifier, Application, SecurityDomainByOTA {

	private static final byte INS_INITIALIZE_UPDATE = (byte) 0x50;
	private static final byte INS_EXTERNAL_AUTHENTICATE = (byte) 0x82;
	private static final byte INS_GET_DATA = (byte) 0xCA;
	private static final byte INS_STORE_DATA = (byte) 0xE2;
	private static final byte INS_DELETE = (byte) 0xE4;
	private static final byte INS_INSTALL = (byte) 0xE6;
	private static final byte INS_LOAD = (byte) 0xE8;

	/** INSTALL P1 (b8, more commands follow, masked off). */
	private static final byte FOR_LOAD = (byte) 0x02;
	private static final byte FOR_INSTALL = (byte) 0x04;
	private static final byte FOR_MAKE_SELECTABLE = (byte) 0x08;
	private static final byte FOR_INSTALL_AND_MAKE_SELECTABLE = (byte) 0x0C;
	private static final byte FOR_EXTRADITION = (byte) 0x10;
	private static final byte FOR_PERSONALIZATION = (byte) 0x20;
	private static final byte FOR_REGISTRY_UPDATE = (byte) 0x40;

	/** GET DATA P1P2 of the key information template. */
	private static final short TAG_KEY_INFORMATION_TEMPLATE = (short) 0x00E0;

	/** Security level bits (GlobalPlatform SecureChannel). */
	private static final byte AUTHENTICATED = (byte) 0x80;
	private static final byte C_MAC = (byte) 0x01;

	/** Life cycle state of a security domain with its keys. */
	private static final byte PERSONALIZED = (byte) 0x0F;

	/** Card profile record of the first key set: [KVN][ENC 16][MAC 16][DEK 16]. */
	private static final short PROFILE_KEYSET = (short) 0x0300;
	private static final short KEY_LENGTH = 16;

	/** Card profile record of a domain's key: [domain AID LV][KVN][key type][value LV][RSA exponent LV]. */
	private static final short PROFILE_KEY = (short) 0x0400;
	/** Key version numbers of the domain's own keys (GlobalPlatform). */
	private static final byte KVN_TOKEN = (byte) 0x70;
	private static final byte KVN_RECEIPT = (byte) 0x71;
	private static final byte KVN_DAP = (byte) 0x73;
	private static final byte KVN_LFDB = (byte) 0x74;
	/** Key types of the profile's keys (GlobalPlatform): 3DES, AES, RSA public key (modulus). */
	private static final byte KEY_TYPE_AES = (byte) 0x88;
	private static final byte KEY_TYPE_RSA_PUBLIC = (byte) 0xA1;
	/** DAP algorithms as DAPBlock knows them: RSA, 3DES and AES. */
	private static final byte DAP_RSA = (byte) 10;
	private static final byte DAP_DES = (byte) 20;
	private static final byte DAP_AES = (byte) 18;
	private static final short SHA_HASH_LENGTH = 20;

	/** The installer's index of the ISD: the final application is the ISD's until given away. */
	private static final byte ISD_INDEX = (byte) 1;

	private final KeyManager keyManager;
	private final SCP02 secureChannel;
	private final OP_SCP02 providerSecurityDomain;
	private byte myIndex;
	private byte finalAppIndex;
	private byte restrictParam;
	private byte expectedIns;
	/** Key diversification data of the INITIALIZE UPDATE response: the keys are not diversified. */
	private final byte[] keyDerivationData;
	/** Issuer and card image numbers, as GET DATA gives them (tag, length, value): none. */
	private final byte[] iin;
	private final byte[] cin;
	/** The applet of the last INSTALL [for personalization], until the last STORE DATA block. */
	private Object personalizedApplet;
	/** The TLS half of SecurityDomainByOTA, made on its first use. */
	private TLSSession tlsSession;
	/** The domain's keys of key version numbers 70 to 7F, by the low nibble; null where it has none. */
	private final Key[] ccmKeys;
	/** The signature engine of each key but that of 74, by the same index. */
	private final Signature[] ccmSignatures;
	/** The cipher of the key 74, in decrypt mode. */
	private Cipher lfdbCipher;
	/** Counts the receipts the domain has generated. */
	private short confirmationCounter;
	/** The confirmation data, then the receipt; the token's header. */
	private final byte[] ccmWork;

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new IssuerSecurityDomain().register();
	}

	private IssuerSecurityDomain() {
		myIndex = PrivAccess.getCurrentAppID();
		keyManager = new KeyManager(myIndex == ISD_INDEX ? KeyManager.MAX_KEYSET_COUNT_OF_ISD
				: KeyManager.MAX_KEYSET_COUNT_OF_SSD);
		secureChannel = new SCP02(keyManager);
		providerSecurityDomain = new OP_SCP02(secureChannel, keyManager);
		finalAppIndex = ISD_INDEX;
		expectedIns = (byte) -1;
		keyDerivationData = new byte[10];
		iin = new byte[] { 0x00, 0x42, 0x00 };
		cin = new byte[] { 0x00, 0x45, 0x00 };
		ccmKeys = new Key[16];
		ccmSignatures = new Signature[16];
		ccmWork = new byte[32];
		storeProfileKeys();
		if (myIndex != ISD_INDEX) {
			return;
		}
		byte[] buf = APDU.getCurrentAPDUBuffer();
		for (short n = 1; NativeMethods.getCardProfile(buf, (short) (PROFILE_KEYSET | n)) != 0; n++) {
			if (buf[0] >= (byte) 0x40 && buf[0] <= (byte) 0x4F) {
				continue; // a TLS key set: storeProfileTlsKeySets
			}
			KeySet keySet = new KeySet(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY);
			for (byte i = 1; i <= 3; i++) {
				((DESKey) keySet.getKey(i)).setKey(buf, (short) (1 + (i - 1) * KEY_LENGTH));
			}
			keySet.keyVersion = buf[0];
			keyManager.storeKeySet(keySet);
		}
		Util.arrayFillNonAtomic(buf, (short) 0, (short) (1 + 3 * KEY_LENGTH), (byte) 0);
		AppletMgr.setAppState(myIndex, PERSONALIZED);
		// the load files of the card's ROM, which no security domain has, are the issuer's
		PackageEntry[] packages = PackageMgr.getPackageEntry();
		for (short i = 0; i < PackageMgr.MAX_PACKAGES; i++) {
			if (packages[i] != null && packages[i].getSDIndex() == AppletMgr.APP_NULL) {
				packages[i].setSDIndex(myIndex);
			}
		}
		Installer.getInstance().setISD(this);
	}

	/**
	 * Takes the card profile's keys of this domain (the AID being installed): an RSA public key
	 * (modulus and exponent), a 3DES or an AES key, each under its key version number.
	 */
	private void storeProfileKeys() {
		byte[] rec = new byte[(short) 256];
		byte aidLen = AppletMgr.appletMgrVars[AppletMgr.OFFSET_APP_BEING_INSTALLED_AID_LEN];
		for (short n = 1; NativeMethods.getCardProfile(rec, (short) (PROFILE_KEY | n)) != 0; n++) {
			if (rec[0] != aidLen || Util.arrayCompare(rec, (short) 1, AppletMgr.appletMgrVars, (short) 0, aidLen) != 0) {
				continue;
			}
			short off = (short) (1 + aidLen);
			byte i = (byte) (rec[off] & 0x0F);
			byte type = rec[(short) (off + 1)];
			short len = (short) (rec[(short) (off + 2)] & 0xFF);
			off += 3;
			Key key;
			if (type == KEY_TYPE_RSA_PUBLIC) {
				RSAPublicKey rsa = (RSAPublicKey) KeyBuilder.buildKey(KeyBuilder.TYPE_RSA_PUBLIC, (short) (len * 8), false);
				rsa.setModulus(rec, off, len);
				off += len;
				rsa.setExponent(rec, (short) (off + 1), rec[off]);
				key = rsa;
			} else if (type == KEY_TYPE_AES) {
				key = KeyBuilder.buildKey(KeyBuilder.TYPE_AES, (short) (len * 8), false);
				((AESKey) key).setKey(rec, off);
			} else {
				key = KeyBuilder.buildKey(KeyBuilder.TYPE_DES, (short) (len * 8), false);
				((DESKey) key).setKey(rec, off);
			}
			ccmKeys[i] = key;
			if (i == (KVN_LFDB & 0x0F)) {
				lfdbCipher = Cipher.getInstance(type == KEY_TYPE_AES ? Cipher.ALG_AES_CBC_ISO9797_M2
						: Cipher.ALG_DES_CBC_ISO9797_M2, true);
				lfdbCipher.init(key, Cipher.MODE_DECRYPT);
			} else {
				ccmSignatures[i] = Signature.getInstance(type == KEY_TYPE_RSA_PUBLIC ? Signature.ALG_RSA_SHA_PKCS1
						: type == KEY_TYPE_AES ? Signature.ALG_AES_CMAC_128 : Signature.ALG_DES_MAC8_ISO9797_1_M2_ALG3, true);
			}
		}
	}

	/** @return the domain's key of that version number (70 to 7F), or null */
	private Key ccmKey(byte kvn) {
		return ccmKeys[(byte) (kvn & 0x0F)];
	}

	/** Whether the profile's TLS key sets have been stored (once: one deleted later stays deleted). */
	private boolean tlsKeySetsStored;

	/**
	 * Stores the TLS key sets (KVN 40 to 4F, SCP81) of the card profile that the key manager does
	 * not hold yet, when the security domain's TLS part is first set up: the first two keys of
	 * each are the pre-shared keys of key identifiers 01 and 02.
	 */
	void storeProfileTlsKeySets() {
		if (tlsKeySetsStored) {
			return;
		}
		tlsKeySetsStored = true;
		byte[] buf = new byte[(short) (1 + 3 * KEY_LENGTH)];
		for (short n = 1; NativeMethods.getCardProfile(buf, (short) (PROFILE_KEYSET | n)) != 0; n++) {
			if (buf[0] < (byte) 0x40 || buf[0] > (byte) 0x4F || keyManager.findKeySet(buf[0]) != null) {
				continue;
			}
			KeySet keySet = new KeySet((byte) 1);
			for (byte i = 1; i <= 2; i++) {
				((PSKTLSKey) keySet.setTlsKey(i, PSKTLSKey.TYPE_TLS_PSK_KEY, (short) (KEY_LENGTH * 8)))
						.setKey(buf, (short) (1 + (i - 1) * KEY_LENGTH));
			}
			keySet.keyVersion = buf[0];
			keyManager.storeTlsKeySet(keySet);
		}
	}

	/** A new selection ends the secure channel session. */
	public boolean select() {
		secureChannel.resetSecurity();
		personalizedApplet = null;
		return true;
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}
		byte[] buf = apdu.getBuffer();
		byte cla = buf[ISO7816.OFFSET_CLA];
		byte ins = buf[ISO7816.OFFSET_INS];
		if (ins == INS_INITIALIZE_UPDATE || ins == INS_EXTERNAL_AUTHENTICATE) {
			short len = secureChannel.processSecurity(apdu);
			if (len != 0) {
				apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, len);
			}
			return;
		}
		boolean secured = (cla & (byte) 0x04) != 0;
		short lc = apdu.setIncomingAndReceive();
		secureChannel.unwrap(buf, (short) 0, (short) (ISO7816.OFFSET_CDATA + lc));
		short len = 0;
		switch (ins) {
		case INS_GET_DATA:
			getData(apdu, buf);
			return;
		case INS_STORE_DATA:
			checkSession(cla, secured);
			if (personalizedApplet != null) {
				len = storeDataToApplet(buf);
				break;
			}
			keyManager.processStoreDataCommand(false, buf, secureChannel);
			break;
		case INS_DELETE:
			checkSession(cla, secured);
			if (buf[ISO7816.OFFSET_CDATA] == (byte) 0xD0 || buf[ISO7816.OFFSET_CDATA] == (byte) 0xD2) {
				AppletMgr.processDeleteKey(buf, (short) (ISO7816.OFFSET_CDATA + (buf[ISO7816.OFFSET_LC] & 0xFF)),
						keyManager, myIndex);
				len = 1;
			} else {
				len = callInstaller(apdu, ins, (byte) 0);
			}
			break;
		case INS_INSTALL:
		case INS_LOAD:
			checkSession(cla, secured);
			len = callInstaller(apdu, ins, (byte) (buf[ISO7816.OFFSET_P1] & 0x7F));
			break;
		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		if (len != 0) {
			apdu.setOutgoingAndSend(ISO7816.OFFSET_CDATA, len);
		}
	}

	/**
	 * Forwards the unwrapped STORE DATA command to the applet of INSTALL [for personalization];
	 * the last block (P1 b8) ends the forwarding.
	 *
	 * @return the length of the response data at OFFSET_CDATA
	 */
	private short storeDataToApplet(byte[] buf) {
		Object applet = personalizedApplet;
		if ((buf[ISO7816.OFFSET_P1] & (byte) 0x80) != 0) {
			personalizedApplet = null;
		}
		short len = (short) (ISO7816.OFFSET_CDATA + (buf[ISO7816.OFFSET_LC] & 0xFF));
		if (applet instanceof Personalization) {
			return ((Personalization) applet).processData(buf, (short) 0, len, buf, ISO7816.OFFSET_CDATA);
		}
		((Application) applet).processData(buf, (short) 0, len);
		return 0;
	}

	/**
	 * A card management command needs a proprietary class and an authenticated session, and when
	 * the session has C-MAC, a command that carried one.
	 */
	private void checkSession(byte cla, boolean secured) {
		if ((cla & (byte) 0x80) == 0) {
			ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
		}
		byte level = secureChannel.getSecurityLevel();
		if ((level & AUTHENTICATED) == 0 || ((level & C_MAC) != 0 && !secured)) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}
	}

	/** GET DATA: the key information template, E0 with a C0 entry per key. */
	private void getData(APDU apdu, byte[] buf) {
		if (Util.getShort(buf, ISO7816.OFFSET_P1) != TAG_KEY_INFORMATION_TEMPLATE) {
			ISOException.throwIt((short) 0x6A88);
		}
		short len = (short) (keyManager.writeKeyInfo(buf, (short) 3) - 3);
		short off = 1;
		if (len < 128) {
			Util.arrayCopyNonAtomic(buf, (short) 3, buf, (short) 2, len);
		} else {
			buf[off++] = (byte) 0x81;
		}
		buf[0] = (byte) 0xE0;
		buf[off++] = (byte) len;
		apdu.setOutgoingAndSend((short) 0, (short) (off + len));
	}

	/**
	 * Hands INSTALL, LOAD or DELETE to the installer, a runtime entry point: the call runs in the
	 * runtime's context, so that the installer finds this security domain as the previous one.
	 *
	 * @return the length of the response data at OFFSET_CDATA
	 */
	private short callInstaller(APDU apdu, byte ins, byte p1) {
		Installer installer = Installer.getInstance();
		NativeMethods.setCurrentSpace((byte) 1);
		try {
			Installer.setSDIndex(myIndex);
			if (ins == INS_DELETE) {
				return installer.processDelete(apdu);
			}
			if (ins == INS_LOAD) {
				return installer.processLoad(apdu);
			}
			switch (p1) {
			case FOR_LOAD:
				return installer.processInstallForLoad(apdu);
			case FOR_INSTALL:
				return installer.processInstallForInstall(apdu, false);
			case FOR_INSTALL_AND_MAKE_SELECTABLE:
				return installer.processInstallForInstall(apdu, true);
			case FOR_MAKE_SELECTABLE:
				return installer.processInstallForMakeSelectable(apdu);
			case FOR_EXTRADITION:
				return installer.processInstallForExtradition(apdu);
			case FOR_REGISTRY_UPDATE:
				return installer.processInstallForRegistryUpdate(apdu);
			case FOR_PERSONALIZATION:
				personalizedApplet = null;
				personalizedApplet = installer.processInstallForPersonalization(apdu);
				apdu.getBuffer()[ISO7816.OFFSET_CDATA] = 0;
				return 1;
			default:
				ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
			}
			return 0;
		} finally {
			NativeMethods.setCurrentSpace(myIndex);
		}
	}

	// ---- Application ----

	/**
	 * STORE DATA forwarded by the security domain this one is associated with: a key set whose
	 * key values are enciphered under that domain's session DEK. The domain is then PERSONALIZED.
	 */
	public void processData(byte[] baBuffer, short sOffset, short sLength) {
		SecurityDomain associated = (SecurityDomain) AppletMgr.getAppletInstance(AppletMgr.getSecurityDomain(myIndex));
		keyManager.processStoreDataCommand(false, baBuffer, associated.getSecureChannel());
		AppletMgr.setAppState(myIndex, PERSONALIZED);
	}

	// ---- SecurityDomain ----

	public SecureChannel getSecureChannel() {
		return secureChannel;
	}

	public ProviderSecurityDomain getSecureChannelForOpenPlatform() {
		return providerSecurityDomain;
	}

	public SecureChannel getISDSecureChannel() {
		return secureChannel;
	}

	public void getKeyDerivationData(byte[] buffer, short offset) {
		Util.arrayCopyNonAtomic(keyDerivationData, (short) 0, buffer, offset, (short) keyDerivationData.length);
	}

	/** The issuer security domain's life cycle is the card's: it has no state of its own to set. */
	public void setSDState() {
	}

	/** @return true once the domain holds a usable key set */
	public boolean isPersonalizedAvailable() {
		return keyManager.hasOwnKeyVersionNumber();
	}

	/** @return true while no usable key set has been loaded yet */
	public boolean checkFirstPutKey() {
		return !keyManager.hasOwnKeyVersionNumber();
	}

	public byte getRestrictParam() {
		return restrictParam;
	}

	public void setRestrictParam(byte BSet) {
		restrictParam = BSet;
	}

	public byte[] getIIN() {
		return iin;
	}

	public byte[] getCIN() {
		return cin;
	}

	/** The domain holds no control reference templates. */
	public byte[] getCRTInfo(byte[] crttypestmp, byte len) {
		return null;
	}

	/**
	 * Verifies a delegated management token (at sCAoffset, len bytes, after its tag and length in
	 * selectedKset bytes) with the token key (70): a signature over P1, P2, the length of the data
	 * before the token and that data. Without a token key no token verifies.
	 */
	public boolean verifyToken(byte[] buffer, short sCAoffset, short len, byte selectedKset) {
		Key key = ccmKey(KVN_TOKEN);
		if (key == null) {
			return false;
		}
		Signature signature = ccmSignatures[(byte) (KVN_TOKEN & 0x0F)];
		short dataLen = (short) (sCAoffset - selectedKset - ISO7816.OFFSET_CDATA);
		ccmWork[0] = buffer[ISO7816.OFFSET_P1];
		ccmWork[1] = buffer[ISO7816.OFFSET_P2];
		ccmWork[2] = (byte) dataLen;
		try {
			signature.init(key, Signature.MODE_VERIFY);
			signature.update(ccmWork, (short) 0, (short) 3);
			return signature.verify(buffer, ISO7816.OFFSET_CDATA, dataLen, buffer, sCAoffset, len);
		} catch (CryptoException e) {
			return false;
		}
	}

	/**
	 * Writes the confirmation structure at OFFSET_CDATA: the receipt's length, the receipt, then
	 * the confirmation data (the confirmation counter's length, the counter, the card unique data's
	 * length, the card unique data: the IIN and CIN). The receipt is the receipt key's (71) MAC over
	 * the confirmation data and the len bytes at offset that the caller gives. Without a receipt
	 * key the confirmation is "00" (no receipt).
	 *
	 * @return its length
	 */
	public short constructConfirmationStructure(byte[] buffer, short offset, short selectedKset) {
		Key key = ccmKey(KVN_RECEIPT);
		if (key == null) {
			buffer[ISO7816.OFFSET_CDATA] = 0;
			return 1;
		}
		confirmationCounter++;
		ccmWork[0] = 2;
		Util.setShort(ccmWork, (short) 1, confirmationCounter);
		short end = Util.arrayCopyNonAtomic(iin, (short) 3, ccmWork, (short) 4, iin[2]);
		end = Util.arrayCopyNonAtomic(cin, (short) 3, ccmWork, end, cin[2]);
		ccmWork[3] = (byte) (end - 4);
		Signature signature = ccmSignatures[(byte) (KVN_RECEIPT & 0x0F)];
		signature.init(key, Signature.MODE_SIGN);
		signature.update(ccmWork, (short) 0, end);
		short receiptLen = signature.sign(buffer, offset, selectedKset, ccmWork, end);
		buffer[ISO7816.OFFSET_CDATA] = (byte) receiptLen;
		Util.arrayCopyNonAtomic(ccmWork, end, buffer, (short) (ISO7816.OFFSET_CDATA + 1), receiptLen);
		Util.arrayCopyNonAtomic(ccmWork, (short) 0, buffer, (short) (ISO7816.OFFSET_CDATA + 1 + receiptLen), end);
		return (short) (1 + receiptLen + end);
	}

	/** Deletes the domain's key of that version number (70 to 7F); 6A88 where it has none. */
	public void deleteCCMKey(byte deleteTag) {
		Key key = ccmKey(deleteTag);
		if (key == null) {
			ISOException.throwIt((short) 0x6A88);
		}
		key.clearKey();
		ccmKeys[(byte) (deleteTag & 0x0F)] = null;
	}

	public void setMyIndex(byte myIndex) {
		this.myIndex = myIndex;
	}

	public void setExpectedIns(byte myIns) {
		expectedIns = myIns;
	}

	public byte getExpectedIns() {
		return expectedIns;
	}

	// ---- ISDInterface ----

	public void setFinalAppIndex(byte finalAppIndex) {
		this.finalAppIndex = finalAppIndex;
	}

	public byte getFinalAppIndex() {
		return finalAppIndex;
	}

	// ---- DAPVerifier: with the DAP verification key (73) and the key 74 ----

	/**
	 * Verifies the DAP signature at signature_start[signature_length] (as DAPBlock passes its
	 * offset) over the load file data block hash lfdb, with the DAP verification key.
	 */
	public boolean verifySignature(byte[] lfdb, byte[] signature_start, short signature_length) {
		Key key = ccmKey(KVN_DAP);
		if (key == null) {
			return false;
		}
		Signature signature = ccmSignatures[(byte) (KVN_DAP & 0x0F)];
		try {
			signature.init(key, Signature.MODE_VERIFY);
			return signature.verify(lfdb, (short) 0, SHA_HASH_LENGTH, signature_start, signature_length,
					signature.getLength());
		} catch (CryptoException e) {
			return false;
		}
	}

	/**
	 * @return the cipher that deciphers a ciphered load file data block with the key 74 (6A80
	 *         without it), started afresh on the first LOAD block (P1 P2 0000)
	 */
	public Cipher uwarpCipheredLFDB() {
		if (ccmKey(KVN_LFDB) == null) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		if (Util.getShort(Installer.getInstance().getBuffer(), ISO7816.OFFSET_P1) == 0) {
			lfdbCipher.init(ccmKey(KVN_LFDB), Cipher.MODE_DECRYPT);
		}
		return lfdbCipher;
	}

	/** @return the DAP verification key's algorithm: 10 RSA, 20 3DES, 18 AES; 0 without that key */
	public byte getDapAlgorithm() {
		Key key = ccmKey(KVN_DAP);
		if (key == null) {
			return 0;
		}
		if (key.getType() == KeyBuilder.TYPE_RSA_PUBLIC) {
			return DAP_RSA;
		}
		return key.getType() == KeyBuilder.TYPE_AES ? DAP_AES : DAP_DES;
	}

	// ---- SecurityDomainByOTA ----

	/** The security domain's OTA services, to any client. */
	public Shareable getShareableInterfaceObject(AID clientAID, byte parameter) {
		return this;
	}

	/** (key version, key identifier, key type, key length): the key, masked, as KeyManager hands it out. */
	public byte[] getKey_byOTAFramework(byte keyVer, byte keyID, byte keyType, short keySize) {
		return keyManager.getKey_byOTAFramework(keyVer, keyID, keyType, keySize);
	}

	/** (key version): the counter of that key set. */
	public byte[] getCNTR_byOTAFramework(byte keyVer) {
		return keyManager.getCNTR_byOTAFramework(keyVer);
	}

	public byte[] getDEKKey_byOTAFramework() {
		return keyManager.getDEKKey_byOTAFramework();
	}

	/**
	 * Runs one command of a RAM script as the terminal's would run (the installer's paths without
	 * an APDU, on its buffer): GET DATA, STORE DATA of a key set (keys under the OTA DEK), DELETE,
	 * INSTALL and LOAD. As the call sites pass them: the security domain's index, the command, the
	 * output, the transport (1 CAT_TP, 2 HTTP), then target, first and expanded flags.
	 *
	 * @return the length of the response data and status word written at tpduAppendOffset
	 */
	public short processRAMbySIO(byte sdIndex, byte[] cmdApd, short cmdApdOffset, short cmdApdLen,
			byte[] tpduAppend, short tpduAppendOffset, byte transport, boolean isTargetSD, boolean isFirstCmd,
			boolean isExpanded) {
		byte[] buf = APDU.getCurrentAPDUBuffer();
		Util.arrayCopyNonAtomic(cmdApd, cmdApdOffset, buf, (short) 0, cmdApdLen);
		if (cmdApdLen == 5) {
			buf[ISO7816.OFFSET_LC] = 0;
		}
		short len = 0;
		short sw = ISO7816.SW_NO_ERROR;
		secureChannel.setRam(transport);
		try {
			switch (buf[ISO7816.OFFSET_INS]) {
			case INS_GET_DATA:
				if (Util.getShort(buf, ISO7816.OFFSET_P1) != TAG_KEY_INFORMATION_TEMPLATE) {
					ISOException.throwIt((short) 0x6A88);
				}
				len = (short) (keyManager.writeKeyInfo(buf, (short) 5) - 3);
				buf[3] = (byte) 0xE0;
				buf[4] = (byte) (len - 2);
				break;
			case INS_STORE_DATA:
				keyManager.processStoreDataCommand(true, buf, secureChannel);
				break;
			case INS_DELETE:
				if (buf[ISO7816.OFFSET_CDATA] == (byte) 0xD0 || buf[ISO7816.OFFSET_CDATA] == (byte) 0xD2) {
					AppletMgr.processDeleteKey(buf, (short) (ISO7816.OFFSET_CDATA + (buf[ISO7816.OFFSET_LC] & 0xFF)),
							keyManager, myIndex);
					break;
				}
				len = callInstaller(null, INS_DELETE, (byte) 0);
				break;
			case INS_INSTALL:
			case INS_LOAD:
				len = callInstaller(null, buf[ISO7816.OFFSET_INS], (byte) (buf[ISO7816.OFFSET_P1] & 0x7F));
				break;
			default:
				ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
			}
		} catch (ISOException e) {
			sw = e.getReason();
			len = 0;
		} finally {
			secureChannel.setRam((byte) 0xFF);
		}
		Util.arrayCopyNonAtomic(buf, (short) 3, tpduAppend, tpduAppendOffset, len);
		Util.setShort(tpduAppend, (short) (tpduAppendOffset + len), sw);
		return (short) (len + 2);
	}

	// ---- SecurityDomainByOTA, TLS: handed to one TLSSession over the domain's keys ----

	private TLSSession tls() {
		if (tlsSession == null) {
			tlsSession = new TLSSession(keyManager);
		}
		return tlsSession;
	}

	/** The PSK parameters of the session (tag 85 of the admin session parameters) and the domain's TLS key sets. */
	public void setTLSBuffer(byte[] transport, short tranOffset, short tranSize) {
		storeProfileTlsKeySets();
		tls().setTLSBuffer(transport, tranOffset, tranSize);
	}

	public void setChannel(byte channelNum) {
		tls().setChannel(channelNum);
	}

	public short processHandShake(boolean startOver, byte sdIndex) {
		return tls().processHandShake(startOver, sdIndex);
	}

	public void prepareDataAvailable(byte open) {
		tls().prepareDataAvailable(open);
	}

	public void sendAlert(byte alert, byte level) {
		tls().sendAlert(alert, level);
	}

	public void closeTls(boolean sendCloseMsg, boolean discardSessionInfo) {
		tls().closeTls(sendCloseMsg, discardSessionInfo);
	}

	public void sendRecord(byte type, byte hskType, byte[] buffer, short bufOffset, short bufLen) {
		tls().sendRecord(type, hskType, buffer, bufOffset, bufLen);
	}

	public short recvRecord(byte type, byte hskType, byte[] buffer, short bufOffset) throws TLSException, BipException {
		return tls().recvRecord(type, hskType, buffer, bufOffset);
	}

	public void resetCipherState() {
		tls().resetCipherState();
	}
}
