package org.globalplatform;

import javacard.framework.Shareable;

/**
 * GlobalPlatform 2.2 interface of an application that a security domain personalizes.
 */
public interface Personalization extends Shareable {

	/**
	 * A command forwarded by the application's security domain (header and data, unwrapped).
	 *
	 * @return the length of the response data written at outOffset
	 */
	public short processData(byte[] inBuffer, short inOffset, short inLength, byte[] outBuffer, short outOffset);
}
