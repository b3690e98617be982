package com.caltevio.remote;

import com.caltevio.uicc.ext.SecurePacket;
import com.caltevio.uicc.ext.SegmentInterface;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public class SegmentManagement implements SegmentInterface {

	/* Transient buffer that is used for constructing PDUs */
	public byte[] pdu_buffer = null;

	/* The buffer used by application to send and recieve data */
	public byte[] sdu_buffer = null;

	/* Buffer used if application needs an extra buffer */
	public byte[] res_buffer;

	/* Start offset within pdu_buffer */
	short start_off;

	/* Current offset within sdu_buffer */
	short curr_offset;

	/* To keep track of segmented packets */
	byte pdu_cnt;

	SegmentManagement(byte[] sdu_buffer, byte[] res_buffer) {
		this.sdu_buffer = sdu_buffer;
		this.res_buffer = res_buffer;
	}

	public void assign(short pdu_buffer_size, short pdu_buffer_offset,
			byte count_of_PDU) {
		if (pdu_buffer == null) {

			/* Cap the PDU count at 4 */
			if (count_of_PDU > 4)
				count_of_PDU = 4;

			pdu_buffer = JCSystem.makeTransientByteArray((short) 1024,
					JCSystem.CLEAR_ON_RESET);

			NativeMethods.setJCREentry(pdu_buffer, false);
		}

		start_off = pdu_buffer_offset;
		clear();
	}

	/* Resets the segment counters */
	void clear() {
		curr_offset = 0;
		pdu_cnt = 0;
	}

	public byte[] get_buffer(byte buf_type) {
		switch (buf_type) {
		case 113: /* PDU buffer */
			return pdu_buffer;
		case 114: /* SDU buffer */
			return sdu_buffer;
		case 115: /* Extra buffer */
			return res_buffer;
		}

		return null;
	}

	public byte[] get_sdu_buffer() {
		return sdu_buffer;
	}

	public short get_offset(byte offset_type) {

		if (offset_type == -6) /* start offset */
			return start_off;
		else if (offset_type == -7) /* start offset plus current offset */
			return (short) (start_off + curr_offset);
		else if (offset_type == -5) /* current offset */
			return curr_offset;

		return 0;
	}

	/* Returns the count of fragment */
	public byte enqueue() {

		/* Clear the curr_offset for first fragment */
		if (pdu_cnt == 0)
			curr_offset = 0;

		/* To copy the payload */
		PDU.assign(pdu_buffer, (short) 0);

		/* Copy the received data to SDU buffer */
		short data_len = PDU.get_short((byte) 8);

		/* The payload must fit in the PDU buffer and in the remaining SDU space */
		if (data_len < 0
				|| data_len > (short) (pdu_buffer.length - 18)
				|| (short) (curr_offset + data_len) < 0
				|| (sdu_buffer != null
						&& data_len > (short) (sdu_buffer.length - curr_offset)))
			ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

		/* Incase of sdu being null, write directly to ota memory */
		if (sdu_buffer != null)
			Util.arrayCopyNonAtomic(pdu_buffer,
					(short) 18, sdu_buffer,
					curr_offset, data_len);
		else
			SecurePacket.copy_array_to_ota_buffer(pdu_buffer,
					(short) 18, curr_offset,
					data_len);

		/* Update the current offset in sdu_buffer, incase of segments */
		curr_offset += data_len;

		return ++pdu_cnt;
	}

}
