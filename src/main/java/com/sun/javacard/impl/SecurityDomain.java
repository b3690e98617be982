/*
 * Declares, as a Shareable interface so other applet contexts can call it through the firewall,
 * what a security domain exposes: its secure channels, key derivation data, restriction parameter,
 * card identifiers, token checks and an expected instruction byte.
 */
package com.sun.javacard.impl;

import javacard.framework.Shareable;

import org.globalplatform.SecureChannel;

import visa.openplatform.ProviderSecurityDomain;

public interface SecurityDomain extends Shareable
{
  public SecureChannel getSecureChannel();
  public ProviderSecurityDomain getSecureChannelForOpenPlatform();
  /**
   * Writes into buffer from offset on; the INITIALIZE UPDATE code then overwrites offset+10 and
   * offset+11 with the key version and protocol number 2, so any bytes written there are replaced.
   */
  public void getKeyDerivationData(byte[] buffer, short offset);
  public void setSDState();
  public boolean isPersonalizedAvailable();
  public boolean checkFirstPutKey();
  public byte getRestrictParam();
  public byte[] getIIN();
  public byte[] getCIN();	
  public void setRestrictParam(byte BSet);
  public byte[] getCRTInfo(byte[] crttypestmp, byte len);
  public boolean verifyToken(byte[] buffer, short sCAoffset, short len, byte selectedKset);
  public short constructConfirmationStructure(byte[] buffer, short offset, short selectedKset);
  public SecureChannel getISDSecureChannel();
  public void deleteCCMKey(byte deleteTag);
  public void setMyIndex(byte myIndex);
  public void setExpectedIns(byte myIns);
  public byte getExpectedIns();
}
