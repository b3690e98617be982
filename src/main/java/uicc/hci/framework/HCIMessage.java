package uicc.hci.framework;

/**
 * This interface represents the HCI message (command, response or event) received from the terminal
 * 
 *
 */
public interface HCIMessage {

	// Message Type
	
	public static final byte TYPE_COMMAND = (byte) 0x00;	
	/**
	 * The three type values differ only in the top two bits: command is 00, event is 01 and
	 * response is 10 (0x00, 0x40, 0x80). The pattern 11 (0xC0) is not a defined type.
	 */
	public static final byte TYPE_EVENT = (byte) 0x40;
	/**
	 * As a Java byte, 0x80 is -128. Compare getType() with this constant, not with the int literal
	 * 0x80, which is 128 and never equals a byte.
	 */
	public static final byte TYPE_RESPONSE = (byte) 0x80;

	// Response constants

	/*
	 * This status indicates that the action has been completed, and completed
	 * successfully
	 */
	public static final byte RESP_ANY_OK = (byte) 0x00;
	/*
	 * This status indicates that the pipe is well opened but there is no
	 * connection established with a remote host
	 */
	public static final byte RESP_ANY_E_NOT_CONNECTED = (byte) 0x01;
	/*
	 * This status byte indicates that some unspecified kind of error occurred,
	 * and no further information is available
	 */
	public static final byte RESP_ANY_E_NOK = (byte) 0x03;
	/* This status indicates that either there is no such register in this gate */
	public static final byte RESP_ANY_E_REG_PAR_UNKNOWN = (byte) 0x05;
	/* This status indicates that the pipe has not yet been opened */
	public static final byte RESP_ANY_E_PIPE_NOT_OPENED = (byte) 0x06;
	/*
	 * This status indicates that the response message is not relevant in the
	 * current state of the HCI Link: "command not supported" or "command not
	 * allowed in the current state". Typically occurs when the terminal has to
	 * send the response to a command asynchronously, and it turns out that the
	 * state of the UICC host has changed during the meanwhile, e.g. the host
	 * has completed the activation procedure during the absence (which makes
	 * some commands illegal)
	 */
	public static final byte RESP_ANY_E_CMD_NOT_SUPPORTED = (byte) 0x07;
	/*
	 * This status indicates, depending on the context, that there is no access
	 * rights to, or no monitoring rights for, or no listen rights.
	 */
	public static final byte RESP_ANY_E_INHIBITED = (byte) 0x08;
	/* This status indicates that such an operation is not relevant in the gate */
	public static final byte RESP_ANY_E_REG_ACCESS_DENIED = (byte) 0x0A;
	
	
	/**
	 * Does the received data contain the heading of the message?
	 * 
	 * @return true iff the received data is the first part of the message
	 */
	boolean isHeading();

	/**
	 * <p>
	 * Is the whole message completely received? This method needs to be called
	 * to determine if the message is split amongst multiple fragments.
	 * 
	 * @return true iff the last byte(s) of the message is available
	 */
	boolean isComplete();

	/**
	 * Get type of HCI message 
	 * ({@link HCIMessage#TYPE_COMMAND}, {@link HCIMessage#TYPE_EVENT} or {@link HCIMessage#TYPE_RESPONSE}).
	 * 
	 * @return type of HCI message.
	 */
	byte getType();
	
	/**
	 * Get instruction byte of response or event.
	 * 
	 * @return instruction byte of response or event
	 */
	byte getInstruction();
	
	/**
	 * Returns the buffer holding the received message data.
	 * 
	 * @return the receive buffer
	 * @see HCIMessage#getReceiveOffset()
	 * @see HCIMessage#getReceiveLength()
	 */
	byte[] getReceiveBuffer();

	/**
	 * Returns the offset within the receive buffer of the first byte of the
	 * received message data.
	 * 
	 * @return the offset into the receive buffer
	 * 
	 * @see HCIMessage#getReceiveBuffer()
	 * @see HCIMessage#getReceiveLength()
	 */
	short getReceiveOffset();

	/**
	 * Gets the number of available message bytes in the receive buffer.
	 * 
	 * @return the number of available message bytes
	 * 
	 * @see HCIMessage#getReceiveBuffer()
	 * @see HCIMessage#getReceiveOffset()
	 */
	short getReceiveLength();


}
