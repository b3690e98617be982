package org.globalplatform;

/**
 * GlobalPlatform 2.2 second extension of SecureChannel.
 */
public interface SecureChannelx2 extends SecureChannelx {
}
