/*
 * Gathers constants for channel handling and configuration tags. The channel statuses are 16-bit
 * values. Bip ORs the device identity prefix into each channel number. The send qualifiers have
 * the same values Bip passes to SEND DATA.
 */
package com.caltevio.remote.tls;

public interface TLVConstants
{
	/* Channel Status Identifier Data Object */
	public final static short CHANNEL_STATUS__TCP_CLOSED = 0x00;
	public final static short CHANNEL_STATUS__TCP_LISTEN = 0x4000;
	public final static short CHANNEL_STATUS__ESTABLISHED = (short)0x8000;

	/**
	 * This mask keeps the three bits at 0x0700 of a channel status value.
	 */
	public final static short CHANNEL_STATUS__MASK_CHANNEL = 0x0700;

	public final static short CHANNEL_STATUS_CHANNEL_UNABLIABLE =0x0;

	/* Send Data Data Object */
	public final static short COMMAND_DETAILS__SEND_DATA_TXBUFFER = 0x00;
	/**
	 * Bip uses 0 for a full 220-byte chunk and 1 for a shorter one, matching these two values.
	 */
	public final static short COMMAND_DETAILS__SEND_DATA_IMMEDIATE = 0x01;

	/* Open Channel Qualifier Data Object */
	public final static byte COMMAND_DETAILS__OPEN_CHANNEL_UICC_SERVER_TCP_LISTEN_STATE = 0x01;

	public final static byte COMMAND_DETAILS__OPEN_CHANNEL_UICC_SERVER_TCP_CLOSE_STATE = 0x00;
	
	public final static short HTTP_SERVER_PORT = 3516;
	
	public final static byte TCP_SERVER_MODE = 0x03;
	public final static byte TCP_CLIENT_MODE = 0x01;
	public final static short TERMINAL_PROFILE_UICC_SERVER_MODE = 0x82;

	/**
	 * Bip ORs this value into the channel number before each RECEIVE DATA or SEND DATA command, so
	 * channel 1 becomes 0x21.
	 */
	public final static byte DEVICE_IDENTIES__CHANNEL_PREFIX = 0x20;

	public final static byte CHANNEL_DATA_LENGTH__VALUE_OFFSET = 0x00;
	public final static byte DATA_LENGTH__VALUEOFFSET = 0x00;

	public final static byte DEVICE_IDENTIES__VALUEOFFSET__SOURCE = 0x00;
	public final static byte DEVICE_IDENTIES__VALUEOFFSET__DEST = 0x01;
	
	/**
	 * The tag values run without gaps from 0x01 to 0x0e.
	 */
	public final static byte TAG_REMOTE_ADMIN_REQUEST = 0x01;
	public final static byte TAG_CONFIGURATION_RESOURCE_URL = 0x02;
	public final static byte TAG_ADMIN_AGENT_CONF = 0x03;
	public final static byte TAG_CONNECTION = 0x04;
	public final static byte TAG_SECURITY = 0x05;
	public final static byte TAG_RETRY_POLICY = 0x06;
	public final static byte TAG_RETRY_FAILURE_REPORT_SMS_MO = 0x07;
	public final static byte TAG_ADMIN_AGENT_FAILURE_REPORT = 0x08;
	public final static byte TAG_AGENT_HTTP_POST = 0x09;
	public final static byte TAG_ADMIN_HOST = 0x0a;
	public final static byte TAG_AGENT_ID = 0x0b;
	public final static byte TAG_ADMIN_URI = 0x0c;
	public final static byte TAG_TP_DESTINATION_ADDRESS = 0x0d;	
	public final static byte TAG_FAILURE_REPORT_CONTEXTUAL_MESSAGE = 0x0e;
}
