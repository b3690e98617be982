package com.caltevio.uicc.ext;

import com.caltevio.uicc.UICCNativeMethods;

import javacard.framework.AID;

/**
 * Secure Packet manager to generate and verify the secure packet.
 * 
 */
public final class SecurePacket{
	
	/**
	 * Copies data from the given array to the OTA buffer.
	 * @param src							source array
	 * @param ibOffset						source offset
	 * @param securePacketOffset	destination offset in the OTA buffer
	 * @param length						length
	 * @return	result of the native copy
	 */
	public static short copy_array_to_ota_buffer(byte[] src, short ibOffset, short securePacketOffset, short length){
		// This passes offsets and length straight to the native copy and checks nothing, so range
		// errors surface from the native side.
		return UICCNativeMethods.copy_array_to_ota_buffer(src, ibOffset, securePacketOffset, length);
	}
	
	/**
	 * Copies data from the OTA buffer to the given array.
	 * @param securePacketOffset	source offset in the OTA buffer
	 * @param ondbuf			destination array
	 * @param ondbOffset		destination offset	
	 * @param length			length
	 * @return	result of the native copy
	 */
	public static short copy_array_from_ota_buffer(short securePacketOffset, byte[] ondbuf, short ondbOffset, short length){
		return UICCNativeMethods.copy_array_from_ota_buffer(securePacketOffset, ondbuf, ondbOffset, length);
	}
	
	/**
	 * Generates a random byte
	 * @return	the value returned by the native random generator
	 */
	public static short getRandomByte(){
		// The return type is short although a single byte is asked for. The native value is
		// returned unchanged and is not narrowed here.
		return UICCNativeMethods.getRandomByte();
	}
	
	/**
	 * Verifies a secured command.
	 * @param securePacketApdu	the secure packet APDU data
	 * @param ibOffset					offset in securePacketApdu 
	 * @param ibLength					length in securePacketApdu
	 * @return	status of the verification
	 */
	public static byte verifySecureCommand(byte[] securePacketApdu, short ibOffset, short ibLength){
		// The fourth argument is always 0 from this entry point, so callers cannot select any
		// other verification mode.
		return UICCNativeMethods.verifySecureCommand(securePacketApdu, ibOffset, ibLength, (byte)0);
	}
	
	/**
	 * Generate the secure response for a secured command.
	 * @param status_code		status code
	 * @param securePacketCommand	command of the secure packet
	 * @param ibOffset			input offset
	 * @param ibLength			input length
	 * @param secureResponse	generated secure packet
	 * @param ondbOffset		output data buffer offset
	 * @param ondbLength		output data buffer length
	 * @return	result of the native response generation
	 */
	public static short makeSecureResponse(byte status_code, byte[] securePacketCommand, 
				short ibOffset, short ibLength, byte[] secureResponse, short ondbOffset, short ondbLength){
		return UICCNativeMethods.makeSecureResponse(status_code, securePacketCommand, ibOffset, ibLength, 
										secureResponse, ondbOffset, ondbLength);
	}
	
	/**
	 * @param securePacketCommand	OTA APDU command
	 * @param ibOffset		input offset
	 * @param ibLength		input length
	 * @return	AID associated with specified TAR
	 */
	public static AID getAIDByTAR(byte[] securePacketCommand, short ibOffset, short ibLength){
	  // The TAR is resolved natively from the given slice of the command. This wrapper adds no
	  // length or offset checks.
	  return UICCNativeMethods.getAIDByTAR(securePacketCommand, ibOffset, ibLength);
	}
	
	/**
	 * @param securePacketApdu		OTA APDU
	 * @param ibOffset		input offset
	 * @param ibLength		input length
	 * @return	the security domain context associated with specified TAR
	 */
	public static byte getSecurityDomainContextByTAR(byte[] securePacketApdu, short ibOffset, short ibLength){
	  // The lookup works the same way as getAIDByTAR: the slice is passed through unchecked and
	  // the native result is returned as is.
	  return UICCNativeMethods.getSecurityDomainContextByTAR(securePacketApdu, ibOffset, ibLength);
	}
}
