package org.globalplatform;

import javacard.framework.AID;
import javacard.framework.Shareable;

/**
 * GlobalPlatform 2.2 registry entry of an application, with the members the runtime uses.
 */
public interface GPRegistryEntry extends Shareable {

  /**
   * @return the AID of the application this entry stands for
   */
  public AID getAID();
}
