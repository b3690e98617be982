/*
 * Keeps a PIN whose stored bytes, try counters and validated flag are all read and written through
 * SecurityNM routines, and treats a result of ~0x5555 as success and anything else as a reason to
 * call faultAlert. The constructor builds every array, update replaces the PIN inside a
 * transaction and restores the counter, check hands the whole state to one SecurityNM routine, and
 * reset or resetAndUnblock restore the counter and clear the flag. The validated flag lives in
 * CLEAR_ON_RESET memory, so it clears on card reset.
 */
package javacard.framework;

import com.caltevio.javacard.security.SecurityNM;

public class OwnerPIN implements PIN {

  private byte pinTryLimit;
  private byte maxPINSize;
  private byte[] pin_value; 
  private byte [] Temp;
  private byte[] RndMask;
  private byte pinSize;
  private byte[] validated_flag;
  private static final short OFFSET_VALIDATED = 1;
  private static final short NUMFLAGS = 2;
  private static final byte flag_valid = (byte)85;

  /**
   * Protected counter block: the try limit at OFFSET_PTL, the remaining tries at OFFSET_PTC and a
   * balancing value at OFFSET_PTC_REVERSE.
   */
  private byte pin_data[];
  private static final short OFFSET_PTC = 1;
  private static final short OFFSET_PTC_REVERSE = 2;
  private static final short OFFSET_PTL = 3;
  private static final short length_pin_data = 4;

	protected boolean getValidatedFlag(){
			// Only the exact byte 85 counts as validated; any other value, including a zeroed
			// array after reset, reads as false.
			if (SecurityNM.get_protected_array(validated_flag, OFFSET_VALIDATED) == flag_valid)
					return true;
			else	
					return false;
	}
	protected void setValidatedFlag(boolean value){
			byte temp, temp1;
			temp1 = temp = 0;
			if (value) {
					temp1 = 85;
					temp = 85;
			}
			// True stores 85 and false stores 0.
			if (SecurityNM.update_protected_array(validated_flag, OFFSET_VALIDATED, temp1, temp) == ~0x5555)
					return;
			SecurityNM.faultAlert();
			return;
	}
	private void resetTriesRemaining(){
			byte ptl;
			ptl = SecurityNM.get_protected_array(pin_data, OFFSET_PTL);
			if (SecurityNM.update_ptc(pin_data ,ptl,pinTryLimit) == ~0x5555)
					return;
			SecurityNM.faultAlert();
			return;
	}
	public OwnerPIN( byte tryLimit, byte maxPINSize ) throws PINException{
			if ((tryLimit < 1) || (maxPINSize < 1)) 
					PINException.throwIt(PINException.ILLEGAL_VALUE);
			pinSize = maxPINSize;
			this.maxPINSize = maxPINSize;
			pinTryLimit = tryLimit;
			// Room for maxPINSize plus two bytes, so a maxPINSize of 8 gives 10 bytes.
			pin_value = new byte[(short)(maxPINSize + 2)]; 
			RndMask = new byte[10];
			SecurityNM.generateMask(RndMask,(short)0);
			if (SecurityNM.encryptKeyPinEX(RndMask, pin_value,(short)0, pin_value,(short)0, maxPINSize) == ~0x5555){

					validated_flag= (byte[])JCSystem.makeTransientByteArray(NUMFLAGS,JCSystem.CLEAR_ON_RESET);
					Temp = (byte [])JCSystem.makeTransientByteArray(maxPINSize,JCSystem.CLEAR_ON_RESET);
					pin_data = new byte[length_pin_data];
					SecurityNM.update_protected_array(pin_data, OFFSET_PTL, pinTryLimit, tryLimit);
					SecurityNM.update_protected_array(pin_data, OFFSET_PTC, pinTryLimit, tryLimit);
					SecurityNM.update_protected_array(pin_data, OFFSET_PTC_REVERSE, (byte)0, (byte)0);
					setValidatedFlag(false);
					return;
			}
			SecurityNM.faultAlert();
			return;
	}
	public byte getTriesRemaining(){
			byte temp_PTC;
			temp_PTC = SecurityNM.get_protected_array(pin_data, OFFSET_PTC);
			// the try counter and its complement must add up to the try limit
			if (((byte)((temp_PTC) + (SecurityNM.get_protected_array(pin_data, OFFSET_PTC_REVERSE)))) == SecurityNM.get_protected_array(pin_data, OFFSET_PTL))
					return temp_PTC;
			SecurityNM.faultAlert(); 
			return (byte)0;

	}
	public boolean check( byte[] pin, short offset, byte length ) throws ArrayIndexOutOfBoundsException, NullPointerException{
			// Comparison, counter changes and flag changes all happen inside this one call, which
			// gets the mask, the stored value, pinSize and the Temp scratch array.
			if (SecurityNM.OwnerPIN_Check(RndMask, pin, (short)offset, length, pin_value, (byte) pinSize, Temp, pin_data, validated_flag) == ~0x5555)
					return true;
			return false;

	}

	public boolean isValidated(){
			return getValidatedFlag();
	}
	public void reset(){
			// An unvalidated PIN keeps its current try count.
			if (isValidated() == true) {
					resetAndUnblock();
			}

	}

	public void update( byte[] pin, short offset, byte length ) throws PINException{
			boolean in_transaction = false;
			// A transaction opens here only when none is active, so a caller's own transaction is
			// joined and never committed or aborted here.
			if (JCSystem.getTransactionDepth() == 0) {
					in_transaction = true;
					JCSystem.beginTransaction();
			}
			// A length above maxPINSize aborts the transaction opened here and throws
			// ILLEGAL_VALUE. pinSize changes only after the encryption step succeeds.
			if (length > maxPINSize) {
					if (in_transaction)
							JCSystem.abortTransaction();
					PINException.throwIt(PINException.ILLEGAL_VALUE);
			}
			SecurityNM.generateMask(RndMask,(short)0);
			if (SecurityNM.encryptKeyPinEX(RndMask, pin,offset, pin_value,(short)0, length) == ~0x5555){
					pinSize = length;
					SecurityNM.update_protected_array(pin_data, OFFSET_PTC, SecurityNM.get_protected_array(pin_data, OFFSET_PTL), pinTryLimit);
					// The balancing value is set to the limit minus pinTryLimit, keeping the sum
					// checked in getTriesRemaining.
					SecurityNM.update_protected_array(pin_data, OFFSET_PTC_REVERSE, (byte)0, (byte)(SecurityNM.get_protected_array(pin_data, OFFSET_PTL)-pinTryLimit));
					setValidatedFlag(false);
					if (in_transaction)
							JCSystem.commitTransaction();
					return;
			}
			SecurityNM.faultAlert();
			return;
	}
	public void resetAndUnblock(){
			resetTriesRemaining();
			setValidatedFlag(false);
	}
}
