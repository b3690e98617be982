package org.globalplatform.contactless;

import javacard.framework.AID;

import org.globalplatform.GPRegistryEntry;

/**
 * GlobalPlatform 2.2 Amendment C contactless registry entry of an application, with the members
 * the runtime uses.
 */
public interface GPCLRegistryEntry extends GPRegistryEntry {

  /**
   * Makes the application a member of the group whose head application has the given AID.
   *
   * @return true if the application joined the group
   */
  public boolean joinGroup(AID headApplicationAID);

  /**
   * Adds the application with the given AID to the CREL application list of this application.
   */
  public void addToCRELApplicationList(byte[] baBuffer, short sOffset, short sLength);
}
