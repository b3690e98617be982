package uicc.usim.toolkit;

import uicc.toolkit.EnvelopeHandler;
import uicc.toolkit.ToolkitException;

/**
 * The USAT view of the current ENVELOPE (3GPP TS 31.130): offsets and lengths within an SMS-TPDU,
 * got with {@link USATEnvelopeHandlerSystem#getTheHandler()}.
 */
public interface USATEnvelopeHandler extends EnvelopeHandler {

  short getTPUDLOffset() throws ToolkitException;

  short getSecuredDataOffset() throws ToolkitException;

  short getSecuredDataLength() throws ToolkitException;

  short getUserDataLength() throws ToolkitException;

  short getShortMessageOffset() throws ToolkitException;

  short getShortMessageLength() throws ToolkitException;
}
