/*
 * Passes registration and deregistration of a SUCICalculator straight to UICCNativeMethods, with
 * no checks of its own. The private constructor leaves only these static calls.
 */
package uicc.usim.suci;

import com.caltevio.uicc.UICCNativeMethods;

/**
 * Registers the card's {@link SUCICalculator} with the platform.
 */
public final class SUCIRegistry {

  private SUCIRegistry() {}

  public static void registerSUCICalculator(SUCICalculator calculator) {
    UICCNativeMethods.registerSUCICalculator(calculator);
  }

  public static void deregisterSUCICalculator(SUCICalculator calculator) {
    UICCNativeMethods.deregisterSUCICalculator(calculator);
  }
}
