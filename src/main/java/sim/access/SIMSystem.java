/*
 * Lazily creates one SIMFileViewManager on the first call, passes it to
 * NativeMethods.setJCREentry, and returns that same instance as the SIMView.
 */
package sim.access;

import com.caltevio.uicc.SIMFileViewManager;
import com.sun.javacard.impl.NativeMethods;

public class SIMSystem {

	private static SIMFileViewManager simFileViewManager = null;

	private SIMSystem() {
	}

	public static SIMView getTheSIMView() {
		if (simFileViewManager == null) { 
			simFileViewManager = new SIMFileViewManager();

			NativeMethods.setJCREentry(simFileViewManager, false);
		}
		return simFileViewManager;
	}
}
