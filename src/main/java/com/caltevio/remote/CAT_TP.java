/*
 * Runs a connection state machine whose state word and counters live in the shared CR record, read
 * and written by byte offset. The constructor builds CR, SM and TM and passes the same CR and SM
 * references to TM. init then sets buffers, identity and timer and puts the state to 0.
 * request_open starts a connection, process_arriving_pdu moves the state on for each PDU it
 * receives, and process_timeout resends or gives up. On some paths in states 3 and 5,
 * process_signal(-15) verifies the received secure packet, runs its commands, wraps the response
 * and hands it to request_send.
 */
package com.caltevio.remote;

import com.caltevio.uicc.ext.Constants;
import com.caltevio.uicc.ext.RemoteUtil;
import com.caltevio.uicc.ext.SecurePacket;

import javacard.framework.AID;
import javacard.framework.Util;

import uicc.toolkit.ToolkitException;

public class CAT_TP extends Constants {
	
	public static final boolean MODE_DEBUG=false;	
	SegmentManagement  SM;	
	TransportManagement TM;	
	ConnectionRecord CR;	
	/**
	 * Counts resends in process_timeout; in the shown code it returns to 0 only when it exceeds
	 * max_retry_cntr.
	 */
	private byte retrans_counter=0;	
	private void send_debug_procmd(byte[] msg,short offset,short len){
	}
	CAT_TP(byte[] sdu,byte[] res){
		CR=new ConnectionRecord();
		SM=new SegmentManagement(sdu,res);
		TM=new TransportManagement(CR,SM);		
	}
	void init(byte[] id_info,byte timer_id,short pdu_size,short pdu_buffer_offset,byte count_of_PDU){
		// assign runs only while SM.get_buffer(113) returns null, so a repeated init keeps the
		// earlier assignment.
		if(SM.get_buffer((byte)113)==null)SM.assign(pdu_size,pdu_buffer_offset,count_of_PDU);
		TM.set_id_info(id_info);
		TM.set_timer_id(timer_id);
		set_state((short)0);
	}
	/**
	 * A zero argument picks a default in each setter below: 80 for the timer duration, 4100 for
	 * either port, 1 for the retry limit.
	 */
	void set_timer_duration(short time){
		if(time!=0)TM.set_timer_duration(time);
		else TM.set_timer_duration((short)80);		
	}	
	void set_client_port_number(short port){
		if(port!=0)CR.client_port_number=port;
		else CR.client_port_number=(short)4100;
	}	
	void set_local_port_number(short port){
		if(port!=0)CR.local_port_number=port;
		else CR.local_port_number=(short)4100;
	}	
	void set_max_retry_cntr(short cntr){
		// The cast keeps only the low byte, so 300 (0x12C) stores 44 (0x2C).
		if(cntr!=0)CR.max_retry_cntr=(byte)cntr;
		else CR.max_retry_cntr=1;		
	}	
	void set_timer_flag(boolean flag){
		TM.set_timer_supported_in_TP(flag);		
	}
	/**
	 * A requested state of 2 is written as 0, so this method never stores 2 at CR offset 52.
	 */
	void set_state(short state){
		if(state==2)CR.set((byte)52,(short)0);
		else CR.set((byte)52, state);
	}	
	short get_state(){
		return CR.get((byte)52);
	}
	byte open_channel(byte[] tlv_list,short offset,short length){
		return TM.open_channel(tlv_list,offset, length);					
	}	
	public short get_random() throws ToolkitException{
		return SecurePacket.getRandomByte();
	}
	byte request_open(boolean isActiveRequest,short server_port,short max_pdu_size,short max_sdu_size){
		// The high byte comes from the first random value and the low byte is masked with 0xFF so
		// a negative second byte cannot set the high bits; 0x12 and 0xF0 give 0x12F0.
		short random_seq_nb=(short)(get_random()<<8);
		random_seq_nb|=(short)(get_random()&0xFF);
		// An open is accepted only in state 0; any other state returns -1 with nothing changed.
		if(get_state()==0) {			
			if(isActiveRequest){	
				if(server_port==(short)0)
				{
					 set_state((short)0);
					 return -3;
				}
				// Offset 0 gets the random number, 2 gets it plus 1, 4 copies offset 0, and 34/36
				// and 48/50 take the requested sizes before send_PDU(-128) and state 6.
				CR.set((byte)0, random_seq_nb);
				CR.set((byte)2, (byte)0,(short)1);
				CR.set((byte)4, (byte)0);
				CR.set((byte)34, max_pdu_size);
				CR.set((byte)36, max_sdu_size);
				CR.allocate(server_port, CR.allocate_local_port());	
				CR.set((byte)48, max_pdu_size);
				CR.set((byte)50, max_sdu_size);
				TM.send_PDU((byte)-128,CR.get((byte)0),(short)0,(byte)0x00,(short)1);
				TM.flush();
				set_state((short)6);				
			} else{
				// The passive path stores the same fields except 48/50, calls no send_PDU and
				// waits in state 4.
				CR.set((byte)0, random_seq_nb);
				CR.set((byte)2, (byte)0,(short)1);
				CR.set((byte)4, (byte)0);
				CR.set((byte)34, max_pdu_size);
				CR.set((byte)36, max_sdu_size);				
				CR.allocate(server_port, CR.allocate_local_port());			
				set_state((short)4);				
			}										
			return 0;
		}else {			
		 return -1;
		}		
	}
	/**
	 * State 0 gives -5 and state 2 gives -2, both without TM.close; states 4, 5 and 6 end in state
	 * 0 after TM.close, with 5 and 6 first calling send_PDU(16) carrying offset 2; any other
	 * state, such as 3, calls TM.close and keeps its state.
	 */
	byte request_close(){
		switch (get_state()){
			case 0:
				set_state((short)0);
				return -5;
			case 2:
				set_state((short)2);
				return -2;
			case 4:
				set_state((short)0);
				break;
			case 5:
			case 6:
				TM.send_PDU((byte)16, CR.get((byte)2),(short) 0x00, (byte) 0, (short) 0);				
				set_state((short)0);
				break;
			default:			
		}
		TM.close();
		return 0;		
	}
	byte request_send(byte[] sdu_buffer,short offset,short length){
		switch (get_state()){			
			case 0:	
			case 4:
			case 5:
			case 6:
				return -5;
			case 2:
				set_state((short)2);
				return -2;
			case 3:
				// Sending is refused with -7 once offset 2 reaches offset 4 plus offset 10; with 4
				// at 100 and 10 at 3, offset 2 may be 100 to 102 and 103 is refused.
				if(CR.get((byte)2)>=CR.get((byte)4,(byte)10))
					return -7;
				else {
					if(length!=0){
					// The result of send_Data is kept at offset 54 and passed back on the next
					// call; offset 2 advances by one per nonempty send, and a zero length changes
					// neither.
					CR.set((byte)54,TM.send_Data(sdu_buffer, offset, length, CR.get((byte)54)));
					CR.set((byte)2,(byte)2,(short)1);
					}
				}
				return 0;					
			default:
		}
		return 0;
	}
	byte request_send_nul(){		
		// Allows offset 2 up to offset 4 plus 10 inclusive, one more than request_send, and
		// returns 0 whether or not anything was sent.
		if(get_state()==3&&CR.get((byte)2)<(CR.get((byte)4,(byte)10)+1)){
			TM.send_PDU((byte)(0x48),CR.get((byte)2), CR.get((byte)14), (byte)0x00,CR.get((byte)38));	
			CR.set((byte)2,(byte)2,(short)1);			
		}
		return 0;		
	}
	/**
	 * States other than 3 map to negative codes. In state 3, offset 2 advances only on the 0x48
	 * path, taken when offset 38 is zero, and the result is SM.get_offset(-5).
	 */
	short request_receive(byte[] sdu_buffer,short offset){
		short length=0;
		switch (get_state()){
			case 0:
				length=-5;
				break;
			case 2:
				length=-2;
				break;
			case 4:
			case 5:
			case 6:
				length=-6;
				break;
			case 3:
				if(CR.get((byte)38)==0){
					TM.send_PDU((byte)(0x48),CR.get((byte)2), CR.get((byte)14), (byte)0x00,CR.get((byte)38));	
					CR.set((byte)2,(byte)2,(short)1);
				}else 
					TM.send_PDU((byte)(0x40),CR.get((byte)2), CR.get((byte)14), (byte)0x00,CR.get((byte)38));					
				return SM.get_offset((byte)-5);
			default:
		}
		return (short)length;
	}	
	protected void process_arriving_pdu(byte pdu_length){ 		
		short length;
		boolean isSentPor=false; 		
		// A zero from recv_PDU ends the call; otherwise PDU shorts 10, 12 and 14 are copied to CR
		// 40, 42 and 44 and the low two bits of PDU byte 0 to 46, and every later test reads these
		// copies.
		if((length=TM.recv_PDU(pdu_length))==0)return;
		CR.set((byte)40,PDU.get_short((byte)10));
		CR.set((byte)42,PDU.get_short((byte)12));
		CR.set((byte)44,PDU.get_short((byte)14));
		CR.set((byte)46,(short)(PDU.get_byte((byte)0)&0x00000003));
		switch(get_state()){
			case 0:
				// In state 0, a PDU passing check(16) gets no reply. Otherwise the fourth argument
				// of send_PDU is 4 when check(64) holds (replying with 40 plus 1) or check(-128)
				// fails, 2 when PDU short 6 equals server_port, else 3.
				if(!PDU.check((byte)16)){
					if(PDU.check((byte)64)){
						TM.send_PDU((byte)16,(short)0x00,(short)(CR.get((byte)40)+1),(byte)4,(short)0x00);
						break;
					}
					if(!PDU.check((byte)-128)){
						TM.send_PDU((byte)80,(short)0x00,CR.get((byte)40),(byte)4,(short)0x00);
						break;
					}
					if(PDU.get_short((byte)6) == CR.server_port){
						TM.send_PDU((byte)80,(short)0x00,CR.get((byte)40),(byte)2,(short)0x00);
						break;
					}
					TM.send_PDU((byte)80,(short)0x00,CR.get((byte)40),(byte)3,(short)0x00);
				}
				break;
			case 2:
				return;
			case 3:
				if(PDU.check((byte)16)){
					process_signal((byte)-14);					
					set_state((short)2);
					set_state((short)0);
					TM.flush();
					break;
				}
				// The PDU is handled only if 40 exceeds 14 and is at most 14 plus 38; with 14 at
				// 10 and 38 at 4, 40 may be 11 to 14, and anything else falls to the break with no
				// reply.
				if(CR.compare((byte)40,(byte)14)==1&&CR.compare((byte)14,(byte)40,(short)(CR.get((byte)38)+1),(short)0)>0){										
					if(PDU.check((byte)-128)){						
						if(PDU.check((byte)64)){
							TM.send_PDU((byte)16,(short)(CR.get((byte)42)+1),(short)0x00,(byte)4,(short)0x00);
						}else TM.send_PDU((byte)80,(short)0x00,CR.get((byte)40),(byte)4,(short)0x00);					
						CR.deallocate();
						process_signal((byte)-14);						
						set_state((short)0);
						TM.flush();
						break;
					}
					// When 42 equals 4 minus 1, offset 10 grows to 44 if that is larger. When 42
					// lies in [4, 2), offset 10 becomes 44 if 4+10-1 is below 42+44, else
					// 4+10-1-42, and 4 becomes 42 plus 1. Example: 4=5, 10=4, 42=6, 44=3 gives 8
					// below 9, so 10=3 and 4=7.
					if(PDU.check((byte)64)){						
						if(CR.compare((byte)4,(byte)42,(short)-1,(short)0)==0){
							if(CR.compare((byte)10,(byte)44)<0)CR.set((byte)10,(byte)44);
						}
						else if (CR.compare((byte)4,(byte)42)<=0&&	
								CR.compare((byte)42,(byte)2)<0){
							if(CR.get((byte)4,(byte)10)-1<CR.get((byte)42, (byte)44))CR.set((byte)10,(byte)44);
							else
							CR.set((byte)10,(short)(CR.get((byte)4,(byte)10)-1-CR.get((byte)42)));
							CR.set((byte)4,(byte)42,(short)(1));
						}						
					}
					if(PDU.check((byte)32))TM.flush();					
					// Offset 56 is nonzero after process_signal stores a response length; while 54
					// is also nonzero, the record advances and buffer 115 is passed to
					// request_send again with length 56, and the PDU is handled no further.
					if(CR.get((byte)56)!=0){						
						if(CR.get((byte)54)!=0){
							byte[] RDU = SM.get_buffer((byte)115);
							CR.set((byte)14,(byte)40);
							CR.set((byte)12,(byte)40);
							CR.set((byte)10,(byte)44);
							CR.set((byte)6,(byte)48);
							CR.set((byte)8,(byte)50);
							CR.set((byte)4,(byte)42,(short)1);
							request_send(RDU,(short)0,CR.get((byte)56));												
						}						
						return;
					}
					if(PDU.get_short((byte)8)!=0){							
						if(CR.get((byte)40)>CR.get((byte)14,(byte)38)){								
							TM.send_PDU((byte)64,CR.get((byte)2),CR.get((byte)14),(byte)0x00,CR.get((byte)38));
							isSentPor=true;
							return;
						}
					}else if(!PDU.check((byte)8))return;
					// A zero short 8 reaching here passed check(8), and is answered with
					// send_PDU(96) and a flush.
					if(PDU.get_short((byte)8)==0){
						TM.send_PDU((byte)96,CR.get((byte)2), CR.get((byte)14), (byte)0x00,CR.get((byte)38));
						TM.flush();
						return;
					}
					// Both branches copy 40 into 14 and 12, 44 into 10, 48/50 into 6/8, set 4 to
					// 42 plus 1 and call SM.enqueue. With check(4) the reply is send_PDU(64) only;
					// otherwise process_signal(-15) runs and TM.flush follows. Any exception is
					// caught here, so it does not leave process_arriving_pdu.
					try{							
						if(PDU.check((byte)4)){
							CR.set((byte)14,(byte)40);
							CR.set((byte)12,(byte)40);
							CR.set((byte)10,(byte)44);
							CR.set((byte)6,(byte)48);
							CR.set((byte)8,(byte)50);
							CR.set((byte)4,(byte)42,(short)1);
							SM.enqueue();
							TM.send_PDU((byte)64,CR.get((byte)2), CR.get((byte)14), (byte)0x00,CR.get((byte)38));
							return;
						}
						CR.set((byte)14,(byte)40);
						CR.set((byte)12,(byte)40);
						CR.set((byte)10,(byte)44);
						CR.set((byte)6,(byte)48);
						CR.set((byte)8,(byte)50);
						CR.set((byte)4,(byte)42,(short)1);
						SM.enqueue();
						process_signal((byte)-15);
						TM.flush();
					}catch (Exception e){
						send_debug_procmd(SM.get_buffer((byte)114),(short)(SM.get_offset((byte)114)-30),(short)(SM.pdu_cnt+30));
					}
					return;
				}					
				break;
			case 4:
				// State 4 ignores check(16), rejects check(64) with code 4, and drops PDUs failing
				// check(-128).
				if(PDU.check((byte)16))return;
				if(PDU.check((byte)64))				
				{
					TM.send_PDU((byte)16,(short)(CR.get((byte)42)+1),(short)0x00,(byte)4,(short)0x00);
					break;
				}							
				if(!PDU.check((byte)-128))return;
				// A size at 48 below min_pdu_length is rejected with code 1; otherwise the record
				// is filled, send_PDU(-64) carries offset 0, and the state becomes 5.
				if(CR.get((byte)48)<CR.min_pdu_length){						
					TM.send_PDU((byte)80,(short)0x0000,CR.get((byte)40),(byte)1,(short)0x0000);											
					CR.deallocate();
					break;
				}						
				CR.set((byte)14,(byte)40);
				CR.set((byte)12,(byte)40);
				CR.set((byte)6,(byte)48);
				CR.set((byte)8,(byte)50);
				TM.send_PDU((byte)-64,CR.get((byte)0),(short)0,(byte)0x00,CR.get((byte)38));
				set_state((short)5);
				return;
			case 5:
				// State 5 handles a PDU only when 12 is below 40 and 40 is at most 14 plus 38;
				// others get send_PDU(64) at the end of the case.
				if(CR.compare((byte)12,(byte)40)<0&&CR.get((byte)40)<=CR.get((byte)14,(byte)38)){
					if(PDU.check((byte)16)){
						process_signal((byte)-14);
						CR.deallocate();
						set_state((short)0);
						break;
					}
					if(PDU.check((byte)-128)){
						if(PDU.check((byte)64))TM.send_PDU((byte)16,(short)(CR.get((byte)42)+1),(short)0x00,(byte)4,(short)0x00);
						else TM.send_PDU((byte)80,(short)0x00,CR.get((byte)40),(byte)4,(short)0x00);
						process_signal((byte)-14);
						CR.deallocate();
						set_state((short)0);
						break;
					}
					if(PDU.check((byte)32)){
						TM.send_PDU((byte)16,(short)(CR.get((byte)42)+1),(short)0x00,(byte)4,(short)0x00);
						CR.deallocate();
						set_state((short)0);
						break;
					}
					if(!PDU.check((byte)64))return;
					// 42 must equal the initial number at offset 0; any other value gives code 4
					// and state 0.
					if(CR.compare((byte)42,(byte)0)!=0){
						TM.send_PDU((byte)16,(short)(CR.get((byte)42)+1),(short)0x00,(byte)4,(short)0x00);
						CR.deallocate();
						set_state((short)0);
						return;
					}
					CR.set((byte)10,(byte)44);				
					// A zero short 8 without check(8) only enters state 3. Otherwise the data is
					// queued, then acknowledged with send_PDU(64) under check(4) or a zero short
					// 8, or passed to process_signal(-15).
					if(PDU.get_short((byte)8)==0&&!PDU.check((byte)8)){
						set_state((short)3);
						return;
					}								
					PDU.get_short((byte)8);
					CR.set((byte)14,(byte)40);
					CR.set((byte)4,(byte)42,(short)1);
					set_state((short)3);
					SM.enqueue();
					if(PDU.check((byte)4)||PDU.get_short((byte)8)==0){
						TM.send_PDU((byte)64,CR.get((byte)2),CR.get((byte)14),(byte)0x00,CR.get((byte)38));
						return;
					}
					process_signal((byte)-15);
					TM.flush();
					return;
				}
				TM.send_PDU((byte)64,CR.get((byte)2),CR.get((byte)14),(byte)0x00,CR.get((byte)38));
				break;
			case 6:
				// check(16) with check(64) signals -13 and resets to 0; check(16) alone keeps
				// state 6.
				if(PDU.check((byte)16)){
					if(!PDU.check((byte)64)){
						set_state((short)6);
						break;
					}
					process_signal((byte)-13);
					set_state((short)0);
					break;
				}
				// Without check(-128), only a check(64) PDU whose 42 differs from offset 0 causes
				// a reset.
				if(!PDU.check((byte)-128)){
					if(PDU.check((byte)64)&&CR.compare((byte)42,(byte)0)!=0){
						TM.send_PDU((byte)16,(short)(CR.get((byte)42)+1),(short)0x00,(byte)4,(short)0x00);
						CR.deallocate();
						set_state((short)0);
					}
					break;
				}
				if(!PDU.check((byte)64)){
					process_signal((byte)-14);
					TM.send_PDU((byte)80,(short)0x00,CR.get((byte)40),(byte)4,(short)0x00);
					CR.deallocate();
					set_state((short)0);
					break;
				}
				// With check(-128) and check(64), 42 must equal offset 0, 46 must equal sup_vrs_nb
				// (else code 6), and 48 must reach min_pdu_length (else code 1).
				if(CR.compare((byte)42,(byte)0)!=0)return;
				if(CR.get((byte)46)!=CR.sup_vrs_nb){
					process_signal((byte)-14);
					TM.send_PDU((byte)16,CR.get((byte)2),(short)0,(byte)6,(short)0);
					CR.deallocate();
					set_state((short)0);
					return;
				}
				if(CR.get((byte)48)<CR.min_pdu_length){
					TM.send_PDU((byte)16,(short)(CR.get((byte)42)+1),(short)0x0000,(byte)1,(short)0x0000);
					CR.deallocate();
					set_state((short)0);
					return;
				}
				// Success fills the record, takes offset 38 from window_size, replies and flushes,
				// clears 54 and 56 and enters state 3.
				CR.set((byte)14,(byte)40);
				CR.set((byte)12,(byte)40);
				CR.set((byte)10,(byte)44);
				CR.set((byte)6,(byte)48);
				CR.set((byte)8,(byte)50);
				CR.set((byte)4,(byte)42,(short)1);
				CR.set((byte)38,CR.window_size);
				TM.send_PDU((byte)64,CR.get((byte)2),CR.get((byte)14),(byte)0x00,CR.get((byte)38));
				TM.flush();
				CR.set((byte)54,(short)0);
				CR.set((byte)56,(short)0);
				set_state((short)3);
				return;
		default:
		}
	}
	public void process_timeout(){		
		if(get_state()==2){
			// Each call resends and restarts the timer until retrans_counter exceeds
			// max_retry_cntr; with a limit of 1 the counter goes 0, 1, 2, giving two resends
			// before the third timeout gives up.
			if(retrans_counter>max_retry_cntr){
				retrans_counter=0;
				CR.deallocate();
				set_state((short)0);					
				TM.reset_timer_flag();
			}else{
				TM.resend_PDU();
				retrans_counter++;	
				TM.send_pro_timer_management(true, TM.get_timer_duration(), TM.get_timer_id());
			}
		}else{
			// Giving up outside state 2 calls send_PDU(16) with code 5, closes through
			// process_signal(-14), and still restarts the timer.
			if(retrans_counter>max_retry_cntr){
				retrans_counter=0;
				TM.send_PDU((byte)16,CR.get((byte)2),(short) 0x00, (byte) 5, (short) 0x00);
				CR.deallocate();				
				process_signal((byte)-14);
				set_state((short)2);
				TM.send_pro_timer_management(true,TM.get_timer_duration(), TM.get_timer_id());
			}else{
				TM.resend_PDU();
				retrans_counter++;	
				TM.send_pro_timer_management(true,TM.get_timer_duration(), TM.get_timer_id());
				}
		}	
	}
	public void request_channel_opening(byte[] tlv_list,short offset,short length){
		 if (TM.open_channel(tlv_list, offset, length) != 0)
		      return;
	}
	public void request_link_establishment(boolean isActiveRequest,short server_port,short max_pdu_size,short max_sdu_size){		        
		if(request_open(isActiveRequest,server_port,max_pdu_size,max_sdu_size)!=0)return;		
	}	
	void process_signal(byte signal){		
		byte count = 0;
		// -15 runs the secure-packet path, -14 calls request_close, and any other value does
		// nothing.
		switch (signal) {
		case -15:
			{
				byte[] SDU;
				byte[] RDU;
				short offset;
				short length;
				short recvlen;
				SDU = SM.get_buffer((byte)114);
				RDU = SM.get_buffer((byte)115);
				offset = 0;
				length = SM.get_offset((byte)-5);
				
				// Processing runs only when request_receive returns nonzero; in state 3 that value
				// is SM.get_offset(-5), the same call that set length above.
				recvlen = request_receive(null, (short) 0);
				if (recvlen != 0) {
					
					// 0. verifySecureCommand
					byte status = SecurePacket.verifySecureCommand(SDU, offset, length);
					
					// 1. get data
					short sd_offset = getSecureDataOffset(SDU, offset, length);	
					short sd_length = getSecureDataLength(SDU, offset, length);	
					
					// A verified packet with a negative length, or data outside the received
					// command, gets status 0x06 and skips processing.
					if ( status == 0 && (sd_length < 0 || sd_offset < offset || (sd_offset + sd_length)>(offset + length)) ) {
						status = 0x06;
					}
					
					if (status == 0){
						// 2. get aid/sd_context
						AID aidSD = SecurePacket.getAIDByTAR(SDU, offset, length);
						byte SDContext = SecurePacket.getSecurityDomainContextByTAR(SDU, offset, length);
						
						try{
							// A first secure-data byte of 0xAA or 0x2A selects ProcExpandedAPDU
							// and any other ProcCompactAPDU; both get RDU from 0 with limit 4096.
							if ((SDU[sd_offset] == (byte)0xAA)||(SDU[sd_offset] == (byte)0x2A)) {
								recvlen = RemoteUtil.ProcExpandedAPDU(SDContext, aidSD, SDU, sd_offset, sd_length, RDU, (short)0, (short)4096, SM, null, count);
							} 
							else{
								recvlen = RemoteUtil.ProcCompactAPDU(SDContext, aidSD, SDU, sd_offset, sd_length, RDU, (short)0, (short)4096, SM, null, count);
							}
							
							// A zero or negative result, or any exception, becomes status 0x06
							// with a zero response length.
							if (recvlen == 0){
								status = 0x06;
							}
							else if (recvlen <= -1){
								recvlen = 0x00;
								status = 0x06;
							}
							
						}catch (Exception e) {
							status = 0x06;
							recvlen = 0x00;
						}
					}
					else recvlen = 0x00;
					
					// 3. wrap_response
					recvlen = SecurePacket.makeSecureResponse(status, SDU, offset, length, RDU,
								(short) 0, recvlen);

					// Clearing 54 and storing the wrapped length at 56 lets the state 3 handler
					// resend this response on later PDUs.
					CR.set((byte)54, (short) 0);
					CR.set((byte)56, recvlen);
					
					request_send(RDU, (short) 0, recvlen);
				}
			}

			break;
		case -14:
			request_close();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The byte at offset plus 1 sets where the header-length byte sits: 3 for 0x81, 4 for 0x82,
	 * else 2. Data starts after that byte plus the header length; SDU[1]=0x81 and SDU[3]=13 at
	 * offset 0 give 0+3+13+1=17. Returns -1 when length is under 2 or that index is outside
	 * length.
	 */
	public short getSecureDataOffset(byte[] SDU, short offset, short length){
		short offset_of_chl = 0;
		
		if (length < (short)2) return (short)-1;
		
		switch(SDU[(short)(offset+1)]){
		case (byte)0x81:
			offset_of_chl = 3;
			break;			
		case (byte)0x82:
			offset_of_chl = 4;
			break;
		default:
			offset_of_chl = 2;
			break;			
		}
		
		if (offset_of_chl >= length) return (short)-1;
		
		// get channel header length
		short chl = (short)(0xFF & SDU[(short) (offset + offset_of_chl)]);
		
		return (short)(offset + offset_of_chl + chl +1);
	}
	
	/**
	 * cpl is one byte after 0x81, two bytes after 0x82, else SDU[1] itself; the header length, its
	 * own byte and the padding count are subtracted. Example: cpl 48, header 13, padding 2 gives
	 * 48-13-1-2=32. Returns -1 when length is under 4 or the padding index reaches length.
	 */
	public short getSecureDataLength(byte[] SDU, short offset, short length){
		short offset_of_chl = 0;
		short cpl = 0;
		short chl = 0;
		short len_padding = 0;
		
		if (length < (short)4) return (short)-1;
		
		switch(SDU[(short)(offset+1)]){
		case (byte)0x81:
			offset_of_chl = 3;
			cpl = (short)(0xFF & SDU[(short)(offset + 2)]);
			break;			
		case (byte)0x82:
			offset_of_chl = 4;
			cpl = (short)(Util.getShort(SDU, (short) (offset + 2)));
			break;			
		default:
			offset_of_chl = 2;
			cpl = (short)(0xFF & SDU[(short)(offset + 1)]);
			break;			
		}
		
		if ((short)(offset_of_chl + 13) >= length) return (short)-1;
		
		// get channel header length
		chl = (short)(0xFF & SDU[(short) (offset + offset_of_chl)]);
		
		// get padding length, 13 bytes after the channel header length
		len_padding = (short)(0xFF & SDU[(short) (offset + offset_of_chl+13)]);
		
		return (short)(cpl-chl-1-len_padding);
	}
}
