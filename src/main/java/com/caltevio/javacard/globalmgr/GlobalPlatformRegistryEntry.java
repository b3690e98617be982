package com.caltevio.javacard.globalmgr;

import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.PrivAccess;

import javacard.framework.AID;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

import org.globalplatform.contactless.GPCLRegistryEntry;

/**
 * The GlobalPlatform registry entry of one applet index. What the applet registry keeps natively
 * (AID, contactless state, remaining cumulative granted memory, memory owner) is read and written
 * through the AppletMgr natives; the rest is kept here. AID lists are kept as a run of
 * length-value pairs; application index lists as a count followed by the indexes.
 */
public class GlobalPlatformRegistryEntry implements GPCLRegistryEntry {

  /** Length of the type A protocol data and mask. */
  private static final short TYPE_A_LENGTH = 36;
  /** Length of the type B protocol data and mask. */
  private static final short TYPE_B_LENGTH = 30;
  /** Privilege byte 3, Contactless Activation (GP 2.2 Amendment C). */
  private static final byte PRIV3_CONTACTLESS_ACTIVATION = (byte) 0x20;
  /** Privilege byte 3, Contactless Self-Activation (GP 2.2 Amendment C). */
  private static final byte PRIV3_CONTACTLESS_SELF_ACTIVATION = (byte) 0x10;

  /** Scratch for the privileges of the caller of setCLState. */
  private static byte[] privileges;

  private final byte index;

  // communication interface access
  private short commIFAccessRestrict;
  private short commIFAccessDefault;
  private short commIFAccessInstance;
  private boolean hasCommIFAccessInstance;

  // memory quotas
  private boolean hasCumulativeGrantedNVMemory;
  private int initialCumulativeGrantedNVMemory;
  private boolean hasNonVolatileReservedMemory;
  private int nonVolatileReservedMemory;
  private int allocatedE2PSize;
  private byte indexOfMemoryOwner = (byte) -1;

  // hierarchy and policies
  private byte rootIndex;
  private byte lenOfOwnerPolicy;
  private short ownerPolicyOnExtradition;
  private byte[] policyRestrictedAIDs;
  private byte[] policyRestrictedIndexes;

  // security domain parameters: [SCP identifier, option] pairs, identifier 0 for a free pair
  private byte[] scpOptions;
  private byte[] adminSessionParam;
  /** The global service parameters the application registered at installation. */
  byte[] services;

  // user interaction
  private byte[] applicationDiscretionaryData;
  private byte[] displayControlTemplateURL;
  private byte[] displayMessage;
  private short sFamily;
  private byte displayRequiredIndicator;

  // groups and CREL
  private boolean groupHead;
  private byte[] groupAuthorizationList;
  private boolean groupMember;
  private byte groupOwnerIndex = (byte) -1;
  /** The indexes of the CREL applications of this application, or null. */
  public byte[] crelList;

  // contactless
  public byte[] CL_PDA;
  public byte[] CL_MMA;
  public byte[] CL_PDB;
  public byte[] CL_MMB;
  private byte assignedProtocol;
  private byte continuousProcess;
  private byte[] recognitionAlgo;
  private byte initCLState;
  private boolean calledByInstaller;
  private byte readerModeProtocolDataA;
  private byte[] readerModeProtocolDataB;
  private boolean readerModeTypeASupported;
  private boolean readerModeTypeBSupported;

  GlobalPlatformRegistryEntry(byte index) {
    this.index = index;
    CL_PDA = new byte[TYPE_A_LENGTH];
    CL_MMA = new byte[TYPE_A_LENGTH];
    CL_PDB = new byte[TYPE_B_LENGTH];
    CL_MMB = new byte[TYPE_B_LENGTH];
  }

  public AID getAID() {
    return AppletMgr.getAID(index);
  }

  // ---- communication interface access

  public short getCommIFAccessRestrict() {
    return commIFAccessRestrict;
  }

  public void setCommIFAccessRestrict(short value) {
    commIFAccessRestrict = value;
  }

  public short getCommIFAccessDefault() {
    return commIFAccessDefault;
  }

  public void setCommIFAccessDefault(short value) {
    commIFAccessDefault = value;
  }

  public short getCommIFAccessInstance() {
    return commIFAccessInstance;
  }

  public void setCommIFAccessInstance(short value) {
    commIFAccessInstance = value;
  }

  public void setHasCommIFAccessInstance(boolean value) {
    hasCommIFAccessInstance = value;
  }

  // ---- memory quotas

  public boolean hasCumulativeGrantedNVMemory() {
    return hasCumulativeGrantedNVMemory;
  }

  public int getInitialCumulativeGrantedNVMemory() {
    return initialCumulativeGrantedNVMemory;
  }

  public void setInitialCumulativeGrantedNVMemory(int size) {
    initialCumulativeGrantedNVMemory = size;
    hasCumulativeGrantedNVMemory = true;
  }

  /**
   * @return the cumulative granted memory left, as the applet registry keeps it
   */
  public int getRemainedCGM() {
    return AppletMgr.getRemainedCGMSize(index);
  }

  public void setRemainedCGM(int size) {
    AppletMgr.setRemainedCGMSize(index, size);
  }

  public boolean hasNonVolatileReservedMemory() {
    return hasNonVolatileReservedMemory;
  }

  public int getNonVolatileReservedMemory() {
    return nonVolatileReservedMemory;
  }

  public void setNonVolatileReservedMemory(int size) {
    nonVolatileReservedMemory = size;
    hasNonVolatileReservedMemory = true;
  }

  public int getAllocatedE2PSize() {
    return allocatedE2PSize;
  }

  public void setAllocatedE2PSize(int size) {
    allocatedE2PSize = size;
  }

  /**
   * @return the index of the security domain whose quota the application's memory counts
   *         against, or -1
   */
  public byte getIndexOfMemoryOwner() {
    return indexOfMemoryOwner;
  }

  /**
   * @param pending true while the application is being installed and not yet in the applet
   *        registry: the owner is only recorded here, and passed to the registry by a later call
   *        with false
   */
  public void setIndexOfMemoryOwner(byte owner, boolean pending) {
    indexOfMemoryOwner = owner;
    if (!pending) {
      AppletMgr.setIndexOfMemoryOwner(index, owner);
    }
  }

  // ---- hierarchy and policies

  /**
   * @return the index of the security domain at the root of the application's hierarchy, the
   *         one whose cumulative deletion deletes the application
   */
  public byte getRootIndex() {
    return rootIndex;
  }

  /**
   * @param byExtradition true when the root changes by extradition, false at installation; the
   *        root is recorded the same way in both cases
   */
  public void setRootIndex(byte root, boolean byExtradition) {
    rootIndex = root;
  }

  public byte getLenOfOwnerPolicy() {
    return lenOfOwnerPolicy;
  }

  public void setLenOfOwnerPolicy(byte length) {
    lenOfOwnerPolicy = length;
  }

  public short getOwnerPolicyOnExtradition() {
    return ownerPolicyOnExtradition;
  }

  public void setOwnerPolicyOnExtradition(short policy) {
    ownerPolicyOnExtradition = policy;
  }

  /** Adds an application not on the card, by AID, to the policy restricted application list. */
  public void setPolicyRestrictedApplist(byte[] buffer, short offset, short length) {
    policyRestrictedAIDs = addAID(policyRestrictedAIDs, buffer, offset, length);
  }

  /** Adds an application on the card, by index, to the policy restricted application list. */
  public void setPolicyRestrictedApplist(byte appIndex) {
    policyRestrictedIndexes = addIndex(policyRestrictedIndexes, appIndex);
  }

  // ---- security domain parameters

  /**
   * Records the option of a secure channel protocol the security domain supports.
   */
  public void setSCP(byte scpId, byte option) {
    if (scpOptions == null) {
      scpOptions = new byte[(short) (AppletMgr.max_SCP_Count * 2)];
    }
    short free = -1;
    for (short i = 0; i < scpOptions.length; i += 2) {
      if (scpOptions[i] == scpId) {
        scpOptions[(short) (i + 1)] = option;
        return;
      }
      if (free < 0 && scpOptions[i] == 0) {
        free = i;
      }
    }
    if (free < 0) {
      ISOException.throwIt(ISO7816.SW_FILE_FULL);
    }
    scpOptions[free] = scpId;
    scpOptions[(short) (free + 1)] = option;
  }

  /**
   * @return the recorded option of the secure channel protocol, or 0 if it has none
   */
  public byte getSCPOption(byte scpId) {
    if (scpOptions != null) {
      for (short i = 0; i < scpOptions.length; i += 2) {
        if (scpOptions[i] == scpId) {
          return scpOptions[(short) (i + 1)];
        }
      }
    }
    return 0;
  }

  /**
   * Records the administration session parameters (the TLVs of install parameter 85).
   */
  public void setAdminSessionParam(byte[] buffer, short offset, short length) {
    adminSessionParam = new byte[(short) (length + 1)];
    adminSessionParam[0] = (byte) length;
    Util.arrayCopy(buffer, offset, adminSessionParam, (short) 1, length);
  }

  /**
   * @return the administration session parameters, their length first, or null if none were
   *         recorded
   */
  public byte[] getAdminSessionParam() {
    return adminSessionParam;
  }

  /**
   * Records the global service parameters given at installation (install parameter CB).
   */
  public void registerServiceInInstallProcess(byte[] buffer, short offset, short length) {
    services = new byte[length];
    Util.arrayCopy(buffer, offset, services, (short) 0, length);
  }

  // ---- user interaction

  public void setApplication_Discretionary_Data(byte[] buffer, short offset, short length) {
    applicationDiscretionaryData = copyOf(buffer, offset, length);
  }

  public void setDisplay_Control_Template_URL(byte[] buffer, short offset, short length) {
    displayControlTemplateURL = copyOf(buffer, offset, length);
  }

  public void setDisplay_Message(byte[] buffer, short offset, short length) {
    displayMessage = copyOf(buffer, offset, length);
  }

  public void setSFamily(short family) {
    sFamily = family;
  }

  public void setDisplayRequiredIndicator(byte indicator) {
    displayRequiredIndicator = indicator;
  }

  // ---- groups

  /**
   * @return true if the application is the head of a group: it has a group authorization list
   */
  public boolean isGroupHead() {
    return groupHead;
  }

  public void addToGroupAuthorizationList(byte[] buffer, short offset, short length) {
    groupAuthorizationList = addAID(groupAuthorizationList, buffer, offset, length);
    groupHead = true;
  }

  public void removeFromGroupAuthorizationList(byte[] buffer, short offset, byte length) {
    groupAuthorizationList = removeAID(groupAuthorizationList, buffer, offset, length);
  }

  /**
   * @return true if the AID is in the group authorization list of this head application
   */
  public boolean isMember(byte[] buffer, short offset, byte length) {
    return findAID(groupAuthorizationList, buffer, offset, length) >= 0;
  }

  public boolean joinGroup(AID headApplicationAID) {
    byte head = AppletMgr.findApplet(headApplicationAID);
    GlobalPlatformRegistryEntry headEntry = GlobalMgr.getRegistryEntry(head);
    if (headEntry == null || !headEntry.groupHead || head == index) {
      return false;
    }
    byte[] list = headEntry.groupAuthorizationList;
    AID aid = getAID();
    for (short off = 0; list != null && off < list.length; off += (short) (1 + list[off])) {
      if (aid.equals(list, (short) (off + 1), list[off])) {
        groupOwnerIndex = head;
        groupMember = true;
        return true;
      }
    }
    return false;
  }

  public void setIsGroupMem(boolean member) {
    groupMember = member;
  }

  /**
   * @return the index of the head of the application's group, or -1
   */
  public byte getGroupOwnerIndex() {
    return groupOwnerIndex;
  }

  /**
   * Takes every member out of the group of this head application.
   */
  public void deleteGroupMemberList() {
    for (byte i = 0; i < AppletMgr.APPS_MAX; i++) {
      GlobalPlatformRegistryEntry entry = GlobalMgr.getRegistryEntry(i);
      if (entry != null && entry.groupOwnerIndex == index) {
        entry.groupOwnerIndex = (byte) -1;
        entry.groupMember = false;
      }
    }
  }

  // ---- CREL

  /** Adds an application on the card, by index, to the CREL application list. */
  public void addToCRELApplicationList(byte appIndex) {
    if (appIndex < 0) {
      return;
    }
    if (crelList == null) {
      crelList = new byte[(short) (AppletMgr.APPS_MAX + 1)];
    }
    if (findIndex(crelList, appIndex) < 0) {
      crelList[(short) (++crelList[0])] = appIndex;
    }
  }

  public void addToCRELApplicationList(byte[] buffer, short offset, short length) {
    addToCRELApplicationList(AppletMgr.findApplet(buffer, offset, (byte) length));
  }

  public void removeFromCRELApplicationList(byte[] buffer, short offset, byte length) {
    removeIndex(crelList, AppletMgr.findApplet(buffer, offset, length));
  }

  /**
   * Takes this application out of the CREL application lists of all applications, and drops its
   * own list.
   */
  public void removeFromCRELMemberList() {
    for (byte i = 0; i < AppletMgr.APPS_MAX; i++) {
      GlobalPlatformRegistryEntry entry = GlobalMgr.getRegistryEntry(i);
      if (entry != null) {
        removeIndex(entry.crelList, index);
      }
    }
    crelList = null;
  }

  // ---- contactless

  /**
   * @return the contactless state, as the applet registry keeps it
   */
  public byte getCLState() {
    return AppletMgr.getContactlessState(index);
  }

  /**
   * Sets the contactless state. Unless the installer sets it, the caller must hold the
   * Contactless Activation privilege, or the Contactless Self-Activation privilege for its own
   * state.
   */
  public void setCLState(byte state) {
    if (!calledByInstaller) {
      byte caller = PrivAccess.getPreviousAppID();
      if (privileges == null) {
        privileges = new byte[AppletMgr.privilege_len];
      }
      AppletMgr.getPrivilege(caller, privileges);
      if ((privileges[2] & PRIV3_CONTACTLESS_ACTIVATION) == 0
          && (caller != index || (privileges[2] & PRIV3_CONTACTLESS_SELF_ACTIVATION) == 0)) {
        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
      }
    }
    AppletMgr.setContactlessState(index, state);
  }

  public void setInitCLState(byte state) {
    initCLState = state;
  }

  public void setCalledByInstaller(boolean value) {
    calledByInstaller = value;
  }

  /**
   * Records the assigned protocols (one byte each: 81 type A, 82 type B, ...) as one bit mask.
   */
  public void setAssignedProtocol(byte[] buffer, short offset, short length) {
    byte mask = 0;
    for (short i = 0; i < length; i++) {
      mask |= buffer[(short) (offset + i)];
    }
    assignedProtocol = mask;
  }

  public byte getAssignedProtocol() {
    return assignedProtocol;
  }

  public void setContinousProcess(byte value) {
    continuousProcess = value;
  }

  public void setRecognitionAlgo(byte[] buffer, short offset, short length) {
    recognitionAlgo = copyOf(buffer, offset, length);
  }

  public void setProtocolDataA(short destOffset, byte[] buffer, short offset, short length) {
    Util.arrayCopy(buffer, offset, CL_PDA, destOffset, length);
  }

  public void setProtocolDataB(short destOffset, byte[] buffer, short offset, short length) {
    Util.arrayCopy(buffer, offset, CL_PDB, destOffset, length);
  }

  public void setManMaskA(short destOffset, byte[] buffer, short offset, short length) {
    Util.arrayCopy(buffer, offset, CL_MMA, destOffset, length);
  }

  public void setManMaskB(short destOffset, byte[] buffer, short offset, short length) {
    Util.arrayCopy(buffer, offset, CL_MMB, destOffset, length);
  }

  public byte[] getProtocolDataA() {
    return CL_PDA;
  }

  public byte[] getProtocolDataB() {
    return CL_PDB;
  }

  public byte[] getManMaskA() {
    return CL_MMA;
  }

  public byte[] getManMaskB() {
    return CL_MMB;
  }

  // ---- reader mode

  public void setReaderModeProtocolDataA(byte value) {
    readerModeProtocolDataA = value;
  }

  public void setReaderModeProtocolDataB(byte[] buffer, short offset, short length) {
    readerModeProtocolDataB = copyOf(buffer, offset, length);
  }

  public boolean getReaderModeTypeASupportedFlag() {
    return readerModeTypeASupported;
  }

  public void setReaderModeTypeASupportedFlag(boolean value) {
    readerModeTypeASupported = value;
  }

  public boolean getReaderModeTypeBSupportedFlag() {
    return readerModeTypeBSupported;
  }

  public void setReaderModeTypeBSupportedFlag(boolean value) {
    readerModeTypeBSupported = value;
  }

  // ---- lists

  private static byte[] copyOf(byte[] buffer, short offset, short length) {
    byte[] copy = new byte[length];
    Util.arrayCopy(buffer, offset, copy, (short) 0, length);
    return copy;
  }

  /** @return the offset of the AID's length byte in the list, or -1 */
  private static short findAID(byte[] list, byte[] buffer, short offset, short length) {
    for (short off = 0; list != null && off < list.length; off += (short) (1 + list[off])) {
      if (list[off] == length
          && Util.arrayCompare(list, (short) (off + 1), buffer, offset, length) == 0) {
        return off;
      }
    }
    return -1;
  }

  private static byte[] addAID(byte[] list, byte[] buffer, short offset, short length) {
    if (findAID(list, buffer, offset, length) >= 0) {
      return list;
    }
    short used = (list == null) ? 0 : (short) list.length;
    byte[] grown = new byte[(short) (used + 1 + length)];
    if (list != null) {
      Util.arrayCopy(list, (short) 0, grown, (short) 0, used);
    }
    grown[used] = (byte) length;
    Util.arrayCopy(buffer, offset, grown, (short) (used + 1), length);
    return grown;
  }

  private static byte[] removeAID(byte[] list, byte[] buffer, short offset, short length) {
    short at = findAID(list, buffer, offset, length);
    if (at < 0) {
      return list;
    }
    short end = (short) (at + 1 + length);
    byte[] shrunk = new byte[(short) (list.length - 1 - length)];
    Util.arrayCopy(list, (short) 0, shrunk, (short) 0, at);
    Util.arrayCopy(list, end, shrunk, at, (short) (list.length - end));
    return shrunk;
  }

  /** @return the position of the index in the counted list, or -1 */
  private static short findIndex(byte[] list, byte appIndex) {
    if (list != null) {
      for (short i = 1; i <= list[0]; i++) {
        if (list[i] == appIndex) {
          return i;
        }
      }
    }
    return -1;
  }

  private static byte[] addIndex(byte[] list, byte appIndex) {
    if (list == null) {
      list = new byte[(short) (AppletMgr.APPS_MAX + 1)];
    }
    if (findIndex(list, appIndex) < 0) {
      list[(short) (++list[0])] = appIndex;
    }
    return list;
  }

  private static void removeIndex(byte[] list, byte appIndex) {
    short at = findIndex(list, appIndex);
    if (at < 0) {
      return;
    }
    Util.arrayCopy(list, (short) (at + 1), list, at, (short) (list[0] - at));
    list[list[0]] = 0;
    list[0]--;
  }
}
