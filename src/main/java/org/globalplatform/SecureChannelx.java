package org.globalplatform;

/**
 * GlobalPlatform 2.2 extension of SecureChannel.
 */
public interface SecureChannelx extends SecureChannel {
}
