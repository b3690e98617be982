/*
 * Static facade over UICCNativeMethods: every method passes its arguments unchanged to the native
 * method of the same name and returns that method's result. Together they cover PIN processing,
 * key identifier lookup, building and verifying secure command packets, sending display text, the
 * WFRS status byte, and TDES MAC, encryption and decryption. The class holds no state, so any
 * ordering or buffer rules are those of the native layer.
 */
package com.caltevio.uicc.ext;

import com.caltevio.uicc.UICCNativeMethods;

import uicc.access.UICCException;

public final class Browser {
    /**
     * UICCException is declared so errors raised by the native PIN handling reach the caller
     * unchanged; lc is passed as given, with no check here against the length of PIN_data.
     */
    public static short PIN_process(byte type, byte ref_num,
                                    byte[] PIN_data, byte lc) throws UICCException {
        return UICCNativeMethods.PIN_process(type, ref_num, PIN_data, lc);
    }

    public static short getKID(byte keyver, byte[] outbuffer) {
        return UICCNativeMethods.getKID(keyver, outbuffer);
    }

    public static short makeSecureCmdPacket(byte[] pCmdPacket, short lenCmdPacket) {
        return UICCNativeMethods.makeSecureCmdPacket(pCmdPacket, lenCmdPacket);
    }

    public static short verifySecureCmdPacket(byte[] pCmdPacket, short lenCmdPacket) {
        return UICCNativeMethods.verifySecureCmdPacket(pCmdPacket, lenCmdPacket);
    }

    public static void sendDisplayText(byte[] proactive_cmd, short length) {
        UICCNativeMethods.sendDisplayText(proactive_cmd, length);
    }

    public static byte getWFRSStatus() {
        return UICCNativeMethods.getWFRSStatus();
    }

    public static void setWFRSStatus(byte status) {
        UICCNativeMethods.setWFRSStatus(status);
    }

    public static short getTDESMAC8(byte kid, byte[] tar, byte[] src,
                             short src_off, short src_len, byte[] dest, short dest_off, short dest_len) {
        return UICCNativeMethods.getTDESMAC8(kid, tar, src, src_off, src_len, dest, dest_off, dest_len);
    }

    public static short TDESEncryption(byte kic, byte[] tar, byte[] src,
                                short src_off, short src_len, byte[] dest, short dest_off, short dest_len) {
        return UICCNativeMethods.TDESEncryption(kic, tar, src, src_off, src_len, dest, dest_off, dest_len);
    }

    public static short TDESDecryption(byte kic, byte[] tar, byte[] src,
                                short src_off, short src_len, byte[] dest, short dest_off, short dest_len) {
        return UICCNativeMethods.TDESDecryption(kic, tar, src, src_off, src_len, dest, dest_off, dest_len);
    }
}
