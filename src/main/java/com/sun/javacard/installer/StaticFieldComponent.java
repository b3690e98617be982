package com.sun.javacard.installer;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

class StaticFieldComponent extends Component {
	void init() {
		NativeMethods.SFcomp_init();
	}
	void postProcess() {
		// slot 11 holds the static field reference count
		g_short_vars[11] = NativeMethods.SFcomp_getReferenceCount();
		// The count is stored before the component is marked complete.
		PackageMgr.g_newPackage.setStaticCount(g_short_vars[11]);
		// index 8 is the static field component
		setComplete((short) 8); 
	}
	/**
	 * A return of -1 passes through unchanged. Any other value packs the new rtrVars[0] in the
	 * high byte and the result in the low byte, so 0x0302 stores 3 and returns 2.
	 */
	short process() {
		byte pkgContext = PackageMgr.getPkgContext(PackageMgr.g_newPackageIdentifier);
		int ret = NativeMethods.SFcomp_process(
			rtrVars[0],
			rtrVars[1], 
			g_componentAddresses[8],
			pkgContext); 
		if (ret != -1) {
			rtrVars[0]= (short) (ret >> 8); //high byte
			ret = (short)(ret & 0x00FF); //low byte
		}
		return (short)ret;

	}

}
