package javacard.framework;

import com.sun.javacard.impl.PrivAccess;

/**
 * CardRuntimeException represents a card related runtime exception. A Java Card RE runtime exception can be thrown by 
 * the native code of the JVM or the Java Card RE or the framework.
 * 
 * CardRuntimeException encapsulates a reason parameter which provides the details of the exception. 
 *
 * @see CardException
 */
public class CardRuntimeException extends RuntimeException {
  private byte theSw[];
  /**
   * Set once, by the first construction under app ID 1, then reused by every throwIt; until then
   * it is null.
   */
  private static CardRuntimeException systemInstance;

  /**
   * Creates a CardRuntimeException instance with the specified reason. The reason code may be retrieved using
   * getReason().
   * 
   * @param reason short - the reason for the exception.
   */
  public CardRuntimeException(short reason) {
	   if(PrivAccess.getCurrentAppID() == (byte) 1)
	  {  if (systemInstance == null) systemInstance = this;
	  	// Transient CLEAR_ON_RESET storage, so the reason does not persist across a reset.
	  	theSw = (byte []) JCSystem.makeTransientByteArray((short) 2, JCSystem.CLEAR_ON_RESET);
	  }
	  
	  else{
	      theSw=new byte[2];
	     }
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
          // Non-atomic writes, high byte first and then low byte, not rolled back by an open
          // transaction. For 0x1234 this writes 0x12, then 0x34.
          Util.arrayFillNonAtomic(theSw, (short)0, (short)1, (byte) ( reason >>> 8 ));
          Util.arrayFillNonAtomic(theSw, (short)1, (short)1, (byte) reason);

}


  /**
   * Throw the system CardRuntimeException instance with the specified reason.
   *
   * @param reason the reason for the exception
   *
   * @exception CardRuntimeException always
   */
 public static void throwIt(short reason) throws CardRuntimeException {

     // The same object every time, so a later throwIt changes the reason seen by an earlier
     // catcher.
     systemInstance.setReason(reason);
        throw systemInstance;
  }
}
