package uicc.toolkit;

/**
 * Builds and sends a proactive command (ETSI TS 102 241), got with
 * {@link ProactiveHandlerSystem#getTheHandler()}.
 */
public interface ProactiveHandler extends EditHandler {

  void init(byte type, byte qualifier, byte dstDevice);

  /**
   * Sends the proactive command built so far.
   *
   * @return the general result of the terminal response
   * @exception ToolkitException if the command cannot be sent
   */
  byte send() throws ToolkitException;

  void initDisplayText(byte qualifier, byte dcs, byte[] buffer, short offset, short length)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  void initGetInkey(byte qualifier, byte dcs, byte[] buffer, short offset, short length)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  void initGetInput(byte qualifier, byte dcs, byte[] buffer, short offset, short length,
      short minRespLength, short maxRespLength)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  void initCloseChannel(byte channelIdentifier);

  void initMoreTime();
}
