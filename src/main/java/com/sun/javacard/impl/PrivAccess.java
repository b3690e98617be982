package com.sun.javacard.impl;

import javacard.framework.AID;
import javacard.framework.Applet;
import javacard.framework.Shareable;

/**
 * The bridge between javacard.framework and the runtime's internals. Its static methods read the
 * VM's contexts and channels and keep the runtime's flags; its instance methods are reached only
 * through the one instance the runtime hands to JCSystem, and switch contexts as the VM does
 * when an applet calls a runtime entry point.
 */
public class PrivAccess {

  /** The parameter with which the toolkit framework asks an applet for its toolkit object. */
  private static final byte TOOLKIT_INTERFACE_PARAMETER = (byte) 1;

  /** True while the runtime processes the SELECT command that selects the applet. */
  private static boolean selectingAppletFlag;

  /** As last set: 1 when object deletion is requested, 0 when cleared, 17 while createApplet runs. */
  static byte gcRequestedFlag;

  /** Set when the installer has finished a command's processing; reset when it starts one. */
  static boolean processMethodFlag;

  PrivAccess() {
  }

  /**
   * @return the ID of the applet whose context is current; 1 is the runtime
   */
  public static byte getCurrentAppID() {
    return NativeMethods.getCurrentContext();
  }

  /**
   * @return the ID of the applet whose context was current before the last context switch
   */
  public static byte getPreviousAppID() {
    return NativeMethods.getPreviousContext();
  }

  /**
   * @param channel a logical channel
   * @return the ID of the applet selected on the channel; 127 if none
   */
  public static byte getSelectedAppID(byte channel) {
    return NativeMethods.getChannelContext(channel);
  }

  /**
   * @return true if the command being processed is the SELECT that selected the applet
   */
  public static boolean isSelectingApplet() {
    return selectingAppletFlag;
  }

  /**
   * Set by the dispatcher around the calls it makes for a SELECT command.
   */
  static void setSelectingApplet(boolean selecting) {
    selectingAppletFlag = selecting;
  }

  public static void setGCRequestedFlag(byte flag) {
    gcRequestedFlag = flag;
  }

  public static void setProcessMethodFlag() {
    processMethodFlag = true;
  }

  public static void resetProcessMethodFlag() {
    processMethodFlag = false;
  }

  /**
   * Asks the applet with the given instance AID for its toolkit interface object, as the toolkit
   * framework does: with no client AID and parameter 1.
   *
   * @return the applet's object, or null if there is no such applet or it gives none
   */
  public static Shareable getSharedToolkitObject(byte[] aidBuffer, short offset, byte length) {
    byte appID = AppletMgr.findApplet(aidBuffer, offset, length);
    if (appID < (byte) 0) {
      return null;
    }
    Applet server = AppletMgr.getAppletInstance(appID);
    if (server == null) {
      return null;
    }
    return server.getShareableInterfaceObject(null, TOOLKIT_INTERFACE_PARAMETER);
  }

  /**
   * Registers an applet instance for Applet.register(); the applet being installed is the
   * previous context.
   */
  public void register(Applet theApplet, AID theAID) {
    byte caller = NativeMethods.getCurrentContext();
    // Entering the runtime's context makes the calling applet the previous context.
    NativeMethods.setCurrentSpace((byte) 1);
    try {
      AppletMgr.register(theApplet, theAID);
    } finally {
      NativeMethods.setCurrentSpace(caller);
    }
  }

  /**
   * Asks the server applet with the AID serverAID, in its context, for its shareable interface
   * object on behalf of the calling applet.
   *
   * @return the server's object, or null if there is no such applet or it gives none
   */
  public Shareable getSharedObject(AID serverAID, byte parameter) {
    byte serverID = AppletMgr.findApplet(serverAID);
    if (serverID < (byte) 0) {
      return null;
    }
    Applet server = AppletMgr.getAppletInstance(serverID);
    if (server == null) {
      return null;
    }
    byte caller = NativeMethods.getCurrentContext();
    NativeMethods.setCurrentSpace(serverID);
    try {
      return server.getShareableInterfaceObject(AppletMgr.getAID(caller), parameter);
    } finally {
      NativeMethods.setCurrentSpace(caller);
    }
  }
}
