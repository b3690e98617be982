package org.globalplatform;

import com.sun.javacard.impl.AppletMgr;

/**
 * GlobalPlatform 2.2 system services, with the members the runtime uses.
 */
public class GPSystem {

  /** Card life cycle state SECURED. */
  public static final byte CARD_SECURED = (byte) 0x0F;
  /** Card life cycle state CARD_LOCKED. */
  public static final byte CARD_LOCKED = (byte) 0x7F;

  /**
   * @return the card life cycle state, as the registry keeps it
   */
  public static byte getCardState() {
    return AppletMgr.getCardState();
  }
}
