/*
 * Adapts an SCP secure channel to the ProviderSecurityDomain interface, passing open,
 * authenticate, unwrap and close requests to it, and uses a KeyManager to test decrypted keys
 * against their check values. Where a type or channel argument is checked, only 1 is accepted and
 * other values throw SW_CONDITIONS_NOT_SATISFIED. unwrap and verifyExternalAuthenticate compare
 * check_ramVars results against fixed values and call SecurityNM.faultAlert when they differ.
 * switchSecureChannel changes the delegate for all later calls.
 */
package com.sun.javacard.impl;

import com.caltevio.javacard.security.SecurityNM;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.security.DESKey;
import javacard.security.KeyBuilder;

import visa.openplatform.ProviderSecurityDomain;

public class OP_SCP02 implements ProviderSecurityDomain {

	private SCP secureChannel;
	private KeyManager keyManager;
	/**
	 * A two-key triple-DES key that decryptVerifyKey reloads on each call.
	 */
	private DESKey key;

	public OP_SCP02(SCP secureChannel, KeyManager manager) {
		this.secureChannel = secureChannel;
		this.keyManager = manager;
		this.key = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES, KeyBuilder.LENGTH_DES3_2KEY, false);
	}

	public void closeSecureChannel(byte channel) {
		if (channel != 1) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		secureChannel.resetSecurity();
	}

	public boolean decryptVerifyKey(byte type, APDU apdu, short offset) {
		byte[] buffer = apdu.getBuffer();
		if (type != 1) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		// Layout at offset: a tag byte, a length byte, then that many bytes, which are decrypted
		// in place.
		short info = (short) (buffer[(short) (offset + 1)] & 0xFF);
		secureChannel.decryptData(buffer, (short) (offset + 2), (short) info);
		// Any tag other than 0x81 returns true after decryption without a check-value test.
		if (buffer[offset] != (byte) 0x81) {
			return true;
		}
		// With offset 5 and length 16, bytes 7 to 22 are key data, byte 23 must be 0x03 and the
		// check value starts at byte 24.
		if (buffer[(short) (offset + 2 + info)] != (byte) 0x03) {
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
		key.setKey(buffer, (short) (offset + 2));
		return keyManager.verifyKeyCheckValue(key, buffer, (short) (offset + 2 + info + 1));
	}

	public byte openSecureChannel(APDU apdu) {
		byte[] g_buffer = apdu.getBuffer();
		// Overwrites buffer byte 4 with the low byte of the channel's result; the method itself
		// always returns 0x01.
		g_buffer[4] = (byte) secureChannel.processOpenSecureChannel(apdu);
		return 0x01;
	}

	public void unwrap(byte type, APDU apdu) {
		byte[] g_buffer = apdu.getBuffer();
		if (type != (byte) (1)) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}

		// Both probes must return 0x5555 before unwrapping; otherwise control drops to the throw
		// at the end.
		if (secureChannel.check_ramVars((short) (1), (byte) (0)) == (short) (0x5555)
				&& secureChannel.check_ramVars((short) (1), (byte) (0x80)) == (short) (0x5555)) {
			// When bit 0x02 of the security level is set, Lc minus 8 must be a non-negative
			// multiple of 8: Lc 24 passes, while Lc 20 or 4 throws SW_WRONG_LENGTH.
			if ((secureChannel.getSecurityLevel() & (byte) (0x02)) == (byte) (0x02)) {
				short temp = (short) (short) (g_buffer[(short) (4)] & (short) (0x00ff));
				temp = (short) (temp - (short) (8));
				if (temp < 0 || (temp % 8 != 0))
					ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
			}

			// Unwraps the 5-byte header plus Lc data bytes from the start of the buffer.
			secureChannel.unwrap(g_buffer, (short) (0),
					(short) (5 + (short) (short) (g_buffer[4] & (short) (0x00ff))));

			// Returns normally only when this probe gives 0xAAAA; otherwise faultAlert runs, and
			// the throw below follows if it returns.
			if (secureChannel.check_ramVars((short) (6), (byte) (0x33)) == (short) (0xAAAA)) {
				return;
			}
			SecurityNM.faultAlert();
		}
		ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	}

	public void verifyExternalAuthenticate(byte type, APDU apdu) {
		if (type != (byte) (1)) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		secureChannel.processVerifyExternalAuthenticate(apdu);
		// Both probes must give 0xAAAA; otherwise faultAlert is called, and no exception is thrown
		// here afterwards.
		if (secureChannel.check_ramVars((short) (6), (byte) (0x99)) == (short) (0xAAAA)
				&& secureChannel.check_ramVars((short) (2), (byte) (0xAA)) == (short) (0xAAAA)) {
			return;
		}
		SecurityNM.faultAlert();
	}

	public void switchSecureChannel(SCP secure) {
		this.secureChannel = secure;
	}
}
