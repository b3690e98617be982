// Stands in for the chip's secured packet layer (ETSI TS 102 225): verifies a command packet (SPI,
// KIc/KID with DES, 3DES or AES, cryptographic checksum, counter) with the OTA keys and counter the
// security domain of its TAR hands out (SecurityDomainByOTA), deciphering it in place, and builds
// the response packet. The TAR 000000 is the issuer security domain's (ETSI TS 101 220). The
// same algorithms build and read packets for the network side (host.CatTpServer), and a short
// message's command packet (2-byte CPL) for a browser applet (BrowserServices).
// Packet layout, from the command header length (CHL): CHL, SPI (2), KIc, KID, TAR (3), CNTR (5),
// PCNTR, RC/CC/DS, secured data, padding; the packet length (CPL) counts from CHL. A response: RHL,
// TAR, CNTR, PCNTR, status, RC/CC/DS, data, padding; its length (RPL) counts from RHL.
package com.caltevio.uicc;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import com.caltevio.javacard.security.SecurityNMHost;
import com.sun.javacard.impl.AppletMgr;

import javacard.framework.AID;
import javacard.security.KeyBuilder;

public final class SecuredPacket {

    // response status codes (TS 102 225)
    public static final int POR_OK = 0x00;
    public static final int RC_CC_DS_FAILED = 0x01;
    public static final int CNTR_LOW = 0x02;
    public static final int CNTR_HIGH = 0x03;
    public static final int CIPHERING_ERROR = 0x05;
    public static final int UNIDENTIFIED_SECURITY_ERROR = 0x06;
    public static final int TAR_UNKNOWN = 0x09;

    private static final byte ISD_INDEX = 1;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecuredPacket() {
    }

    /** The security domain (applet index) of a TAR, or -1. */
    public static int domainOfTar(byte[] b, int off) {
        return b[off] == 0 && b[off + 1] == 0 && b[off + 2] == 0 ? ISD_INDEX : -1;
    }

    public static AID aidOfTar(byte[] b, int off) {
        return domainOfTar(b, off) < 0 ? null : AppletMgr.getAID(ISD_INDEX);
    }

    public static short randomByte() {
        return (short) (RANDOM.nextInt(256));
    }

    /**
     * Verifies the command packet whose CHL is at chl (checksum input from ccStart, the CPL field,
     * to end) with the keys of the security domain sd (an applet index, -1 for none), deciphering it in place.
     *
     * @return the status (POR_OK when its data may run)
     */
    public static int verify(byte[] b, int ccStart, int chl, int end, int sd) {
        int spi1 = b[chl + 1] & 0xFF;
        int kic = b[chl + 3] & 0xFF;
        int kid = b[chl + 4] & 0xFF;
        if (sd < 0) {
            return TAR_UNKNOWN;
        }
        SecurityDomainByOTA domain = (SecurityDomainByOTA) AppletMgr.getAppletInstance((byte) sd);
        int ccLen = (b[chl] & 0xFF) - 13;
        if (ccLen < 0 || chl + 1 + (b[chl] & 0xFF) > end) {
            return UNIDENTIFIED_SECURITY_ERROR;
        }
        try {
            if ((spi1 & 0x04) != 0) {
                byte[] key = key(domain, kic, (byte) 1);
                if (key == null || (end - chl - 8) % block(kic) != 0) {
                    return CIPHERING_ERROR;
                }
                byte[] clear = cipher(Cipher.DECRYPT_MODE, kic, key, Arrays.copyOfRange(b, chl + 8, end));
                System.arraycopy(clear, 0, b, chl + 8, clear.length);
            }
            if ((spi1 & 0x03) == 0x02) {
                byte[] key = key(domain, kid, (byte) 2);
                if (key == null) {
                    return RC_CC_DS_FAILED;
                }
                byte[] in = concat(Arrays.copyOfRange(b, ccStart, chl + 14), Arrays.copyOfRange(b, chl + 14 + ccLen, end));
                byte[] cc = checksum(kid, key, in, ccLen);
                if (!Arrays.equals(cc, Arrays.copyOfRange(b, chl + 14, chl + 14 + ccLen))) {
                    return RC_CC_DS_FAILED;
                }
            } else if ((spi1 & 0x03) != 0) {
                return UNIDENTIFIED_SECURITY_ERROR;
            }
        } catch (GeneralSecurityException e) {
            return CIPHERING_ERROR;
        }
        int mode = (spi1 >> 3) & 0x03;
        if (mode >= 2) {
            byte[] stored = domain.getCNTR_byOTAFramework((byte) (kic >> 4));
            if (stored == null) {
                return UNIDENTIFIED_SECURITY_ERROR;
            }
            long have = counter(stored, 0);
            long got = counter(b, chl + 8);
            if (got <= have) {
                return CNTR_LOW;
            }
            if (mode == 3 && got != have + 1) {
                return CNTR_HIGH;
            }
            System.arraycopy(b, chl + 8, stored, 0, 5);
        }
        return POR_OK;
    }

    /**
     * The response packet to the command packet whose CHL is at chl: RHL onwards (RPL not
     * included), checksummed and enciphered as the command's SPI asks, with keys from the domain
     * of its TAR.
     */
    public static byte[] response(int status, byte[] cmd, int chl, byte[] data) {
        int sd = domainOfTar(cmd, chl + 5);
        SecurityDomainByOTA domain = sd < 0 ? null : (SecurityDomainByOTA) AppletMgr.getAppletInstance((byte) sd);
        int kic = cmd[chl + 3] & 0xFF;
        int kid = cmd[chl + 4] & 0xFF;
        byte[] kicKey = domain == null ? null : key(domain, kic, (byte) 1);
        byte[] kidKey = domain == null ? null : key(domain, kid, (byte) 2);
        return buildResponse(cmd[chl + 2] & 0xFF, kic, kicKey, kid, kidKey, Arrays.copyOfRange(cmd, chl + 5, chl + 13),
                status, data, (cmd[chl + 1] & 0x04) != 0 || status == POR_OK);
    }

    /** A response packet from RHL on; tarCntr is TAR then CNTR. */
    public static byte[] buildResponse(int spi2, int kic, byte[] kicKey, int kid, byte[] kidKey, byte[] tarCntr, int status,
            byte[] data, boolean mayCipher) {
        boolean cc = (spi2 & 0x0C) == 0x08 && kidKey != null;
        boolean ciph = (spi2 & 0x10) != 0 && kicKey != null && mayCipher;
        int ccLen = cc ? 8 : 0;
        int pad = ciph ? (block(kic) - (1 + 1 + ccLen + data.length + 5) % block(kic)) % block(kic) : 0;
        byte[] r = new byte[1 + 3 + 5 + 1 + 1 + ccLen + data.length + pad];
        r[0] = (byte) (10 + ccLen);
        System.arraycopy(tarCntr, 0, r, 1, 8);
        r[9] = (byte) pad;
        r[10] = (byte) status;
        System.arraycopy(data, 0, r, 11 + ccLen, data.length);
        seal(r, lengthField(r.length), 11, ccLen, 4, kic, kicKey, kid, kidKey, ciph);
        return r;
    }

    /**
     * Puts the cryptographic checksum (ccLen bytes after the header, over the length field, the
     * header and what follows the checksum) into a packet, then enciphers it from cipherFrom on.
     */
    private static void seal(byte[] p, byte[] lengthField, int header, int ccLen, int cipherFrom, int kic, byte[] kicKey, int kid,
            byte[] kidKey, boolean ciph) {
        try {
            if (ccLen > 0) {
                byte[] in = concat(lengthField, Arrays.copyOfRange(p, 0, header), Arrays.copyOfRange(p, header + ccLen, p.length));
                System.arraycopy(checksum(kid, kidKey, in, ccLen), 0, p, header, ccLen);
            }
            if (ciph) {
                byte[] c = cipher(Cipher.ENCRYPT_MODE, kic, kicKey, Arrays.copyOfRange(p, cipherFrom, p.length));
                System.arraycopy(c, 0, p, cipherFrom, c.length);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A command packet from CHL on (CPL not included), for the network side: SPI, KIc and KID,
     * keys, TAR, counter and the secured data.
     */
    public static byte[] buildCommand(int spi, int kic, byte[] kicKey, int kid, byte[] kidKey, byte[] tar, long cntr, byte[] data) {
        return buildCommand(spi, kic, kicKey, kid, kidKey, tar, cntr, data, false);
    }

    /**
     * With sms, the packet of a short message: from its 2-byte CPL on, which the checksum covers
     * (TS 102 225); otherwise from CHL on, the checksum over CAT_TP's BER length.
     */
    public static byte[] buildCommand(int spi, int kic, byte[] kicKey, int kid, byte[] kidKey, byte[] tar, long cntr, byte[] data,
            boolean sms) {
        boolean cc = ((spi >> 8) & 0x03) == 0x02;
        boolean ciph = ((spi >> 8) & 0x04) != 0;
        int ccLen = cc ? 8 : 0;
        int pad = ciph ? (block(kic) - (6 + ccLen + data.length) % block(kic)) % block(kic) : 0;
        int o = sms ? 2 : 0;
        byte[] p = new byte[o + 14 + ccLen + data.length + pad];
        p[0] = (byte) ((p.length - 2) >> 8);
        p[1] = (byte) (p.length - 2);
        p[o] = (byte) (13 + ccLen);
        p[o + 1] = (byte) (spi >> 8);
        p[o + 2] = (byte) spi;
        p[o + 3] = (byte) kic;
        p[o + 4] = (byte) kid;
        System.arraycopy(tar, 0, p, o + 5, 3);
        for (int i = 0; i < 5; i++) {
            p[o + 8 + i] = (byte) (cntr >> (8 * (4 - i)));
        }
        p[o + 13] = (byte) pad;
        System.arraycopy(data, 0, p, o + 14 + ccLen, data.length);
        seal(p, sms ? new byte[0] : lengthField(p.length), o + 14, ccLen, o + 8, kic, kicKey, kid, kidKey, ciph);
        return p;
    }

    /** Deciphers a response packet (from RHL on) in place, for the network side; returns its status. */
    public static int readResponse(int spi2, int kic, byte[] kicKey, byte[] r) throws GeneralSecurityException {
        if ((spi2 & 0x10) != 0 && (r.length - 4) % block(kic) == 0) {
            byte[] c = cipher(Cipher.DECRYPT_MODE, kic, kicKey, Arrays.copyOfRange(r, 4, r.length));
            System.arraycopy(c, 0, r, 4, c.length);
        }
        return r[10] & 0xFF;
    }

    /** BER length as CAT_TP packets carry it. */
    public static byte[] lengthField(int len) {
        return len < 0x80 ? new byte[] { (byte) len } : len < 0x100 ? new byte[] { (byte) 0x81, (byte) len }
                : new byte[] { (byte) 0x82, (byte) (len >> 8), (byte) len };
    }

    /** The clear key of KIc (id 1) or KID (id 2): key version b8-b5, from the domain, unmasked. */
    static byte[] key(SecurityDomainByOTA domain, int k, byte id) {
        boolean aes = (k & 0x03) == 0x02;
        byte[] masked = domain.getKey_byOTAFramework((byte) (k >> 4), id, aes ? KeyBuilder.TYPE_AES : KeyBuilder.TYPE_DES,
                (short) 16);
        if (masked == null) {
            return null;
        }
        int len = masked[34] & 0xFF;
        byte[] mask = Arrays.copyOfRange(masked, 35, 45);
        byte[] clear = new byte[len];
        SecurityNMHost.decryptKeyPinEX(mask, masked, (short) 0, clear, (short) 0, (short) len);
        return clear;
    }

    private static int block(int k) {
        return (k & 0x03) == 0x02 ? 16 : 8;
    }

    private static SecretKeySpec spec(int k, byte[] key) {
        if ((k & 0x03) == 0x02) {
            return new SecretKeySpec(key, "AES");
        }
        switch ((k >> 2) & 0x03) {
        case 0x00:
        case 0x03:
            return new SecretKeySpec(Arrays.copyOf(key, 8), "DES");
        case 0x01:
            return new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede");
        default:
            return new SecretKeySpec(key.length >= 24 ? Arrays.copyOf(key, 24) : concat(key, Arrays.copyOf(key, 8)), "DESede");
        }
    }

    /** CBC with a zero ICV (DES, 3DES, AES; DES ECB for KIc b4b3 11). */
    public static byte[] cipher(int mode, int k, byte[] key, byte[] data) throws GeneralSecurityException {
        SecretKeySpec s = spec(k, key);
        if ((k & 0x03) != 0x02 && ((k >> 2) & 0x03) == 0x03) {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(mode, s);
            return c.doFinal(data);
        }
        Cipher c = Cipher.getInstance(s.getAlgorithm() + "/CBC/NoPadding");
        c.init(mode, s, new IvParameterSpec(new byte[block(k)]));
        return c.doFinal(data);
    }

    /** The cryptographic checksum: CBC-MAC (DES, 3DES; zero padded) or AES CMAC, its first len bytes. */
    public static byte[] checksum(int k, byte[] key, byte[] data, int len) throws GeneralSecurityException {
        if ((k & 0x03) == 0x02) {
            CMac mac = new CMac(new AESEngine());
            mac.init(new KeyParameter(key));
            mac.update(data, 0, data.length);
            byte[] out = new byte[16];
            mac.doFinal(out, 0);
            return Arrays.copyOf(out, len);
        }
        byte[] in = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        byte[] c = cipher(Cipher.ENCRYPT_MODE, k & 0xF7, key, in);
        return Arrays.copyOfRange(c, c.length - 8, c.length - 8 + len);
    }

    static long counter(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 5; i++) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    public static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] r = new byte[n];
        int i = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, i, p.length);
            i += p.length;
        }
        return r;
    }
}
