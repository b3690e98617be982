// Stands in for the chip's services to a browser applet (com.caltevio.uicc.ext.Browser, through the
// natives of UICCNativeMethods): the PIN commands of ETSI TS 102 221 (VERIFY, CHANGE, DISABLE,
// ENABLE, UNBLOCK PIN by key reference) on the PINs of the card profile's pin.N settings, 3 tries
// each and 10 for its unblock PIN; the KID of a key version of the caller's security domain;
// command packets of ETSI TS 102 225 (a short message's, from the 2-byte CPL on) secured and
// verified with the keys of the security domain of their TAR (SecuredPacket); 3DES MAC and
// ciphering with those keys; a DISPLAY TEXT left pending for the ME's FETCH (CatRuntime); the
// browser's WFRS status byte.
package com.caltevio.uicc;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethodsHost;

import host.CardProfile;
import javacard.security.CryptoException;
import javacard.security.KeyBuilder;

public final class BrowserServices {

    private BrowserServices() {
    }

    // ---- PINs (TS 102 221, 11.1.9 to 11.1.13) ----

    private static final class Pin {
        byte[] value;
        byte[] unblock;
        int tries = 3;
        int unblockTries = 10;
        boolean enabled = true;
    }

    /** The PINs by key reference; the chip's persistent memory, loaded once from the profile. */
    private static Map<Integer, Pin> pins;

    private static Pin pin(int reference) {
        if (pins == null) {
            pins = new TreeMap<>();
            for (String[] f : CardProfile.pins()) {
                if (f != null) {
                    Pin p = new Pin();
                    p.value = digits(f[1]);
                    p.unblock = digits(f[2]);
                    pins.put(Integer.parseInt(f[0], 16), p);
                }
            }
        }
        return pins.get(reference);
    }

    /** A PIN as TS 102 221 codes it: its digits as characters, padded with FF to 8 bytes. */
    private static byte[] digits(String d) {
        byte[] b = new byte[8];
        Arrays.fill(b, (byte) 0xFF);
        byte[] c = d.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(c, 0, b, 0, c.length);
        return b;
    }

    /**
     * The PIN command whose INS is type (20 VERIFY, 24 CHANGE, 26 DISABLE, 28 ENABLE, 2C UNBLOCK)
     * on the PIN of the key reference, its data (PIN; old and new PIN; unblock PIN and new PIN)
     * from data[0], lc bytes. VERIFY and UNBLOCK with no data ask for the tries left.
     *
     * @return the status word
     */
    public static short pinProcess(byte type, byte reference, byte[] data, byte lc) {
        Pin p = pin(reference & 0xFF);
        if (p == null) {
            return (short) 0x6A88; // referenced data not found
        }
        boolean unblock = type == 0x2C;
        if (type != 0x20 && type != 0x24 && type != 0x26 && type != 0x28 && !unblock) {
            return (short) 0x6D00;
        }
        int left = unblock ? p.unblockTries : p.tries;
        if (lc == 0 && (type == 0x20 || unblock)) {
            return (short) (left == 0 ? 0x6983 : 0x63C0 | left);
        }
        if ((lc & 0xFF) != (type == 0x24 || unblock ? 16 : 8)) {
            return (short) 0x6700;
        }
        if (left == 0) {
            return (short) 0x6983; // blocked
        }
        if (!p.enabled && type != 0x28 && !unblock) {
            return (short) 0x6984; // the PIN is disabled
        }
        if (!Arrays.equals(Arrays.copyOf(data, 8), unblock ? p.unblock : p.value)) {
            if (unblock) {
                p.unblockTries--;
            } else {
                p.tries--;
            }
            return (short) (0x63C0 | (left - 1));
        }
        p.tries = 3;
        if (unblock) {
            p.unblockTries = 10;
        }
        if (type == 0x24 || unblock) {
            p.value = Arrays.copyOfRange(data, 8, 16);
        }
        p.enabled = type != 0x26;
        return (short) 0x9000;
    }

    // ---- keys of the security domains (TS 102 225) ----

    /**
     * The KID of the key version (b8-b5) in the caller's security domain, its algorithm in b4-b1:
     * 3DES (two keys, CBC) or DES (CBC), as the length of its key says.
     *
     * @return 1, the KID at out[0]; 0 for a key version the domain does not hold or a KID cannot
     *         code (above 0F)
     */
    public static short kid(byte keyVersion, byte[] out) {
        SecurityDomainByOTA d = (SecurityDomainByOTA) AppletMgr.getAppletInstance(
                AppletMgr.getSecurityDomain(NativeMethodsHost.getCurrentContext()));
        int v = keyVersion << 4;
        if ((keyVersion & 0xF0) != 0) {
            return 0;
        } else if (d.getKey_byOTAFramework(keyVersion, (byte) 2, KeyBuilder.TYPE_DES, (short) 16) != null) {
            out[0] = (byte) (v | 0x05);
        } else if (d.getKey_byOTAFramework(keyVersion, (byte) 2, KeyBuilder.TYPE_DES, (short) 8) != null) {
            out[0] = (byte) (v | 0x01);
        } else {
            return 0;
        }
        return 1;
    }

    /** The 3DES key (two keys) of the KIc or KID k, id 1 or 2, in the security domain of the TAR. */
    private static byte[] tdesKey(int k, byte[] tar, byte id) {
        int sd = SecuredPacket.domainOfTar(tar, 0);
        byte[] key = sd < 0 ? null
                : SecuredPacket.key((SecurityDomainByOTA) AppletMgr.getAppletInstance((byte) sd), tdes(k), id);
        if (key == null) {
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        }
        return key;
    }

    /** KIc / KID of 3DES, two keys, CBC, with the key version of k. */
    private static int tdes(int k) {
        return (k & 0xF0) | 0x05;
    }

    /** The 3DES CBC-MAC (TS 102 225 cryptographic checksum) of src; up to 8 bytes of it go to dst. */
    public static short tdesMac8(byte kid, byte[] tar, byte[] src, short off, short len, byte[] dst, short dOff, short dLen) {
        try {
            byte[] mac = SecuredPacket.checksum(tdes(kid), tdesKey(kid, tar, (byte) 2), Arrays.copyOfRange(src, off, off + len), 8);
            int n = Math.min(8, dLen);
            System.arraycopy(mac, 0, dst, dOff, n);
            return (short) n;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 3DES CBC (zero ICV) of src, whole blocks, under the KIc's key; the result to dst, its length returned. */
    public static short tdes(boolean encrypt, byte kic, byte[] tar, byte[] src, short off, short len, byte[] dst, short dOff,
            short dLen) {
        if (len % 8 != 0 || len > dLen) {
            CryptoException.throwIt(CryptoException.ILLEGAL_USE);
        }
        try {
            byte[] r = SecuredPacket.cipher(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, tdes(kic), tdesKey(kic, tar, (byte) 1),
                    Arrays.copyOfRange(src, off, off + len));
            System.arraycopy(r, 0, dst, dOff, r.length);
            return len;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- command packets (TS 102 225, a short message's: CPL (2), CHL, SPI, KIc, KID, TAR, CNTR, PCNTR,
    // RC/CC/DS, secured data, padding) ----

    /**
     * Secures the command packet from b[0] (len bytes, its header up to PCNTR given, CHL 0D, the
     * data after it in the clear) as its SPI asks: checksum, ciphering, padding, CPL and CHL.
     *
     * @return the length of the secured packet, in place; 0 if its TAR has no security domain or
     *         that has not the keys its SPI asks for
     */
    public static short makeSecure(byte[] b, short len) {
        int sd = SecuredPacket.domainOfTar(b, 7);
        if (sd < 0 || len < 16) {
            return 0;
        }
        SecurityDomainByOTA d = (SecurityDomainByOTA) AppletMgr.getAppletInstance((byte) sd);
        int kic = b[5] & 0xFF;
        int kid = b[6] & 0xFF;
        byte[] kicKey = SecuredPacket.key(d, kic, (byte) 1);
        byte[] kidKey = SecuredPacket.key(d, kid, (byte) 2);
        if (((b[3] & 0x04) != 0 && kicKey == null) || ((b[3] & 0x03) == 0x02 && kidKey == null)) {
            return 0;
        }
        byte[] p = SecuredPacket.buildCommand(((b[3] & 0xFF) << 8) | (b[4] & 0xFF), kic, kicKey, kid, kidKey,
                Arrays.copyOfRange(b, 7, 10), SecuredPacket.counter(b, 10), Arrays.copyOfRange(b, 3 + (b[2] & 0xFF), len), true);
        System.arraycopy(p, 0, b, 0, p.length);
        return (short) p.length;
    }

    /**
     * Verifies the command packet from b[0] (len bytes) with the keys and counter of the security
     * domain of its TAR, deciphering it in place.
     *
     * @return the status (TS 102 225 response status, 00 when its data may be used)
     */
    public static short verify(byte[] b, short len) {
        int end = 2 + (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
        if (len < 16 || end > len) {
            return SecuredPacket.UNIDENTIFIED_SECURITY_ERROR;
        }
        return (short) SecuredPacket.verify(b, 0, 2, end, SecuredPacket.domainOfTar(b, 7));
    }

    // ---- the ME and the browser's state ----

    /** The proactive command (D0 BER-TLV) of length bytes, pending for the ME's FETCH. */
    public static void sendDisplayText(byte[] command, short length) {
        CatRuntime.sendUnattended(Arrays.copyOf(command, length));
    }

    private static byte wfrs;

    public static byte getWfrsStatus() {
        return wfrs;
    }

    public static void setWfrsStatus(byte status) {
        wfrs = status;
    }
}
