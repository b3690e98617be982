package javacard.framework;

/**
 * ISO7816 holds the ISO 7816-3/4 command APDU offsets and response status words.
 */
public interface ISO7816 {

  /** Response status: No Error = 0x9000 */
  public static final short SW_NO_ERROR = (short) 0x9000;

  /** Response status: Wrong length = 0x6700 */
  public static final short SW_WRONG_LENGTH = (short) 0x6700;

  /** Response status: Security condition not satisfied = 0x6982 */
  public static final short SW_SECURITY_STATUS_NOT_SATISFIED = (short) 0x6982;

  /** Response status: Conditions of use not satisfied = 0x6985 */
  public static final short SW_CONDITIONS_NOT_SATISFIED = (short) 0x6985;

  /** Response status: Applet selection failed = 0x6999 */
  public static final short SW_APPLET_SELECT_FAILED = (short) 0x6999;

  /** Response status: Command not allowed (no current EF) = 0x6986 */
  public static final short SW_COMMAND_NOT_ALLOWED = (short) 0x6986;

  /** Response status: Wrong data = 0x6A80 */
  public static final short SW_WRONG_DATA = (short) 0x6A80;

  /** Response status: File not found = 0x6A82 */
  public static final short SW_FILE_NOT_FOUND = (short) 0x6A82;

  /** Response status: Not enough memory space in the file = 0x6A84 */
  public static final short SW_FILE_FULL = (short) 0x6A84;

  /** Response status: Incorrect parameters (P1,P2) = 0x6A86 */
  public static final short SW_INCORRECT_P1P2 = (short) 0x6A86;

  /** Response status: INS value not supported = 0x6D00 */
  public static final short SW_INS_NOT_SUPPORTED = (short) 0x6D00;

  /** Response status: CLA value not supported = 0x6E00 */
  public static final short SW_CLA_NOT_SUPPORTED = (short) 0x6E00;

  /** Response status: No precise diagnosis = 0x6F00 */
  public static final short SW_UNKNOWN = (short) 0x6F00;

  /** APDU header offset: CLA = 0 */
  public static final byte OFFSET_CLA = (byte) 0;

  /** APDU header offset: INS = 1 */
  public static final byte OFFSET_INS = (byte) 1;

  /** APDU header offset: P1 = 2 */
  public static final byte OFFSET_P1 = (byte) 2;

  /** APDU header offset: P2 = 3 */
  public static final byte OFFSET_P2 = (byte) 3;

  /** APDU header offset: LC = 4 */
  public static final byte OFFSET_LC = (byte) 4;

  /** APDU command data offset: CDATA = 5 */
  public static final byte OFFSET_CDATA = (byte) 5;
}
