/*
 * Answers envelope queries (channel, item, short-message and secured-data offsets and lengths) by
 * passing an inherited TLV buffer identifier to the matching UICCNativeMethods call and returning
 * the result unchanged.
 */
package com.caltevio.uicc;

import uicc.toolkit.ToolkitException;
import uicc.usim.toolkit.USATEnvelopeHandler;

/**
 * <code>EnvelopeAgency</code> implements USATEnvelopeHandler.
 * <p>This class contains only the methods as class delegation pattern.
 * Methods defined in this class calls through to native method defined in UICCNativeMethods.
 */
public class EnvelopeAgency extends TLVManager implements USATEnvelopeHandler
{
  public EnvelopeAgency()
  {
    // Runs before any getter can be called, so every query made through this object carries
    // identifier 16; EnvelopeResponseAgency uses 17 in the same way.
    super.setTLVBufferIdentifier((byte) 16);
  }

  public byte getChannelIdentifier()
    throws ToolkitException
  {
    // No state is kept in this class; each getter is a single native call that can throw
    // ToolkitException.
    return UICCNativeMethods.getChannelIdentifier(TLVBufferIdentifier);
  }

  public short getChannelStatus(byte channelIdentifier)
    throws ToolkitException
  {
    return UICCNativeMethods.getChannelStatus(TLVBufferIdentifier, channelIdentifier);
  }

  public byte getItemIdentifier()
    throws ToolkitException
  {
    return UICCNativeMethods.getItemIdentifier(TLVBufferIdentifier);
  }

  public short getTPUDLOffset()
    throws ToolkitException
  {
    return UICCNativeMethods.getTPUDLOffset(TLVBufferIdentifier);
  }

  public short getSecuredDataOffset()
    throws ToolkitException
  {
    return UICCNativeMethods.getSecuredDataOffset(TLVBufferIdentifier);
  }

  public short getSecuredDataLength()
    throws ToolkitException
  {
    return UICCNativeMethods.getSecuredDataLength(TLVBufferIdentifier);
  }
  
  public short getUserDataLength()
    throws ToolkitException
  {
    return UICCNativeMethods.getUserDataLength(TLVBufferIdentifier);
  }

  public short getShortMessageOffset()
    throws ToolkitException
  {
    return UICCNativeMethods.getShortMessageOffset(TLVBufferIdentifier);
  }

  public short getShortMessageLength()
    throws ToolkitException
  {
    return UICCNativeMethods.getShortMessageLength(TLVBufferIdentifier);
  }
}
