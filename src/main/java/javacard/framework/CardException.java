package javacard.framework;

import com.sun.javacard.impl.PrivAccess;

/**
 * CardException represents a card related exception.
 *
 * @see CardRuntimeException
 */
public class CardException extends Exception {
  private byte theSw[];
  /**
   * The first instance built while the current app ID is 1. Later ones do not replace it, and
   * throwIt needs it set.
   */
  private static CardException systemInstance;

/**
 * Creates a CardException instance with the specified reason. 
 * The reason code may be retrieved using getReason(). 
 *
 * @param reason the reason for the exception.
 */
  public CardException(short reason) {
	if(PrivAccess.getCurrentAppID() == (byte) 1)
	{  if (systemInstance == null) systemInstance = this;
	  	// The shared instance keeps its reason in CLEAR_ON_RESET memory, so the reason is lost at
	  	// card reset; other instances use a persistent 2-byte array.
	  	theSw = (byte []) JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_RESET);
	}
	
	else{
	    theSw=new byte[2];
	   }
	// Big-endian: reason 0x1234 is stored as {0x12, 0x34}.
	Util.setShort(theSw, (short)0, reason);
  }

/**
 * Return the reason code for this exception instance.
 *
 * @return short - the reason code.
 */
  public short getReason() {
	  return Util.getShort(theSw, (short)0);
  }

/**
 * Set the reason code for this exception instance.
 *
 * @param reason the reason code.
 */
  public void setReason(short reason)
{
Util.arrayFillNonAtomic(theSw, (short)0, (short)1, (byte) ( reason >>> 8 ));
Util.arrayFillNonAtomic(theSw, (short)1, (short)1, (byte) reason);

} 

/**
 * Throw the system CardException instance with the specified reason.
 *
 * @param reason the reason for the exception.
 *
 * @exception CardException always
 */
  public static void throwIt(short reason) throws CardException {
 
     // Reuses one object, so throwing overwrites the reason of any earlier caught copy.
     systemInstance.setReason(reason);
	throw systemInstance;
  }
}
