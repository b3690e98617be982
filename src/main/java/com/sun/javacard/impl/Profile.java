package com.sun.javacard.impl;

/**
 * The runtime's card profile options.
 */
public class Profile {

  /**
   * False: the objects of deleted applets and packages are collected within the DELETE command;
   * true: the collection is only requested, for later.
   */
  public static final boolean POSTPONE_GC = false;

  /** True: the card generates receipts for delegated card content management (GP 2.2). */
  public static final boolean SUPPORT_RECEIPT = true;
}
