package com.caltevio.remote;

import com.caltevio.uicc.ext.SecurePacket;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public class TransportManagement extends BIP {

	SegmentManagement ref_SM;
	ConnectionRecord ref_CR;

	private byte[] p_id_info = null;
	private boolean timer_on_flag;
	private short timer_duration;
	private static byte timer_id;
	byte resend_pdu_size;
	private static final short MAX_PDU_SIZE_TO_SEND = 200;

	TransportManagement(ConnectionRecord cr, SegmentManagement sm) {
		this.ref_CR = cr;
		ref_SM = sm;
		timer_id = (byte) 0;
		timer_on_flag = false;
		
		/* Default value */
		timer_supported_in_tp = false;
	}

	public void set_id_info(byte[] bip_identifer_info) {
		if (p_id_info == null)
			p_id_info = bip_identifer_info;
	}
	
	public void set_timer_id(byte id) {
		timer_id = id;
	}
	
	public byte get_timer_id() {
		return timer_id;
	}

	public void set_timer_duration(short duration) {
		timer_duration = duration;
	}

	public short get_timer_duration() {
		return timer_duration;
	}
	
	public void reset_timer_flag() {
		timer_on_flag = false;
	}
	
	public void set_timer_supported_in_TP(boolean status) {
		timer_supported_in_tp = status;
	}

	public byte open_channel(byte[] transport_type, short offset, short length) {

		byte tmp_channel_id = send_pro_open_channel(transport_type, offset,
				length);
		if (tmp_channel_id == (byte) 0) {
			/* Channel could not be opened */
			ISOException.throwIt(ISO7816.SW_UNKNOWN);
			return 0;
		}

		ref_CR.channel_identifier = tmp_channel_id;

		return tmp_channel_id;
	}

	public void close() {
		if (!send_pro_close_channel(ref_CR.channel_identifier))
			return;
	}

	public boolean send_PDU(byte packet_type, short seq_num, short ack_num,
			byte error_code, short rem_rcv_win_size) {
		/* Initialise PDU with header size */
		byte pdu_size = (byte) 18;
		boolean timer_on = false;

		resend_pdu_size = (byte) 0;

		PDU.assign(ref_SM.get_buffer((byte) 113),
				ref_SM.get_offset((byte) -6));

		/* Set header fields of PDU present in all packets */
		PDU.set_byte((byte) 0, packet_type);              /* packet type */
		PDU.set_short((byte) 1, (short) 0);               /* version and packet number */
		PDU.set_byte((byte) 3, pdu_size);                 /* header length */
		PDU.set_short((byte) 4, ref_CR.client_port);      /* source port */
		PDU.set_short((byte) 6, ref_CR.server_port);      /* destination port */
		PDU.set_short((byte) 8, (short) 0);               /* data length */
		PDU.set_short((byte) 10, seq_num);                /* sequence number */
		PDU.set_short((byte) 12, ack_num);                /* acknowledgement number */
		PDU.set_short((byte) 14, rem_rcv_win_size);       /* receive window size */
		PDU.set_short((byte) 16, (short) 0);              /* checksum */
		
		/* Set header fields which is specific to the packet type */
		switch (packet_type) {
		case 64:
		case 72:
			/* Nothing to be updated */
			break;

		case 16:
		case 80:
			/* Set the reason code */
			pdu_size += 1;
			PDU.set_byte((byte) 3, pdu_size);
			PDU.set_byte((byte) 18, error_code);
			break;

		case -128:
		case -64:
			byte[] uicc_id = p_id_info;
			byte uicc_id_size = p_id_info[0];

			/* Configure the UICC server identifier */
			pdu_size += 4 + uicc_id_size + 1;
			PDU.set_byte((byte) 3, pdu_size);
			/* Set version number */
			PDU.set_byte((byte) 0,
					(byte) (packet_type | ref_CR.sup_vrs_nb));

			/* Max segment size - To send */
			PDU.set_short((byte) 18, ref_CR.get((byte) 34));
			/* Max segment size - To receive */
			PDU.set_short((byte) 20, ref_CR.get((byte) 36));

			/* Configured uicc server id */
			PDU.write_array((short) 22, uicc_id, (short) 0, (short) (uicc_id_size + 1));

			/* configure timer for retransmission */
			timer_on = true;
			break;

		case 32:
		case 96:
			
			byte offset = (byte) (ref_CR.get((byte) 14) - ref_CR.get((byte) 12));
			byte in_seg_rx; 
			byte nbr_sdu_to_ack = (byte)0;
			short max_segment_rx = ref_CR.get((byte) 38);
			short tmp_seq_num;

			/* 
			 * Start after the sequence numbers which have already been
			 * acknowledged; offset is the current position in the
			 * sequence number array.
			 */
			for (in_seg_rx = offset; in_seg_rx < max_segment_rx; in_seg_rx++) {
			
				tmp_seq_num = ref_CR.get((byte) (16 + (in_seg_rx * 2)));

				/* Empty slots are skipped */
				if (tmp_seq_num != (short) 0) {
					/* Put the sequence number in packet */
					PDU.set_short((byte) (18 + (nbr_sdu_to_ack * 2)), tmp_seq_num);

					/* item incremented for each received sequence number available for Acknowledging.*/
					nbr_sdu_to_ack++;
				}
			}
			
			/* nbr_sdu_to_ack --> total number of received sdu's to acknowledge */
			pdu_size = (byte) (pdu_size + (nbr_sdu_to_ack * 2));
			/* Set update size */
			PDU.set_byte((byte) 3, pdu_size);
			break;

		default:
			return false;
		}

		short checksum = calc_checksum(
				ref_SM.get_buffer((byte) 113),
				ref_SM.get_offset((byte) -6),
				pdu_size);
		PDU.set_short((byte) 16, checksum);

		if (!send_pro_send_data(ref_CR.channel_identifier, ref_SM.get_buffer((byte) 113), 
				ref_SM.get_offset((byte) -6), pdu_size))
			return false;

		if (timer_on) {
			send_pro_timer_management(true, get_timer_duration(), get_timer_id());
			timer_on_flag = true;
		}
		
		resend_pdu_size = pdu_size;
		return true;
	}

	public short send_Data(byte[] buffer, short buf_offset, short length,short flush_size) {
		
		short remain_size = (short)0;
		short pdu_offset = ref_SM.get_offset((byte) -6);
		PDU.assign(ref_SM.get_buffer((byte) 113), pdu_offset);

		remain_size = flush_size;
		
		
		/* Set the pdu header */
		PDU.set_short((byte) 1, (short) 0);
		PDU.set_byte((byte) 3, (byte) 18);
		PDU.set_short((byte) 4, ref_CR.client_port);
		PDU.set_short((byte) 6, ref_CR.server_port);
		PDU.set_short((byte) 10, ref_CR.get((byte) 2));
		PDU.set_short((byte) 12, ref_CR.get((byte) 14));
		PDU.set_short((byte) 14, (short)1);
		PDU.set_short((byte) 16, (short) 0);
		
		/* Set the packet type */
		boolean frag_fin = ((short)(length - remain_size) >= MAX_PDU_SIZE_TO_SEND) ? true : false;
		PDU.set_byte((byte) 0, frag_fin ? (byte)0x44 : (byte)0x40);
		
		/* Set the fragmented data */
		short frag_size = (short)(frag_fin ? MAX_PDU_SIZE_TO_SEND : (short)(length - remain_size));
		if(buffer != null)
			PDU.write_array((short) 18, buffer, (short)(buf_offset + remain_size), frag_size);
		else
			SecurePacket.copy_array_from_ota_buffer((short)(buf_offset + remain_size),ref_SM.get_buffer((byte) 113),(short)(pdu_offset + 18),frag_size);
		PDU.set_short((byte) 8, frag_size);
		
		frag_size += 18;
				
		short checksum = calc_checksum(
				ref_SM.get_buffer((byte) 113),
				pdu_offset,
				frag_size);
		PDU.set_short((byte) 16, checksum);

		// A failed send keeps the offset, so the fragment goes again on the next resend.
		if(!send_pro_send_data(ref_CR.channel_identifier,ref_SM.get_buffer((byte) 113), 
				pdu_offset,frag_size))
			return flush_size;
		if(!frag_fin){
		
			
			send_pro_timer_management(true, get_timer_duration(), get_timer_id());
			timer_on_flag = true;			
			return 0;	
		}	
				
		remain_size += MAX_PDU_SIZE_TO_SEND;
		if(!frag_fin)
			return 0;
		else
			return remain_size;
	
	}
	
	public boolean resend_PDU() {

		if(resend_pdu_size == (byte)0)
			return false;

		if(send_pro_send_data(ref_CR.channel_identifier, ref_SM.get_buffer((byte) 113), ref_SM.get_offset((byte) -6), resend_pdu_size))
			return true;
		else
			return false;
	}
	
	public short recv_PDU(byte requested_byte) {
		byte [] rx_pdu_buffer;
		/*
		 * Receive in a loop until the terminal reports no more pending
		 * data; each call requests the amount left from the previous one.
		 */
		short recv_bytes = requested_byte;
		short current_pdu_len = 0;
		do {
			/* Rx using interface */
			recv_bytes = send_pro_recv_data(
							ref_CR.channel_identifier,
							ref_SM.get_buffer((byte) 113),
							(short) (ref_SM.get_offset((byte) -6)
									+ current_pdu_len), recv_bytes);

			/* Update the current pdu length in the buffer. */
			current_pdu_len += get_data_length();
			
		} while (recv_bytes != 0);
		recv_bytes = current_pdu_len;
		
		/*
		 * If a valid segment is received, i.e whose header is greater than
		 * PDU_HEADER_SIZE and checkusm matches.
		 */
		if (recv_bytes != 0) {
			short received_checksum;
			short calculated_checksum;
			rx_pdu_buffer = ref_SM.get_buffer((byte) 113);
			PDU.assign(rx_pdu_buffer, ref_SM.get_offset((byte) -6));

			/* Packet length validation */
			if (PDU.check((byte) -112))
				return (short) 0;

			/* Check the length of data and data field consistency */
			byte packet_type = PDU.get_byte((byte) 0);
			if ((packet_type == 8)|| (packet_type == 16)) {
				if (PDU.get_short((byte) 8) != 0)
					return (short) 0;
			}

			/* Validate the overall packet length */
			if ((short) (0xff & PDU.get_byte((byte) 3))
					+ PDU.get_short((byte) 8) != recv_bytes)
				return (short) 0;

			/* Get received checksum. */
			received_checksum = PDU.get_short((byte) 16);

			/* Compute the checksum */
			calculated_checksum = calc_checksum(
					ref_SM.get_buffer((byte) 113),
					ref_SM.get_offset((byte) -6),
					recv_bytes);

			/* Compare received and calculated checksum */
			if (calculated_checksum != received_checksum) {
				return (short) 0;
			}
		}

		/* Stop the retransmission timer if it is running */
		if(timer_on_flag && recv_bytes != 0) {			
			reset_timer_flag();
			send_pro_timer_management(false, (short)0, get_timer_id());		
		}
		
		return recv_bytes;
	}

	public void flush() {
		ref_SM.clear();
	}

	/* Calculate check sum */
	public short calc_checksum(byte[] rx_pdu_buffer,
			short start_offset, short rx_buffer_size) {

		int sum = 0;
		short temp = 0;
		
		int mask = 0xffff;
		
		/* Start pointer of rx buffer */
		short i = 0;

		/* Size of rx buffer */
		short buffer_size = rx_buffer_size;

		for (i = 0; buffer_size > 1; buffer_size -= 2) {
			/* Skip the checksum field itself */
			if(i != 16) {
				temp = Util.getShort(rx_pdu_buffer,(short)(start_offset+i));
				sum += temp&mask;
			
				if (sum > 0xFFFF)
					sum = (sum & mask) + ((sum >> 16) & mask);
			}
			i += 2;
		}

		if (buffer_size > 0) {
			/* Odd trailing byte is padded with a zero low byte */
			temp = Util.makeShort(rx_pdu_buffer[(short)(start_offset+i)],(byte)0x00);
			sum += temp&mask;

			if (sum > 0xFFFF)
				sum = (sum & mask) + ((sum >> 16) & mask);
		}

		return (short) (~sum);
	}
}
