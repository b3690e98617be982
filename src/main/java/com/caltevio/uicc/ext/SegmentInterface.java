package com.caltevio.uicc.ext;

/**
 * SDU segmentation manager for enqueue/dequeue SDUs.
 * 
 */
public interface SegmentInterface{

	/**
	 * First packet descriptor. ("set" operation).
	 */
	public static final byte FIRST_PDU = (byte)-6;
	
	/**
	 * Next (neither first or last) packet descriptor. ("set" operation).
	 */
	public static final byte NEXT_PDU = (byte)-7;
	
	/**
	 * A last packet descriptor. ("set" operation).
	 */
	public static final byte LAST_PDU = (byte)-8;
	
	/**
	 * To get current offset ("get" operation).
	 */
	public static final byte CURRENT_OFFSET = (byte)-5;
	
	/**
	 * Type of "buffer" to indicate setting type of incoming message.
	 */
	public static final byte TYPE_PDU = (byte)0x71;
	
	/**
	 * Type of "buffer" to indicate setting type of the message to be sent to registered application.
	 */
	public static final byte TYPE_SDU = (byte)0x72;
	
	/**
	 * Type of "buffer" to indicate setting type of the response from registered application.
	 */
	public static final byte TYPE_RDU = (byte)0x73;
	
	/**
	 * Max number of incomming packets.
	 */
	public static final byte MAX_COUNT_OF_PDU = (byte)0x04;
	
	/**
	 * Max size of incoming packet.
	 */
	public static final short MAX_SIZE_OF_PDU = (short)1024;
	
	/**
	 * Assign a PDU|SDU|RDU record for operation of next and offset.
	 * 
	 * @param length       pdu length
	 * @param next_offset  offset of next packet
	 * @param type         "assignment_type" (PDU | SDU | RDU)
	 */
	public void assign(short length, short next_offset, byte type);
	
  /**
   * To get the buffer field of the given operation type.
   * 
   * @param type operation type (PDU | SDU | RDU)
   * @return byte array of the operation
   */
	public byte[] get_buffer(byte type);
	
	/**
	 * Return byte array of sdu_buffer
	 * @return Return byte array of sdu_buffer
	 */
	public byte []get_sdu_buffer();
	
  /**
   * To get the offset of the given operation type.
   * 
   * @param type operation type (PDU | SDU | RDU)
   * @return offset of operation type
   */
	public short get_offset(byte type);
	
  /**
   * To enqueue a incoming PDU from the SCP to SDU queue.
   * 
   * @return index or offset
   */
	public byte enqueue();

}
