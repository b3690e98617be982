package uicc.toolkit;

import javacard.framework.APDUException;

/**
 * The response data to the current ENVELOPE command (ETSI TS 102 241), got with
 * {@link EnvelopeResponseHandlerSystem#getTheHandler()}.
 */
public interface EnvelopeResponseHandler extends EditHandler {

  void post(boolean value) throws APDUException, ToolkitException;

  void postAsBERTLV(boolean value, byte tag) throws APDUException, ToolkitException;
}
