package com.sun.javacard.impl;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;

/**
 * The package table: the packages (executable load files) on the card, by package identifier.
 * A LOAD makes the package being loaded (reset), which the installer's components fill, and
 * enters it in the table at its last block (commit) or drops it if the load is abandoned
 * (restore). A package's context is, unless set otherwise, its identifier.
 */
public class PackageMgr {

  /** Number of package identifiers. */
  public static final short MAX_PACKAGES = 127;

  /** checkDependencies: no such package. */
  private static final byte DEPENDENCY_NO_PACKAGE = 0;
  /** checkDependencies: another package depends on it. */
  private static final byte DEPENDENCY_FOUND = 1;
  /** checkDependencies: no other package depends on it; it can be deleted. */
  private static final byte DEPENDENCY_NONE = 2;
  /** checkDependencies: another package depends on it; to be skipped. */
  private static final byte DEPENDENCY_SKIP = 3;

  /** The package being loaded, or null. */
  public static PackageEntry g_newPackage;
  /** The identifier the package being loaded gets, or -1. */
  public static byte g_newPackageIdentifier = (byte) -1;

  private static PackageEntry[] f_pkgTable;

  private static PackageEntry[] table() {
    if (f_pkgTable == null) {
      f_pkgTable = new PackageEntry[MAX_PACKAGES];
    }
    return f_pkgTable;
  }

  /** @return the package with the identifier, the one being loaded included, or null */
  private static PackageEntry entry(byte pkgID) {
    if (g_newPackage != null && pkgID == g_newPackageIdentifier) {
      return g_newPackage;
    }
    if (pkgID < 0 || pkgID >= MAX_PACKAGES) {
      return null;
    }
    return table()[pkgID];
  }

  /**
   * Starts a new package: makes an empty one (g_newPackage) with the first free identifier
   * (g_newPackageIdentifier), which is also its context.
   */
  public static void reset() {
    restore();
    PackageEntry[] t = table();
    for (short i = 0; i < MAX_PACKAGES; i++) {
      if (t[i] == null) {
        g_newPackage = new PackageEntry();
        g_newPackage.setContext((byte) i);
        g_newPackageIdentifier = (byte) i;
        return;
      }
    }
    ISOException.throwIt(ISO7816.SW_FILE_FULL);
  }

  /**
   * Enters the new package in the table.
   *
   * @return its identifier
   */
  public static byte commit() {
    if (g_newPackage == null) {
      ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }
    byte pkgID = g_newPackageIdentifier;
    table()[pkgID] = g_newPackage;
    g_newPackage = null;
    g_newPackageIdentifier = (byte) -1;
    return pkgID;
  }

  /**
   * Drops the new package, if any.
   */
  public static void restore() {
    g_newPackage = null;
    g_newPackageIdentifier = (byte) -1;
  }

  /**
   * Takes a package out of the table.
   */
  static void remove(byte pkgID) {
    if (pkgID >= 0 && pkgID < MAX_PACKAGES) {
      table()[pkgID] = null;
    }
  }

  /**
   * @return the table of packages, indexed by identifier; free identifiers hold null
   */
  public static PackageEntry[] getPackageEntry() {
    return table();
  }

  /**
   * @return the package with the identifier, or null
   */
  public static PackageEntry getPackage(byte pkgID) {
    return entry(pkgID);
  }

  /**
   * @return the identifier of the package in the table with the AID, or -1
   */
  public static byte findPkgID(byte[] buffer, short offset, byte length) {
    PackageEntry[] t = table();
    for (short i = 0; i < MAX_PACKAGES; i++) {
      if (t[i] != null && t[i].getAID() != null && t[i].getAID().equals(buffer, offset, length)) {
        return (byte) i;
      }
    }
    return (byte) -1;
  }

  /**
   * Copies the AID of the package at offset.
   *
   * @return the AID length
   */
  public static byte getPackageAID(byte pkgID, byte[] buffer, short offset) {
    return entry(pkgID).getAID().getBytes(buffer, offset);
  }

  /**
   * Looks for the applet class with the AID among the packages of the table.
   *
   * @param mode 1 for the install method address of the applet class, 2 for the identifier of
   *        the package that defines it
   * @return that value, or -1 if no package defines the class
   */
  public static short getAppletInfo(byte[] buffer, short offset, byte length, byte mode) {
    PackageEntry[] t = table();
    for (short i = 0; i < MAX_PACKAGES; i++) {
      if (t[i] == null) {
        continue;
      }
      for (short j = 0; j < t[i].appletCount; j++) {
        AppletInfo info = t[i].applets[j];
        if (info.theClassAID.equals(buffer, offset, length)) {
          if (mode == (byte) 1) {
            return info.installMethodAddr;
          }
          if (mode == (byte) 2) {
            return i;
          }
          return -1;
        }
      }
    }
    return -1;
  }

  /**
   * @return the security domain the package is associated with
   */
  public static byte getSecurityDomain(byte pkgID) {
    return entry(pkgID).getSDIndex();
  }

  public static void setSecurityDomain(byte pkgID, byte sdIndex) {
    entry(pkgID).setSDIndex(sdIndex);
  }

  /**
   * @return the context of the package, or -1 if there is no such package
   */
  public static byte getPkgContext(byte pkgID) {
    PackageEntry e = entry(pkgID);
    return (e == null) ? (byte) -1 : e.getContext();
  }

  /**
   * @return the identifier of the package with the context, or -1
   */
  public static byte getPkgIdForContext(byte context) {
    if (g_newPackage != null && g_newPackage.getContext() == context) {
      return g_newPackageIdentifier;
    }
    PackageEntry[] t = table();
    for (short i = 0; i < MAX_PACKAGES; i++) {
      if (t[i] != null && t[i].getContext() == context) {
        return (byte) i;
      }
    }
    return (byte) -1;
  }

  /**
   * Checks whether another package of the table depends on the package: imports it or has it
   * as reference load file.
   *
   * @return 2 if none does and the package can be deleted, 1 if one does, 0 if there is no such
   *         package
   */
  public static byte checkDependencies(byte pkgID) {
    return checkDependencies(pkgID, MAX_PACKAGES, false);
  }

  /**
   * Checks whether another package among the first limit identifiers depends on the package:
   * imports it or has it as reference load file.
   *
   * @param skip true to have 3 rather than 1 returned when one does
   * @return 2 if none does, 3 or 1 if one does, 0 if there is no such package
   */
  public static byte checkDependencies(byte pkgID, short limit, boolean skip) {
    if (entry(pkgID) == null) {
      return DEPENDENCY_NO_PACKAGE;
    }
    PackageEntry[] t = table();
    if (limit > MAX_PACKAGES) {
      limit = MAX_PACKAGES;
    }
    for (short i = 0; i < limit; i++) {
      if (i != pkgID && t[i] != null
          && (t[i].importsPackage(pkgID) || t[i].getReferenceELFIndex() == pkgID)) {
        return skip ? DEPENDENCY_SKIP : DEPENDENCY_FOUND;
      }
    }
    return DEPENDENCY_NONE;
  }
}
