package org.globalplatform;

import javacard.framework.Shareable;

/**
 * GlobalPlatform 2.2 Global Service interface.
 */
public interface GlobalService extends Shareable {

  /**
   * Returns the Shareable object through which the client application uses the service.
   *
   * @param clientRegistryEntry the registry entry of the client application
   * @param sServiceName the service name (service family in the high byte, service ID in the low)
   */
  public Shareable getServiceInterface(GPRegistryEntry clientRegistryEntry, short sServiceName,
      byte[] baBuffer, short sOffset, short sLength);
}
