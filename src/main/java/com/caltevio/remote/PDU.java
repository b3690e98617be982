package com.caltevio.remote;

import javacard.framework.Util;

/**
 * All state is static, so there is one current PDU for the whole package. Every accessor works
 * relative to the offset set by assign(), which must be called first.
 */
public class PDU {

	// +------------+-----+------------------+-----+
	// | FIRST OCT. | RFU | HEADER LENGTH | SRC PORT | DEST PORT | DATA LENGTH |
	// +------------+-----+------------------+----------+-----------+-------------+
	//
	// +---------+---------+-------+--------------------+
	// | SEQ. NO. | ACK. NO. | WINDOW | CHECKSUM | VAR. HEADER | DATA/RC |
	// +---------+---------+-------+--------------------+
	//
	// fixed header area
	public static final byte SIZE_PDU_HEADER = 18;

	/**
	 * Fixed header is 18 bytes. Each field runs up to the next offset, e.g. the two ports take 2
	 * bytes each at 4 and 6.
	 */
	public static final byte OFFSET_FIRST_OCTET = 0;
	public static final byte OFFSET_PDU_TYPE = 0;
	public static final byte OFFSET_RFU = 1;
	public static final byte OFFSET_HEADER_LENGTH = 3;
	public static final byte OFFSET_SOURCE_PORT = 4;
	public static final byte OFFSET_DEST_PORT = 6;
	public static final byte OFFSET_DATA_LENGTH = 8;
	public static final byte OFFSET_SEQ_NB = 10;
	public static final byte OFFSET_ACK_NB = 12;
	public static final byte OFFSET_WINDOW_SZIE = 14;
	public static final byte OFFSET_CHECKSUM = 16;

	// variable header area
	public static final byte OFFSET_VAR_HEADER_AREA  = 18;
	/**
	 * These start at 18, the same offset as the data area constants, so both sets address the same
	 * bytes after the fixed header.
	 */
	public static final byte OFFSET_MAX_PDU_SIZE     = 18;
	public static final byte OFFSET_MAX_SDU_SIZE     = 20;
	public static final byte OFFSET_IDENTIFICATION   = 22;

	// Variable Data area;
	public static final byte OFFSET_DATA             = 18;
	public static final byte OFFSET_RECEIVED_OUT_OF_SEQ = 18;
	public static final byte OFFSET_REASON_CODE      = 18;
	//-----------------------------------------------------------------------------
	//	Following constants define miscellaneous fields in a CAT-TP PDU
	//-----------------------------------------------------------------------------
	public static final byte PDU_TYPE_UNKNOWN= 0;
	/**
	 * Type flags are single bits, so they can be OR-ed into one mask for check().
	 */
	public static final byte PDU_TYPE_SYN    = (byte)0x80;
	public static final byte PDU_TYPE_ACK    = (byte)0x40;
	public static final byte PDU_TYPE_EAK    = (byte)0x20;
	public static final byte PDU_TYPE_RST    = (byte)0x10;
	public static final byte PDU_TYPE_NUL    = (byte)0x08;
	public static final byte PDU_TYPE_SEQ    = (byte)0x04;
    /**
     * Its bits do not overlap any of the type flags above.
     */
    public static final byte PDU_VERSION_MUN = (byte)0x03;
	
	public static final byte RST_CODE_NORMAL_ENDING                = (byte)0x0;
	public static final byte RST_CODE_FAIL_CONNECT_SETUP           = (byte)0x1;
	public static final byte RST_CODE_ILLEGAL_PARAMETER            = (byte)0x1;
	public static final byte RST_CODE_UNABLE_SETUP_TEMPORARILY     = (byte)0x2;
	public static final byte RST_CODE_NOT_AVAILABLE_REQ_PORT       = (byte)0x3;
	public static final byte RST_CODE_UNEXPECTED_PDU               = (byte)0x4;
	public static final byte RST_CODE_EXCEED_MAX_RETRIES           = (byte)0x5;
	public static final byte RST_CODE_NOT_SUPPORTED_VERSION        = (byte)0x6;

    /**
     * Replaced by each assign() call, so a caller must not keep working on an older buffer
     * afterwards.
     */
    private static byte[] pdu_buffer = null;
    private static short  pdu_buffer_offset;
    /**
     * Assign given buffer as the PDU buffer.
     *
     * @param buffer
     *            byte array as PDU buffer
     * @param offset
     *            the start offset in the buffer
     */
    public static void assign(byte[] buffer, short offset) {
    	pdu_buffer = buffer;
    	pdu_buffer_offset = offset;
    }
    public static void assign(byte[] buffer, short offset, byte header_size) {
    	pdu_buffer = buffer;
    	pdu_buffer_offset = offset;
    	// Clears the header so fields that are never set read as zero when building a new PDU.
    	Util.arrayFillNonAtomic(buffer, offset, header_size, (byte)0);
    }
    /**
     * Get PDU type.
     *
     * @return byte The signed type octet
     */
    public static byte get_type() {
    	return pdu_buffer[pdu_buffer_offset];
    }
    /**
     *  This method help to tell if a head is what you want.
     *
     *  @param mask Any OR-ed combination of the PDU_TYPE_* defined above
     *  @return true if all bits of the mask are set in the first octet, false otherwise
     *
     */
    public static boolean check(byte mask) {
    	// Only the mask bits are compared. SYN|ACK (0xC0) matches an octet of 0xC4, and an empty
    	// mask always matches.
    	if ( (short)(pdu_buffer[pdu_buffer_offset]&mask&0xFF) == (short)(mask&0xFF) )
    	    return true;
    	else
			return false;
    }

    /**
     *  This method gets a single byte in the PDU buffer.
     *
     *  @param offset The offset from the head of the PDU buffer
     *  @return the byte at the given offset
     *
     */
    public static byte get_byte(byte offset) {
    	return pdu_buffer[(short)(pdu_buffer_offset+offset)];
    }

	public static short get_short(byte offset) {
		// Read as big-endian, like Util.setShort in set_short().
		return Util.getShort(pdu_buffer, (short)(pdu_buffer_offset+offset));
	}
    /**
     *  This method read a given size of array in the PDU buffer.
     *
     *  @param offset The offset from the head of the PDU buffer
     *  @param dest_buffer
     *		     Application specified array to hold a copy of the data
     *  @param dest_buffer_offset The offset in the dest_buffer to begin the copy
     *  @param size The size of the array to read
     */
    public static void read_array(short offset, byte[] dest_buffer,
			short dest_buffer_offset, short size) {
    	// The copy is non-atomic, so it is not rolled back by a transaction.
    	Util.arrayCopyNonAtomic(pdu_buffer, (short)(pdu_buffer_offset + offset), dest_buffer, dest_buffer_offset, size);
    }

    public static void set_byte(byte offset, byte bt) {
    	pdu_buffer[(short)(pdu_buffer_offset + offset)] = bt;
    }
    public static void set_short(byte offset, short st) {
    	Util.setShort(pdu_buffer, (short)(pdu_buffer_offset+offset), st);
    }

    public static void write_array(short offset, byte[] src_buffer,
			short src_buffer_offset, short size) {
    	Util.arrayCopyNonAtomic(src_buffer, src_buffer_offset, pdu_buffer, (short)(pdu_buffer_offset+offset), size);
    }
}
