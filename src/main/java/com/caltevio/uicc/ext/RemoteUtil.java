/*
 * Runs remote-management command scripts and builds their replies, handing each command to
 * processRAMbySIO on the SecurityDomainByOTA object obtained for aidSD. ProcExpandedAPDU takes an
 * AA template of 22 TLVs and answers with an AB template of an 80 count TLV and 23 TLVs;
 * ProcCompactAPDU takes concatenated raw APDUs and answers with count, last status word and any
 * kept data. Both read input from theEnv when SM is null and from SDU otherwise, and count
 * continues from the caller's value. The helpers decode TLV lengths, and getBuffer lends two
 * lazily created 4 KB arrays.
 */
package com.caltevio.uicc.ext;

import com.caltevio.uicc.SecurityDomainByOTA;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.AID;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

import sim.toolkit.EnvelopeHandler;

public class RemoteUtil {
    public static final byte TLV_NOT_FOUND = (byte) 0xFF;
    public static final byte BYTE_MASK = (byte) 0xFF;
    public static final byte COMP_MASK = (byte) 0x7F;
    static final byte TYPE_PDU = (byte) 0x71;
    private static final byte INS_GET_RESPONSE = (byte) 0xC0;

    /**
     * Envelope-path work area shared by both processors: whichever runs first allocates it (266
     * bytes cleared on reset, or 700 persistent bytes), and the other reuses that array.
     */
    private static byte[] temp_Response_buf = null;

    public static byte[] sdu_buffer = null;
    public static byte[] res_buffer = null;
    public static byte BUFF_ID_CMD = 0x00;
    public static byte BUFF_ID_RESP = 0x01;

    /**
     * GET RESPONSE headers go here so the previous response held from position 0 stays in place;
     * in the 266-byte buffer the 5-byte header ends exactly at the last byte.
     */
    public static final short DEST_OFFSET_GET_RESPONSE = 261;


    /**
     * Walks entries with one-byte lengths, stepping 2 plus each length, and returns the first
     * offset whose tag matches with bit 0x80 ignored. For 81 02 AA BB 03 01 CC, tag 0x03 is found
     * at 4, while tag 0x01 would match 0x81 at 0.
     */
    public static short getTLVOffset(byte tag, byte[] tlv, short tlvOffset,
                                     short tlvLength) {
        short endOffset = (short) (tlvOffset + tlvLength);
        short length = 0;
        for (short i = tlvOffset;
             (i + 1) < endOffset;
             i += (2 + (tlv[i + 1] & BYTE_MASK))) {
            length = (short) (tlv[i + 1] & BYTE_MASK);
            // An entry whose length would run past the array ends the search as not found instead
            // of reading out of bounds.
            if (i + (length + 2) > tlv.length) {
                return TLV_NOT_FOUND;
            }
            if ((byte) (tag & COMP_MASK) == (byte) (tlv[i] & COMP_MASK)) {
                return i;
            }
        }
        return TLV_NOT_FOUND;
    }

    /**
     * Returns the value length: short form below 0x80, 0x81 plus one byte, or 0x82 plus two bytes,
     * so AA 81 90 gives 144. A tag mismatch or other length form gives 0, the same as an empty
     * value.
     */
    private static short get_len_v(byte tag, byte[] tlv, short offset) {
        short ll = 0;
        short len_b1 = (short) (0xff & tlv[(short) (offset + 1)]);
        // Forcing bit 0x80 on both sides lets 0x22 match 0xA2, so both C-APDU tag forms pass.
        if ((tlv[offset] | (byte) 0x80) != (tag | (byte) 0x80)) {
            return 0;
        }
        if (len_b1 < 0x80) {
            ll = (short) (0xff & tlv[(short) (offset + 1)]);
        } else if (len_b1 == 0x81)
            ll = (short) (0xff & tlv[(short) (offset + 2)]);
        else if (len_b1 == 0x82) {
            ll = Util.getShort(tlv, (short) (offset + 2));
        } else {
            return 0;
        }
        return ll;
    }

    /**
     * Header size of the TLV at offset: 2 for short form, 3 after 0x81, 4 for any other first
     * length byte of 0x80 or more; 0 on tag mismatch.
     */
    private static short get_len_tl(byte tag, byte[] tlv, short offset) {
        short len_b1 = (short) (0xff & tlv[(short) (offset + 1)]);
        if ((tlv[offset] | (byte) 0x80) != (tag | (byte) 0x80)) {
            return 0;
        }
        if (len_b1 < 0x80) {
            return 2;
        } else if (len_b1 == 0x81) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Header size needed to write a length: 2 below 0x80, 3 for 0x80 to 0xFE, 4 from 0xFF; the
     * writers below use the same thresholds, so reserved space and written bytes agree.
     */
    private static short get_len_tl(short data_length) {
        short length = 0;
        if (data_length < 0x80) {
            length = 2;
        } else if (data_length < 0xFF) {
            length = 3;
        } else {
            length = 4;
        }
        return length;
    }

    /**
     * Executes an expanded script and writes AB, 80 01 count and the recorded 23 TLVs into RDU at
     * r_offset, returning the bytes written. With SM null the script comes from theEnv and SDU is
     * only scratch; errors then throw SW_UNKNOWN, otherwise they return -1.
     */
    public static short ProcExpandedAPDU(byte context_SD, AID aidSD, byte[] SDU,
                                         short offset, short length, byte[] RDU, short r_offset, short r_length,
                                         SegmentInterface SM, EnvelopeHandler theEnv, byte count) {
        byte i;
        short off_t = 0, len_tot = 0, len_taglen = 0, pos1 = 0, pos2 = 0, off_dest = 0;
        boolean is_need_RAPDU = false;
        byte[] resp;
        try {
            SecurityDomainByOTA sdByOta = (SecurityDomainByOTA) JCSystem
                    .getAppletShareableInterfaceObject(aidSD,
                            (byte) 0xFF);

            if (SM == null) {
                if (temp_Response_buf == null) {
                    temp_Response_buf = JCSystem.makeTransientByteArray(
                            (short) 266, JCSystem.CLEAR_ON_RESET);
                    NativeMethods.setJCREentry(temp_Response_buf, false);
                }
                // Decodes the AA length straight from the envelope; any first byte neither below
                // 0x80 nor 0x81 is read as a two-byte length staged through SDU[0..1].
                short firstbyte_of_tag_aa_length = (short) (theEnv
                        .getValueByte((short) (offset + 1)) & (short) 0xff);
                short len_tag_aa_value = (short) 0;
                if (firstbyte_of_tag_aa_length < 0x80) {
                    len_tag_aa_value = firstbyte_of_tag_aa_length;
                    len_taglen = (short) 2;
                } else if (firstbyte_of_tag_aa_length == 0x81) {
                    len_tag_aa_value = (short) (theEnv.getValueByte((short) (offset + 2)) & (short) 0xff);
                    len_taglen = (short) 3;
                } else {
                    theEnv.copyValue((short) (offset + 2), SDU, (short) 0,
                            (short) 2);
                    len_tag_aa_value = Util.getShort(SDU, (short) 0);
                    len_taglen = (short) 4;
                }
                len_tot = (short) (len_taglen + len_tag_aa_value);
                resp = temp_Response_buf;
            } else {
                resp = SM.get_buffer(RemoteUtil.TYPE_PDU);

                short len_tag_aa_value = get_len_v(Constants.DEFINITE_COMMAND_SCRIPTING_TEMPLATE, SDU,
                        offset);
                len_taglen = get_len_tl(Constants.DEFINITE_COMMAND_SCRIPTING_TEMPLATE, SDU, offset);
                len_tot = (short) (len_taglen + len_tag_aa_value);
            }

            // Rejects a template whose header could not be read (len_tot 0) or that claims more
            // bytes than length provides.
            if ((len_tot == 0 || length < len_tot)) {
                if (SM != null) {
                    return -1;
                }
                ISOException.throwIt(ISO7816.SW_UNKNOWN);
            }
            short i2 = (short) (offset + len_taglen), temp = 0;
            while (i2 < (short) (offset + length)) {
                if (SM == null) {
                    // Envelope mode: each item must carry tag 22; the body is copied to SDU[0],
                    // its envelope position kept in temp, and i2 reset so the checks below index
                    // the copy.
                    if (theEnv.getValueByte(i2++) != Constants.TAG_22_C_APDU) {
                        ISOException.throwIt(ISO7816.SW_UNKNOWN);
                    }
                    short len_tag_tag = (short) (theEnv.getValueByte(i2++) & (short) 0xff);
                    if (len_tag_tag < 0x80) {
                        off_t = len_tag_tag;
                    } else if (len_tag_tag == 0x81) {
                        off_t = (short) (theEnv.getValueByte(i2++) & (short) 0xff);
                    } else if (len_tag_tag == 0x82) {
                        i2 += theEnv.copyValue(i2, SDU, (short) 0, (short) 2);
                        off_t = Util.getShort(SDU, (short) 0);
                    } else {
                        ISOException.throwIt(ISO7816.SW_UNKNOWN);
                    }
                    // A C-APDU needs at least its 5 header bytes CLA INS P1 P2 P3.
                    if (off_t < 5) {
                        ISOException.throwIt(ISO7816.SW_UNKNOWN);
                    }
                    theEnv.copyValue(i2, SDU, (short) 0, off_t);
                    temp = i2;
                    i2 = 0;
                } else {
                    // SDU mode: off_t is the C-APDU length and i2 moves past the 22 header onto
                    // the body.
                    if ((off_t = get_len_v(Constants.TAG_22_C_APDU, SDU, i2)) == 0) {
                        return -1;
                    }
                    if (off_t < 5) {
                        return -1;
                    }
                    len_taglen = get_len_tl(Constants.TAG_22_C_APDU, SDU, i2);
                    i2 += (short) len_taglen;
                }

                short lc = (short) (SDU[(short) (i2 + 4)] & 0xff), p3;
                // Picks p3 from the length cases, with lc the fifth byte: 5 is header only; 6
                // ending in 00 is header plus Le; 5 + lc is header plus data; 6 + lc needs a
                // trailing 00 Le. So 00 A4 04 00 02 3F 00 has off_t 7 = 5 + 2, giving p3 7 and no
                // response; appending 00 makes off_t 8 and asks for one. The 6-byte test comes
                // first, so lc 1 with data 00 takes the Le branch.
                if (off_t == 5)
                {
                    p3 = 5;
                    is_need_RAPDU = false;
                } else if (off_t == 6 && SDU[(short) (i2 + 5)] == 0x0)
                {
                    p3 = 5;
                    is_need_RAPDU = true;
                } else if (off_t == 5 + lc)
                {
                    p3 = (short) (5 + lc);
                    is_need_RAPDU = false;
                } else if (off_t == 5 + lc + 1)
                {
                    if ((byte) (SDU[(short) (i2 + 5 + lc)]) != 0x0) {
                        if (SM == null) {
                            ISOException
                                    .throwIt(ISO7816.SW_UNKNOWN);
                            return (short) 0;
                        } else {
                            return -1;
                        }
                    }
                    p3 = (short) (5 + lc);
                    is_need_RAPDU = true;
                } else {
                    if (SM == null) {
                        ISOException
                                .throwIt(ISO7816.SW_UNKNOWN);
                        return (short) 0;
                    } else {
                        return -1;
                    }
                }
                // i keeps this command's index, so only the first command of the whole script,
                // when the caller's count is 0, is flagged as first.
                i = count;
                count++;

                // The response is written from resp[2] with off_dest as its length; resp[0..] is
                // reused for the 23 header only after that data is copied to RDU.
                off_dest = sdByOta.processRAMbySIO(context_SD, SDU, i2, p3,
                        resp, (short) 2, (byte) 0x01, true, (i == 0) ? true
                                : false, true);

                // Envelope mode: put i2 back on the body in the envelope so adding off_t reaches
                // the next TLV.
                if (SM == null) {
                    i2 = temp;
                }
                // A command with no Le whose word at resp[2] is 9000 is not recorded unless it is
                // the last, so only Le commands, failures and the final command add 23 TLVs.
                if (!is_need_RAPDU
                        && (Util.getShort(resp, (short) 2) == Constants.SW_9000)
                        && ((short) (i2 + off_t) < (short) (offset + length))) {
                    i2 += off_t;
                    continue;
                }
                try {
                    pos2 = 0;
                    short len_resp_data = off_dest;
                    // Data goes first, past room sized by get_len_tl, then the 23 header built in
                    // resp is copied in front; 2 bytes 90 00 become 23 02 90 00 and pos1 grows by
                    // 4.
                    Util.arrayCopyNonAtomic(resp, (short) 2, RDU,
                            (short) (r_offset + pos1 + get_len_tl(len_resp_data)),
                            off_dest);
                    resp[pos2++] = Constants.TAG_23_R_APDU;

                    if (len_resp_data < 0x80) {
                        resp[pos2++] = (byte) len_resp_data;
                    } else if (len_resp_data < 0xFF) {
                        resp[pos2++] = (byte) (0x81);
                        resp[pos2++] = (byte) len_resp_data;
                    } else {
                        resp[pos2++] = (byte) (0x82);
                        pos2 = Util.setShort(resp, pos2, (short) len_resp_data);
                    }

                    Util.arrayCopyNonAtomic(resp, (short) 0, RDU,
                            (short) (r_offset + pos1), get_len_tl(len_resp_data));
                    pos1 += get_len_tl(len_resp_data);
                    pos1 += len_resp_data;

                    // Continues after status 9000 or 0x0010 in the last two recorded bytes; any
                    // other status ends the script there.
                    if (Util.getShort(RDU, (short) (r_offset + pos1 - 2)) == Constants.SW_9000
                            || Util.getShort(RDU, (short) (r_offset + pos1 - 2)) == 0x010) {
                        i2 += off_t;
                        continue;
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    if (SM == null) {
                        ISOException.throwIt(ISO7816.SW_UNKNOWN);
                    }
                    return -1;
                }
            }

            try {
                // The 3 counts the 80 01 count TLV placed ahead of the 23 records inside the AB
                // value.
                short len_tl_temp = get_len_tl((short) (pos1 + 3));
                // Shifts the records right to make room for the AB header and count TLV, which are
                // then built in resp and copied to r_offset.
                Util.arrayCopyNonAtomic(RDU, r_offset, RDU,
                        (short) (r_offset + len_tl_temp + 3), pos1);
                pos2 = 0;

                resp[pos2++] = Constants.DEFINITE_RESPONSE_SCRIPTING_TEMPLATE;
                switch (len_tl_temp) {
                    case 2:
                        resp[pos2++] = (byte) (0xff & (pos1 + 3));
                        break;
                    case 3:
                        resp[pos2++] = (byte) (0x81);
                        resp[pos2++] = (byte) (0xff & (pos1 + 3));
                        break;
                    case 4:
                        resp[pos2++] = (byte) (0x82);
                        pos2 = Util
                                .setShort(resp, pos2, (short) (pos1 + 3));
                        break;
                }

                resp[pos2++] = (byte) 0x80;
                resp[pos2++] = 1;
                resp[pos2++] = count;
                Util.arrayCopyNonAtomic(resp, (short) 0, RDU, r_offset,
                        (short) (pos2));
            } catch (Exception e) {
                if (SM == null) {
                    ISOException.throwIt(ISO7816.SW_UNKNOWN);
                }
                return -1;
            }
            // One 4-byte record gives AB 07 80 01 01 23 02 90 00, so 4 + 5 = 9 bytes.
            return (short) (pos1 + pos2);
        } catch (Exception e) {
            // Any other exception, including from the shareable lookup or cast, gives SW_UNKNOWN
            // in envelope mode and -1 otherwise.
            if (SM == null) {
                ISOException.throwIt(ISO7816.SW_UNKNOWN);
                return (short) 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Executes concatenated raw APDUs, each 5 + P3 bytes, and writes count, last status word and
     * any kept data into RDU at r_offset, returning that length or 0.
     */
    public static short ProcCompactAPDU(byte context_SD, AID aidSD,
                                        byte[] SDU, short offset, short length, byte[] RDU, short r_offset,
                                        short r_length, SegmentInterface SM, EnvelopeHandler theEnv, byte count) {

        byte[] resp;
        short cmd_offset = 0, cmd_len = 0, len_res = 0, i;
        byte cmd_ins = (byte) 0xff;
        short thelastSW = Constants.SW_9000;

        try {
            SecurityDomainByOTA sdByOta = (SecurityDomainByOTA) JCSystem
                    .getAppletShareableInterfaceObject(aidSD,
                            (byte) 0xFF);

            if (SM == null) {
                if (temp_Response_buf == null) {
                    temp_Response_buf = new byte[700];
                    NativeMethods.setJCREentry(temp_Response_buf, false);
                }
                resp = temp_Response_buf;
            } else {
                resp = SM.get_buffer(RemoteUtil.TYPE_PDU);
            }

            short len_tot = (short) (length);
            i = offset;
            while ((short) (i + 5) <= (short) (offset + len_tot)) {
                if (SM == null) {
                    cmd_len = (short) (5 + (theEnv.getValueByte((short) (i + 4)) & (short) 0xff));
                    cmd_ins = theEnv.getValueByte((short) (i + 1));
                    // GET RESPONSE copies only its 5 bytes and advances by 5, since its P3 is an
                    // expected length, not data; other commands go to resp[0] with their data.
                    if (cmd_ins == INS_GET_RESPONSE)
                    {
                        cmd_offset = DEST_OFFSET_GET_RESPONSE;
                        cmd_len = 5;
                    } else {
                        cmd_offset = 0;
                    }
                    theEnv.copyValue(i, resp, cmd_offset, cmd_len);
                } else {
                    cmd_len = (short) (5 + (SDU[(short) (i + 4)] & 0xff));
                    cmd_ins = SDU[(short) (i + 1)];
                    if (cmd_ins == INS_GET_RESPONSE)
                    {
                        cmd_offset = DEST_OFFSET_GET_RESPONSE;
                        cmd_len = 5;
                    } else {
                        cmd_offset = 0;
                    }
                    Util.arrayCopyNonAtomic(SDU, i, resp, cmd_offset, cmd_len);
                }
                // Input and output share resp; len_res is the response length and its last two
                // bytes are the status word.
                len_res = sdByOta.processRAMbySIO(context_SD, resp, cmd_offset,
                        cmd_len, resp, (short) 0, (byte) 0x01, true, (count == 0),
                        false);
                count++;
                thelastSW = Util.getShort(resp, (short) (len_res - 2));

                // 9000, any 61xx and 6310 let the script go on; any other status stops it at once.
                if ((thelastSW != Constants.SW_9000)
                        && ((short) (thelastSW & (short) 0xff00) != 0x6100)
                        && (thelastSW != (short) 0x6310)) {
                    len_res = 2;
                    break;
                } else {
                    i += cmd_len;
                }
            }
            if (count > 0) {
                if ((thelastSW != Constants.SW_9000)
                        && ((short) (thelastSW & (short) 0xff00) != 0x6100)
                        && (thelastSW != (short) 0x6310)) {
                    resp[0] = count;
                    Util.setShort(resp, (short) 1, thelastSW);
                    len_res = 1 + 2;
                } else {
                    // On success the last INS decides the data kept: GET RESPONSE, CA and F2 keep
                    // their response, CB throws SW_INS_NOT_SUPPORTED after the commands already
                    // ran, any other keeps only the status word.
                    switch (cmd_ins) {
                        case INS_GET_RESPONSE:
                            break;
                        case (byte) 0xCB:
                            ISOException
                                    .throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
                            break;
                        case (byte) 0xCA:
                        case (byte) 0xF2:
                            break;
                        default:
                            len_res = 2;
                            Util.setShort(resp, (short) 0, thelastSW);
                            break;
                    }
                    // Moves data to resp[3] and puts count and status in front; a 4-byte CA answer
                    // plus 9000 (len_res 6) becomes count, 90 00, data: 7 bytes.
                    Util.arrayCopyNonAtomic(resp, (short) 0, resp, (short) 3,
                            (short) (len_res - 2));
                    resp[0] = count;
                    Util.setShort(resp, (short) 1, thelastSW);
                    len_res = (short) (3 + len_res - 2);
                }
                // The result is copied only if len_res is below r_offset + r_length; otherwise 0
                // is returned.
                if (len_res < (short) (r_offset + r_length)) {
                    Util.arrayCopyNonAtomic(resp, (short) 0, RDU, r_offset,
                            (short) (len_res));
                } else {
                    len_res = 0;
                }
            } else {
                len_res = 0;
            }

            return len_res;

        } catch (ISOException e) {
            throw e;
        } catch (Exception e) {
            return (short) 0;
        }
    }

    /**
     * Lends the 4096-byte command or response array, created and passed to setJCREentry on first
     * request and the same array afterward; any other id gives null.
     */
    public static byte[] getBuffer(short id) {
        if (id == RemoteUtil.BUFF_ID_CMD) {
            if (sdu_buffer == null) {
                sdu_buffer = new byte[4*1024];

                NativeMethods.setJCREentry(sdu_buffer, false);
            }
            return sdu_buffer;
        } else if (id == RemoteUtil.BUFF_ID_RESP) {
            if (res_buffer == null) {

                res_buffer = new byte[4*1024];

                NativeMethods.setJCREentry(res_buffer, false);
            }
            return res_buffer;
        } else {
            return null;
        }
    }

}
