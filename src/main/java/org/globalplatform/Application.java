package org.globalplatform;

import javacard.framework.Shareable;

/**
 * GlobalPlatform 2.2 interface of an application to which a security domain forwards data.
 */
public interface Application extends Shareable {

	/**
	 * Data forwarded by the application's security domain, e.g. a STORE DATA command after
	 * INSTALL [for personalization]: the whole command (header and data), unwrapped.
	 */
	public void processData(byte[] baBuffer, short sOffset, short sLength);
}
