package org.globalplatform;

import javacard.framework.Shareable;

/**
 * GlobalPlatform 2.2 Amendment B HTTP Administration service.
 */
public interface HTTPAdministration extends Shareable {

  /**
   * Asks for a remote administration session over HTTP, with the given triggering parameters.
   */
  public void requestHTTPAdministrationSession(byte[] triggeringParameters, short offset,
      short length);
}
