package uicc.toolkit;

/**
 * Read access to the current ENVELOPE command's data (ETSI TS 102 241), got with
 * {@link EnvelopeHandlerSystem#getTheHandler()}.
 */
public interface EnvelopeHandler extends ViewHandler {

  byte getItemIdentifier() throws ToolkitException;

  byte getChannelIdentifier() throws ToolkitException;

  short getChannelStatus(byte channelIdentifier) throws ToolkitException;
}
