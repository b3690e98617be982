/*
 * Declares read access to a terminal response. The get methods return single fields, and the copy
 * methods write variable-length fields into a caller's buffer.
 */
package uicc.toolkit;

/**
 * Read access to the TERMINAL RESPONSE of the last proactive command (ETSI TS 102 241), got with
 * {@link ProactiveResponseHandlerSystem#getTheHandler()}.
 */
public interface ProactiveResponseHandler extends ViewHandler {

  byte getGeneralResult() throws ToolkitException;

  short getAdditionalInformationLength() throws ToolkitException;

  short copyAdditionalInformation(byte[] buffer, short offset, short length)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  byte getItemIdentifier() throws ToolkitException;

  short getTextStringLength() throws ToolkitException;

  byte getTextStringCodingScheme() throws ToolkitException;

  /**
   * No length is passed, so dest needs room for getTextStringLength bytes from offset on;
   * otherwise an out-of-bounds error can follow.
   */
  short copyTextString(byte[] buffer, short offset)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;

  byte getChannelIdentifier() throws ToolkitException;

  short getChannelStatus(byte channelIdentifier) throws ToolkitException;

  short copyChannelData(byte[] dstBuffer, short dstOffset, short dataLen)
      throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
}
