package com.sun.javacard.impl;

/**
 * Deletion of applets and packages and collection of unreachable objects, through the applet
 * registry, the package table and the VM's collector. Marking starts from the registered applets
 * and from the static field references of every package; collection frees what the last marking
 * left unmarked.
 */
public class GarbageCollector {

  /**
   * Frees the objects the last marking left unmarked.
   */
  public static void doGC() {
    NativeMethods.doGC();
  }

  /**
   * Marks the objects reachable from the registered applets and from the packages' static
   * fields.
   *
   * @param isCumulative true while a cumulative deletion goes on, which keeps the VM's object
   *        table locked between its steps
   * @return false if the marking failed, in particular if an object of a deleted applet or
   *         package is still referenced from elsewhere
   */
  public static boolean markObjects(boolean isCumulative) {
    if (!NativeMethods.initializeGC()) {
      return false;
    }
    NativeMethods.markAppletRoots();
    PackageEntry[] table = PackageMgr.getPackageEntry();
    for (short i = 0; i < PackageMgr.MAX_PACKAGES; i++) {
      if (table[i] != null
          && !NativeMethods.markStaticRoots((byte) i, table[i].getStaticCount(), isCumulative)) {
        return false;
      }
    }
    return NativeMethods.markNonRootObjects();
  }

  /**
   * Removes applets from the applet registry.
   *
   * @param appIDs the applet indexes, from offset 0
   * @param count how many
   */
  public static void deleteApplets(byte[] appIDs, byte count) {
    for (short i = 0; i < count; i++) {
      AppletMgr.removeApplet(appIDs[i]);
    }
  }

  /**
   * Removes a package from the package table and its code and data from the VM.
   */
  public static void deletePackage(byte pkgID) {
    PackageMgr.remove(pkgID);
    NativeMethods.removePackage1(pkgID);
    NativeMethods.removePackage2(pkgID);
    NativeMethods.removePackage3(pkgID, (byte) 1);
  }

  /**
   * Removes applets from the applet registry, then their package.
   */
  public static void deletePackageAndApplets(byte pkgID, byte[] appIDs, byte count) {
    deleteApplets(appIDs, count);
    deletePackage(pkgID);
  }
}
