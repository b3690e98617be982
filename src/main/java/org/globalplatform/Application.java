package org.globalplatform;

import javacard.framework.Shareable;

/**
 * GlobalPlatform 2.2 interface of an application to which a security domain forwards data.
 */
public interface Application extends Shareable {
}
