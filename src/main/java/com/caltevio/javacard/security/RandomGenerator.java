package com.caltevio.javacard.security;

import com.sun.javacard.impl.NativeMethods;

import javacard.security.CryptoException;
import javacard.security.RandomData;

/**
 * RandomData over the chip's random source (SecurityNM.generateRandom), for both algorithms.
 */
public class RandomGenerator extends RandomData {

  public RandomGenerator() {
  }

  public void generateData(byte[] bArray, short sOff, short sLen) throws CryptoException {
    NativeMethods.checkArrayArgs(bArray, sOff, sLen);
    SecurityNM.generateRandom(bArray, sOff, sLen);
  }

  /**
   * The chip's random source takes no seed, so the seed is only checked and not used.
   */
  public void setSeed(byte[] bArray, short bOff, short bLen) {
    NativeMethods.checkArrayArgs(bArray, bOff, bLen);
  }
}
