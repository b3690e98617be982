/*
 * Keeps connection values as big-endian shorts at fixed byte offsets in a 72-byte transient array
 * cleared on card reset, plus separate port, window, version and channel fields. Callers read,
 * copy, add and compare slots by offset. deallocate resets the separate fields, and the
 * constructor calls it, so every new record starts from the same defaults.
 */
package com.caltevio.remote;

import com.caltevio.uicc.ext.Constants;

import javacard.framework.JCSystem;
import javacard.framework.Util;

public class ConnectionRecord extends Constants {
	short server_port;
	short client_port;
	short min_pdu_length;
	short window_size;
	byte sup_vrs_nb;
	byte channel_identifier;	
	/**
	 * A slot takes two bytes, so usable offsets run 0 to 70; Util.getShort and setShort throw for
	 * offsets past that.
	 */
	byte[] connection_record = JCSystem.makeTransientByteArray(
			SIZE_OF_CONNECTION_RECORD_BUFFER, JCSystem.CLEAR_ON_RESET);
	public static final short SIZE_OF_CONNECTION_RECORD_BUFFER = (short) 72;
	ConnectionRecord() {
		deallocate();
	}
	public short get(byte offset) {
		return Util.getShort(connection_record, offset);
	}
	/**
	 * The sum wraps in 16 bits: 0x7FFF plus 1 gives -32768.
	 */
	public short get(byte val_offset_1, byte val_offset_2) {
		short val_1 = Util.getShort(connection_record, val_offset_1);
		short val_2 = Util.getShort(connection_record, val_offset_2);
		return (short) (val_1 + val_2);
	}
	public void set(byte offset, short value) {
		Util.setShort(connection_record, offset, value);
	}
	public void set(byte offset, byte val_offset) {
		short add_val = Util.getShort(connection_record, val_offset);
		Util.setShort(connection_record, offset, add_val);
	}
	public void set(byte offset, byte val_offset, short value) {
		short add_val = Util.getShort(connection_record, val_offset);
		Util.setShort(connection_record, offset, (short) (add_val + value));
	}
	/**
	 * Signed comparison giving -1, 0 or +1; the four-argument form below adds its extra values
	 * first, with the same 16-bit wrap.
	 */
	public byte compare(byte val_offset_1, byte val_offset_2) {
		short val_1 = Util.getShort(connection_record, val_offset_1);
		short val_2 = Util.getShort(connection_record, val_offset_2);
		if (val_1 == val_2)
			return (byte) 0;
		if (val_1 > val_2)
			return (byte) +1;
		return (byte) -1;
	}
	public byte compare(byte val_offset_1, byte val_offset_2,
			short val_added_1, short val_added_2) {
		short val_1 = (short) (Util.getShort(connection_record, val_offset_1) + val_added_1);
		short val_2 = (short) (Util.getShort(connection_record, val_offset_2) + val_added_2);
		if (val_1 == val_2)
			return (byte) 0;
		if (val_1 > val_2)
			return (byte) +1;
		return (byte) -1;
	}
	public void allocate(short p_server_port, short p_client_port) {
		server_port = p_server_port;
		client_port = p_client_port;
		sup_vrs_nb = 0;
	}
	/**
	 * Only the separate fields are reset, with window_size set to 1; the array keeps its contents.
	 */
	public void deallocate() {
		server_port = 0;
		client_port = 0;
		window_size = 1;
		sup_vrs_nb = 0;
		channel_identifier = 0;
	}
	public short allocate_local_port() {
		// A zero local_port_number is replaced by 0x1004 (4100) and kept, so later calls return
		// that same value.
		if (local_port_number == 0)
			local_port_number = 0x1004;
		return local_port_number;
	}
}
