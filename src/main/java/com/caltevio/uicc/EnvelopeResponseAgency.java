package com.caltevio.uicc;

import javacard.framework.APDUException;

import uicc.toolkit.EnvelopeResponseHandler;
import uicc.toolkit.ToolkitException;

/**
 * <code>EnvelopeResponseAgency</code> implements EnvelopeResponseHandler.
 * <p>This class contains only the methods as class delegation pattern.
 * Methods defined in this class calls through to native method defined in UICCNativeMethods.
 */
public class EnvelopeResponseAgency extends TLVManager implements EnvelopeResponseHandler
{
  private static final byte CALL_BY_UICC_APPLICATION = 0x01;

  public EnvelopeResponseAgency()
  {
    super.setTLVBufferIdentifier((byte) 17);
  }

  public void post(boolean value)
    throws APDUException, ToolkitException
  {
    UICCNativeMethods.post(CALL_BY_UICC_APPLICATION, value);
  }

  public void postAsBERTLV(boolean value, byte tag)
    throws APDUException, ToolkitException
  {
    UICCNativeMethods.postAsBERTLV(CALL_BY_UICC_APPLICATION, value, tag);
  }
}
