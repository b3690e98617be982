package com.sun.javacard.impl;

import javacard.framework.AID;
import javacard.framework.Util;

/**
 * One package (executable load file) of the package table: its AID and version, the applet
 * classes it defines with their install method addresses, the packages it imports, its context,
 * its security domain and what the runtime records about it. The installer's components fill the
 * package being loaded (PackageMgr.g_newPackage); PackageMgr.commit() enters it in the table.
 */
public class PackageEntry {

  private AID aid;
  private byte minorVersion;
  private byte majorVersion;

  /** The applet classes; appletCount of them are used. */
  AppletInfo[] applets;
  byte appletCount;

  /** The identifiers of the imported packages, by import token; importCount of them are used. */
  private byte[] imports;
  private short importCount;

  private byte context;
  private byte sdIndex = (byte) -1;
  private int elfSize;
  private short staticCount;
  private boolean logicallyDeleted;
  private byte referenceELFIndex = (byte) -1;

  public PackageEntry() {
  }

  /**
   * Sets the package AID and version.
   */
  public void setPackageInfo(byte[] buffer, short offset, byte length, byte minor, byte major) {
    aid = new AID(buffer, offset, length);
    minorVersion = minor;
    majorVersion = major;
  }

  public AID getAID() {
    return aid;
  }

  public byte getMinorVersion() {
    return minorVersion;
  }

  public byte getMajorVersion() {
    return majorVersion;
  }

  /**
   * Adds an applet class: its AID and its install method address.
   */
  public void addAppletInfo(AppletInfo info) {
    if (applets == null || appletCount == applets.length) {
      AppletInfo[] grown = new AppletInfo[(short) (appletCount + 1)];
      for (short i = 0; i < appletCount; i++) {
        grown[i] = applets[i];
      }
      applets = grown;
    }
    applets[appletCount++] = info;
  }

  /**
   * Records the identifier of the package imported under the import token.
   */
  public void setImport(byte token, byte pkgID) {
    short size = (short) ((token & 0xFF) + 1);
    if (imports == null || imports.length < size) {
      byte[] grown = new byte[size];
      if (imports != null) {
        Util.arrayCopyNonAtomic(imports, (short) 0, grown, (short) 0, importCount);
      }
      imports = grown;
    }
    imports[(short) (token & 0xFF)] = pkgID;
    if (importCount < size) {
      importCount = size;
    }
  }

  /**
   * @return the identifier of the package imported under the import token, or -1
   */
  public byte getImport(byte token) {
    if ((short) (token & 0xFF) >= importCount) {
      return (byte) -1;
    }
    return imports[(short) (token & 0xFF)];
  }

  /**
   * @return true if the package imports the package with the identifier
   */
  boolean importsPackage(byte pkgID) {
    for (short i = 0; i < importCount; i++) {
      if (imports[i] == pkgID) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the package's context, which the applets created from it have
   */
  public byte getContext() {
    return context;
  }

  public void setContext(byte context) {
    this.context = context;
  }

  /**
   * @return the index of the security domain the package is associated with, or -1 if none
   */
  public byte getSDIndex() {
    return sdIndex;
  }

  public void setSDIndex(byte sdIndex) {
    this.sdIndex = sdIndex;
  }

  /**
   * @return the memory the load file took, in bytes
   */
  public int getELFSize() {
    return elfSize;
  }

  public void setELFSize(int size) {
    elfSize = size;
  }

  /**
   * @return the number of static field references, which the garbage collector marks as roots
   */
  public short getStaticCount() {
    return staticCount;
  }

  public void setStaticCount(short count) {
    staticCount = count;
  }

  /**
   * @return true if the package is logically deleted: it stays in the table only as the
   *         reference load file of another package, and goes with it
   */
  public boolean isLogicallyDeleted() {
    return logicallyDeleted;
  }

  public void setLogicallyDeleted(boolean deleted) {
    logicallyDeleted = deleted;
  }

  /**
   * @return the identifier of the load file this package refers to, deleted with it, or -1
   */
  public byte getReferenceELFIndex() {
    return referenceELFIndex;
  }

  public void setReferenceELFIndex(byte pkgID) {
    referenceELFIndex = pkgID;
  }
}
