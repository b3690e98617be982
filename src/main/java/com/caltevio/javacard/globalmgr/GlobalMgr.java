package com.caltevio.javacard.globalmgr;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.AID;

/**
 * The GlobalPlatform registry: one GlobalPlatformRegistryEntry per applet index of the applet
 * registry (AppletMgr), holding the GlobalPlatform data of the application that the applet
 * registry does not keep itself. The one instance is made by the installer; the tables are static.
 */
public class GlobalMgr {

  /** The contactless state of an activated application (GP 2.2 Amendment C). */
  static final byte STATE_CL_ACTIVATED = (byte) 0x01;

  /** Per applet index, the global service identifier the applet registered as provider, or 0. */
  public static short[] serviceEntry;

  private static GlobalPlatformRegistryEntry[] entries;

  public GlobalMgr() {
    if (entries == null) {
      entries = new GlobalPlatformRegistryEntry[AppletMgr.APPS_MAX];
      serviceEntry = new short[AppletMgr.APPS_MAX];
    }
  }

  /**
   * Makes the registry entry of an applet index. With registered false the index is about to be
   * given to an applet being installed, whose install parameters are then recorded: any entry of
   * a former applet there is replaced by an empty one. With registered true the applet is in the
   * applet registry: its entry is made if there is none and kept, with what was recorded, if
   * there is one.
   */
  public static void registryEntryAdd(short index, boolean registered) {
    if (index < 0 || index >= AppletMgr.APPS_MAX) {
      return;
    }
    if (!registered || entries[index] == null) {
      GlobalPlatformRegistryEntry entry = new GlobalPlatformRegistryEntry((byte) index);
      NativeMethods.setJCREentry(entry, false);
      entries[index] = entry;
    }
  }

  /**
   * @return the registry entry of the applet index, or null if there is none
   */
  public static GlobalPlatformRegistryEntry getRegistryEntry(byte index) {
    if (index < 0 || index >= AppletMgr.APPS_MAX) {
      return null;
    }
    return entries[index];
  }

  /**
   * @return the registry entry of the applet with the AID, or null if there is none
   */
  public static GlobalPlatformRegistryEntry getRegistryEntry(AID aid) {
    return getRegistryEntry(AppletMgr.findApplet(aid));
  }

  /**
   * @return the registry entry of the applet index, or null if there is none
   */
  public static GlobalPlatformRegistryEntry getGPREntry(byte index) {
    return getRegistryEntry(index);
  }

  /**
   * @return the registry entry of the applet index, which is its contactless registry entry too,
   *         or null if there is none
   */
  public static GlobalPlatformRegistryEntry getCLRegistryEntry(byte index) {
    return getRegistryEntry(index);
  }

  /**
   * Removes the global services the applet index registered.
   */
  public static void removeRegisterService(byte index) {
    if (index < 0 || index >= AppletMgr.APPS_MAX) {
      return;
    }
    serviceEntry[index] = 0;
    if (entries[index] != null) {
      entries[index].services = null;
    }
  }

  /**
   * Recomputes the current parameters of a contactless protocol (1 type A, 2 type B) after the
   * card-level default parameters were set: the protocol data of every activated application is
   * applied, under its mask, over the defaults; the result is then saved.
   */
  public static void currentProtocolCompOpenUpdate(byte protocolType) {
    for (byte i = 0; i < AppletMgr.APPS_MAX; i++) {
      if (entries[i] != null && !AppletMgr.isNullEntry(i)
          && AppletMgr.getContactlessState(i) == STATE_CL_ACTIVATED) {
        applyProtocolData(entries[i], protocolType);
      }
    }
    AppletMgr.tcl_save_current_protocol_parameters(protocolType);
  }

  /**
   * Recomputes the current parameters of a contactless protocol (1 type A, 2 type B) after the
   * protocol data of the applet index changed: if the application is activated, its data is
   * applied under its mask and the result saved.
   */
  public static void currenProtocolCompAppUpdate(byte index, byte protocolType) {
    GlobalPlatformRegistryEntry entry = getRegistryEntry(index);
    if (entry == null || AppletMgr.getContactlessState(index) != STATE_CL_ACTIVATED) {
      return;
    }
    applyProtocolData(entry, protocolType);
    AppletMgr.tcl_save_current_protocol_parameters(protocolType);
  }

  private static void applyProtocolData(GlobalPlatformRegistryEntry entry, byte protocolType) {
    if (protocolType == (byte) 1) {
      AppletMgr.computeCurrentProtocolParameter(protocolType, entry.CL_MMA, (short) 0,
          (short) entry.CL_MMA.length, entry.CL_PDA, (short) 0, (short) entry.CL_PDA.length);
    } else {
      AppletMgr.computeCurrentProtocolParameter(protocolType, entry.CL_MMB, (short) 0,
          (short) entry.CL_MMB.length, entry.CL_PDB, (short) 0, (short) entry.CL_PDB.length);
    }
  }
}
