package org.globalplatform.contactless;

import javacard.framework.Shareable;

/**
 * GlobalPlatform 2.2 Amendment C interface of the Contactless Registry Service application.
 */
public interface CRSApplication extends Shareable {
}
