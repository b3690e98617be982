// Stands in for the chip's registry of the SUCI calculator (UICCNativeMethods, uicc.usim.suci):
// the one applet registered as the card's SUCI calculator, which registering replaces and
// deregistering by the same applet removes.
package com.caltevio.uicc;

import uicc.usim.suci.SUCICalculator;

public final class UICCNativeMethodsHost {

    private static SUCICalculator suciCalculator;

    private UICCNativeMethodsHost() {
    }

    public static void registerSUCICalculator(SUCICalculator calculator) {
        suciCalculator = calculator;
    }

    public static void deregisterSUCICalculator(SUCICalculator calculator) {
        if (suciCalculator == calculator) {
            suciCalculator = null;
        }
    }
}
