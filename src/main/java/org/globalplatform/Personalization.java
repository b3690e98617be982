package org.globalplatform;

import javacard.framework.Shareable;

/**
 * GlobalPlatform 2.2 interface of an application that a security domain personalizes.
 */
public interface Personalization extends Shareable {
}
