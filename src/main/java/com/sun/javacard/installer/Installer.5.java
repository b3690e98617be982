package com.sun.javacard.installer;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.Profile;
import com.sun.javacard.impl.SecurityDomain;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.MessageDigest;

public class Installer extends Component {

	private byte[] privilege;
	private static short privilegeLen;
	private static byte[] installerVars;
	static Component[] f_linkers;
	static DAPBlock dapBlockProcessor;
	static byte receivedHash;
	private MessageDigest hashVerifier;
	private static byte[] currentSDContext;
	private int storedELFsize;

	public short processLoad(APDU apdu) {
		byte[] buffer;
		if (apdu == null) {
			buffer = g_buffer;
		} else {
			buffer = apdu.getBuffer();
		}
		byte p1 = g_buffer[2];
		byte p2 = g_buffer[3];
		byte offset = 5;
		boolean delegated = false;

		/* a load is delegated when the requesting SD is not the default SD */
		if (getSDIndex() != 1) {
			AppletMgr.getPrivilege(getSDIndex(), AppletMgr.privilege);
			if ((AppletMgr.privilege[1] & 0x40) != 0x40) {
				// An SD with bit 0x40 of privilege byte 1 loads directly. Otherwise the load
				// counts as delegated unless the acting SD is index 1.
				delegated = (apdu == null ? currentSDContext[0] : getSDIndex()) != 1;
			}
		} else {
			delegated = (apdu == null ? currentSDContext[0] : getSDIndex()) != 1;
		}

		try {
			if (!checkInstallFuncAvailable((byte) 2)) {
				ISOException.throwIt((short) 0x6D00);
			}
			if (installerVars[3] == 0) {
				ISOException.throwIt((short) 0x6985);
			}
			resetSegmentProcessor(apdu);

			AppletMgr.getPrivilege(g_byte_vars[4], AppletMgr.privilege);
			if ((AppletMgr.privilege[2] & 0x40) == 0x40) {
				processCipheredLoad(p1, p2, offset, g_byte_vars[4]);
			}

			/* block numbers must arrive in sequence */
			if ((p1 & 0x7f) != 0) {
				ISOException.throwIt((short) 0x6A86);
			}
			// installerVars[1] holds the expected block number, so p2 must equal it before it is
			// incremented below.
			if (installerVars[1] != p2) {
				ISOException.throwIt((short) 0x6A86);
			}
			if (installerVars[1] == 255 && p1 != 128) {
				ISOException.throwIt((short) 0x6A86);
			}
			if (p2 == 0) {
				AppletMgr.clearObjectTableSize();
				// Snapshot free persistent memory on block 0 so the load file size can be derived
				// after commit. For example, 20000 free here and 15000 after commit gives 5000; an
				// object table of 1000 leaves 4000.
				storedELFsize = NativeMethods.E2P_Available_Int();
			}
			installerVars[1]++;

			if (installerVars[0] != 1) {
				/* DAP block still being received */
				if (dapBlockProcessor.process() == -1) {
					// The response is a single zero byte, and the returned 1 is its length.
					g_buffer[5] = 0;
					if (apdu == null) {
						buffer[3] = 0;
					}
					PrivAccess.setProcessMethodFlag();
					return 1;
				}
				if (g_bool_vars[2]) {
					ISOException.throwIt((short) 0x6985);
				}
				if (isMandatedSD()) {
					ISOException.throwIt((short) 0x6985);
				}
				installerVars[0] = 1;
				resetLinker();
				PackageMgr.reset();
				g_byte_vars[2] = 1;
				f_linkers[1].init();
				// On the block that ends the DAP data, hash only from rtrVars[0]. Later blocks are
				// hashed from offset 5, just after the header.
				if (receivedHash == (byte) 0xAA) {
					hashVerifier.update(g_buffer, rtrVars[0], (short) (rtrVars[1] - rtrVars[0]));
				}
			} else if (receivedHash == (byte) 0xAA) {
				hashVerifier.update(g_buffer, (short) 5, (short) (rtrVars[1] - 5));
			}

			short ret;
			// Each linker returns the index of the next component, or -1 when it needs the next
			// block. Stop once the completion check at 9 passes.
			while (!isComplete((short) 9) && (ret = f_linkers[g_byte_vars[2]].process()) != -1) {
				f_linkers[g_byte_vars[2]].postProcess();
				verifyComponentOrder((byte) ret);
				g_byte_vars[2] = (byte) ret;
				f_linkers[ret].init();
			}

			/* last block */
			if (p1 == (byte) 0x80) {
				if (!isComplete((short) 9)) {
					ISOException.throwIt((short) 0x6985);
				}
				if (receivedHash == (byte) 0xAA) {
					hashVerifier.doFinal(g_buffer, (short) 0, (short) 0, g_buffer, (short) 0);
					if (Util.arrayCompare(g_buffer, (short) 0, hash, (short) 0, hashVerifier.getLength()) != 0) {
						ISOException.throwIt((short) 0x6982);
					}
				}
				resetVariables();
				dapBlockProcessor.resetDAPBlock();

				boolean doCommit = false;
				// Open a transaction only if none is active, and commit only the one opened here.
				if (JCSystem.getTransactionDepth() == 0) {
					JCSystem.beginTransaction();
					doCommit = true;
				}
				byte elfIndex = PackageMgr.commit();
				PackageMgr.getPackage(elfIndex).setSDIndex(g_byte_vars[4]);
				if (doCommit) {
					JCSystem.commitTransaction();
				}

				/* memory consumed by the load file, object table excluded */
				storedELFsize -= NativeMethods.E2P_Available_Int();
				short objTableSize = AppletMgr.getObjectTableSize();
				if (objTableSize != 0) {
					storedELFsize -= objTableSize;
				}
				PackageMgr.getPackage(elfIndex).setELFSize(storedELFsize);

				// Charge the load file size to the quota of the ancestor that owns one. Fail with
				// 0x6A84 if the remaining quota is smaller.
				byte cgmOwnerIndex = findAncestorCGMIndex(g_byte_vars[4]);
				if (cgmOwnerIndex != 0) {
					int remainedCGM = GlobalMgr.getRegistryEntry(cgmOwnerIndex).getRemainedCGM();
					if (remainedCGM < storedELFsize) {
						ISOException.throwIt((short) 0x6A84);
					} else {
						GlobalMgr.getRegistryEntry(cgmOwnerIndex).setRemainedCGM(remainedCGM - storedELFsize);
					}
				}

				if (Profile.SUPPORT_RECEIPT && delegated) {
					g_buffer[0] = g_byte_vars[5];
					// Receipt input layout: load file AID length, load file AID, SD AID length, SD
					// AID. The total is both AIDs plus 2.
					Util.arrayCopyNonAtomic(loadFileAID, (short) 0, g_buffer, (short) 1, g_byte_vars[5]);
					AID sdAID = AppletMgr.getAID(g_byte_vars[4]);
					byte sdAIDLen = sdAID.getBytes(g_buffer, (short) (g_byte_vars[5] + 2));
					g_buffer[(short) (g_byte_vars[5] + 1)] = sdAIDLen;
					short length = ((SecurityDomain) AppletMgr.getAppletInstance(getReceiptGenIndex()))
							.constructConfirmationStructure(g_buffer, (short) 0,
							(short) (g_byte_vars[5] + sdAIDLen + 2));
					if (apdu == null) {
						// Without an APDU, the receipt input is shifted to start at offset 3.
						Util.arrayCopyNonAtomic(g_buffer, (short) 0, g_buffer, (short) 3,
								(short) (g_byte_vars[5] + sdAIDLen + 2));
					}
					PrivAccess.setProcessMethodFlag();
					return length;
				}
			}
		} catch (ISOException e) {
			// On any failure, abort an open transaction, reset the installer and expected INS, and
			// rethrow. Non-ISO exceptions become 0x6400.
			if (JCSystem.getTransactionDepth() != 0) {
				JCSystem.abortTransaction();
			}
			PrivAccess.setProcessMethodFlag();
			((SecurityDomain) AppletMgr.getAppletInstance(getSDIndex())).setExpectedIns((byte) -1);
			resetInstaller();
			ISOException.throwIt(e.getReason());
		} catch (Exception e) {
			if (JCSystem.getTransactionDepth() != 0) {
				JCSystem.abortTransaction();
			}
			PrivAccess.setProcessMethodFlag();
			((SecurityDomain) AppletMgr.getAppletInstance(getSDIndex())).setExpectedIns((byte) -1);
			resetInstaller();
			ISOException.throwIt((short) 0x6400);
		}

		g_buffer[5] = 0;
		if (apdu == null) {
			buffer[3] = 0;
		}
		PrivAccess.setProcessMethodFlag();
		return 1;
	}

	public short processInstallForMakeSelectable(APDU apdu) {
		boolean delegated = false;
		byte sdIndex = 1;
		if (getSDIndex() != 1) {
			sdIndex = getSDIndex();
			AppletMgr.getPrivilege(sdIndex, AppletMgr.privilege);
			if ((AppletMgr.privilege[1] & 0x40) != 0x40) {
				delegated = (apdu == null ? currentSDContext[0] : sdIndex) != 1;
			}
		} else {
			delegated = (apdu == null ? currentSDContext[0] : getSDIndex()) != 1;
		}

		boolean defaultSelected = false;
		resetSegmentProcessor(apdu);

		/* empty load file AID and module AID, then application AID and privileges */
		readLVData(null, (short) 0, (short) 0);
		readLVData(null, (short) 0, (short) 0);
		// The application AID must be 5 to 16 bytes. Privileges, 1 to 3 bytes, are copied into
		// privilege.
		byte appAIDLen = readLVData(null, (short) 5, (short) 16);
		privilegeLen = readLVData(privilege, (short) 1, (short) 3);

		boolean hasCfTag = false;
		short ef_paramOffset = 0;
		short ef_paramLength = 0;
		byte crtParamTag = 0;
		byte crtTokenParamLen = 0;
		byte cfTag_value = -1;
		short alreadyAssignedCh = 255;
		short iin_offset = 0;
		short cin_offset = 0;

		// Capture the parameter field's offset and length byte before the next readLVData call
		// advances the read position past this field.
		short paramOffset = rtrVars[0];
		byte temp_install_param_len = g_buffer[paramOffset++];
		readLVData(null, (short) 0, (short) 127);

		/* walk the install parameters */
		while (temp_install_param_len > 0) {
			byte temp_tag = g_buffer[paramOffset++];
			switch (temp_tag) {
				case (byte) 0xB6:
					crtTokenParamLen = g_buffer[paramOffset++];
					// The length byte is signed, so values above 127 fail the < 0 test. The 2
					// covers this tag and its length byte.
					if (crtTokenParamLen < 0 || crtTokenParamLen > temp_install_param_len - 2) {
						ISOException.throwIt((short) 0x6A80);
					}
					temp_install_param_len -= 2 + crtTokenParamLen;
					while (crtTokenParamLen > 0) {
						crtParamTag = g_buffer[paramOffset++];
						switch (crtParamTag) {
							case (byte) 0x93:
								{
									short installParamLen = (short) (g_buffer[paramOffset++] & 0xff);
									if (installParamLen > crtTokenParamLen - 2) {
										ISOException.throwIt((short) 0x6A80);
									}
									paramOffset += installParamLen;
									crtTokenParamLen -= installParamLen + 2;
									break;
								}
							case (byte) 0x42:
								{
									iin_offset = paramOffset;
									short installParamLen = (short) (g_buffer[paramOffset++] & 0xff);
									if (installParamLen > crtTokenParamLen - 2) {
										ISOException.throwIt((short) 0x6A80);
									}
									paramOffset += installParamLen;
									crtTokenParamLen -= installParamLen + 2;
									break;
								}
							case (byte) 0x45:
								{
									cin_offset = paramOffset;
									short installParamLen = (short) (g_buffer[paramOffset++] & 0xff);
									if (installParamLen > crtTokenParamLen - 2) {
										ISOException.throwIt((short) 0x6A80);
									}
									paramOffset += installParamLen;
									crtTokenParamLen -= installParamLen + 2;
									break;
								}
							default:
								// The two-byte tag 0x5F02 takes 3 header bytes instead of 2.
								if (Util.getShort(g_buffer, paramOffset) == (short) 0x5F02) {
									paramOffset += 2;
									short installParamLen = (short) (g_buffer[paramOffset++] & 0xff);
									if (installParamLen > crtTokenParamLen - 3) {
										ISOException.throwIt((short) 0x6A80);
									}
									paramOffset += installParamLen;
									crtTokenParamLen -= installParamLen + 3;
								} else {
									ISOException.throwIt((short) 0x6A80);
								}
								break;
						}
					}
					break;

				case (byte) 0xEF:
					{
						short systemParamLen = g_buffer[paramOffset++];
						if (systemParamLen < 0 || systemParamLen > temp_install_param_len - 2) {
							ISOException.throwIt((short) 0x6A80);
						}
						temp_install_param_len -= 2 + systemParamLen;
						ef_paramOffset = paramOffset;
						ef_paramLength = systemParamLen;
						while (systemParamLen > 0) {
							// Only 0xCF entries are allowed here. Each value byte is checked
							// before anything is inserted at the end of this method.
							short installParamTag = g_buffer[paramOffset++];
							short installParamLen = (short) (g_buffer[paramOffset++] & 0xff);
							if (installParamTag != (byte) 0xCF) {
								ISOException.throwIt((short) 0x6A80);
							}
							if (installParamLen > systemParamLen - 2) {
								ISOException.throwIt((short) 0x6A80);
							}
							for (short i = 0; i < installParamLen; i++) {
								cfTag_value = g_buffer[paramOffset++];
								verifyImplicitSelectWithCfTag(cfTag_value);
							}
							systemParamLen -= installParamLen + 2;
							hasCfTag = true;
						}
						break;
					}

				default:
					ISOException.throwIt((short) 0x6A80);
					break;
			}
		}

		// Header (5), two empty LV bytes (5, 6) and the AID length at 7 place the application AID
		// at offset 8.
		byte appID = AppletMgr.findApplet(g_buffer, (short) 8, appAIDLen);
		if (appID == -1) {
			ISOException.throwIt((short) 0x6A88);
		}
		// Only an application in state 3 can be made selectable. It moves to state 7 below.
		if (AppletMgr.getAppState(appID) != 3) {
			ISOException.throwIt((short) 0x6A80);
		}
		// Bit 0x04 of the first privilege byte requests default selection, which requires the
		// default-selected privilege to be available.
		if ((privilege[0] & 0x04) == 0x04) {
			if (!AppletMgr.checkDefaultSelectedPriv()) {
				ISOException.throwIt((short) 0x6985);
			}
			defaultSelected = true;
		}

		if (!delegated) {
			// Without delegation, the token field must still be consumed as an empty LV.
			readLVData(null, (short) 0, (short) 0);
		} else {
			requestTokenVerification(iin_offset, cin_offset);
		}

		/* a delegating SD other than the owner needs the owner's consent */
		byte sdID = AppletMgr.getSecurityDomain(appID);
		if (delegated && sdIndex != sdID) {
			AppletMgr.getAcceptExtraditLen(sdID);
			byte acceptExtraditParam = AppletMgr.getAcceptExtraditLMB(sdID);
			boolean acceptable = false;
			// When the owning SD is index 1, it always accepts the delegated operation.
			if (sdID == 1) {
				acceptable = true;
			} else {
				acceptable = checkOperationAvailable(acceptExtraditParam, sdID, sdIndex);
			}
			if (!acceptable) {
				ISOException.throwIt((short) 0x6985);
			}
		}

		if (hasCfTag) {
			findAndInsertImplicitSelectWithCfTag(g_buffer, ef_paramOffset, ef_paramLength, appID);
		}

		if (JCSystem.getTransactionDepth() == 0) {
			JCSystem.beginTransaction();
		}
		AppletMgr.setAppState(appID, (byte) 7);
		if (defaultSelected) {
			AppletMgr.setDefaultSelected(appID);
		}
		// This commits unconditionally, including a transaction that was already open on entry.
		JCSystem.commitTransaction();

		if (delegated) {
			byte pkgContext = AppletMgr.getContext(appID);
			byte pkgID = PackageMgr.getPkgIdForContext(pkgContext);
			// Receipt input at offset 5: package AID length, package AID, application AID length,
			// application AID.
			byte pkgAIDLen = PackageMgr.getPackageAID(pkgID, g_buffer, (short) 6);
			g_buffer[5] = pkgAIDLen;
			g_buffer[(short) (6 + pkgAIDLen)] = appAIDLen;
			AppletMgr.getAID(appID).getBytes(g_buffer, (short) (5 + pkgAIDLen + 2));
			short length = ((SecurityDomain) AppletMgr.getAppletInstance(getReceiptGenIndex()))
					.constructConfirmationStructure(g_buffer, (short) 5,
					(short) (appAIDLen + pkgAIDLen + 2));
			if (apdu == null) {
				Util.arrayCopyNonAtomic(g_buffer, (short) 5, g_buffer, (short) 3, length);
			}
			return length;
		}

		g_buffer[5] = 0;
		if (apdu == null) {
			g_buffer[3] = 0;
		}
		return 1;
	}

}
