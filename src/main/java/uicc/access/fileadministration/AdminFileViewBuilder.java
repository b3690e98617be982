package uicc.access.fileadministration;

import com.caltevio.uicc.AdminFileManager;
import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.AppletMgr;

import javacard.framework.AID;
import javacard.framework.SystemException;

public class AdminFileViewBuilder {
	private static AdminFileManager adminfileManager;


	private AdminFileViewBuilder() {}
	
	/**
	 * @return the system file view
	 */
	public static AdminFileView getTheUICCAdminFileView(byte adminMode) throws SystemException {
		// This is the same gate as in UICCSystem. A nonzero appletMgrVars[17] yields null, not an
		// exception, so callers must check for null.
		if(AppletMgr.appletMgrVars[17] != (byte) 0){
			return null;
		}else{
			// Selector 2 with index 0 gives the UICC-wide admin view. ADF views use selector 1
			// plus the ADF index.
			return new AdminFileManager(adminMode, (byte)2, (short)0);
		}
	}

	/**
	 * @return AdminFileView of the ADF with the passed AID, or null if there is none
	 */
	public static AdminFileView getTheAdminFileView(AID aid, byte adminMode) throws NullPointerException, SystemException {
		if (AppletMgr.appletMgrVars[17] != (byte) 0) {
			return null;
		}

		short adf_index = UICCNativeMethods.getADFIndex(aid);
		// An index of -1 means no ADF matched the AID, so null is returned rather than a view.
		if (adf_index == -1)
			return null;
		return new AdminFileManager(adminMode, (byte)1, adf_index);

	}

	/**
	 * @return AdminFileView of the ADF whose AID is given in the byte buffer, or null if there is none
	 */
	public static AdminFileView getTheAdminFileView(byte[] buffer, short bOffset, byte bLength, byte adminMode) throws NullPointerException, ArrayIndexOutOfBoundsException, SystemException {

		if (AppletMgr.appletMgrVars[17] != (byte) 0) {
			return null;
		}
		short adf_index = UICCNativeMethods.getADFIndex(buffer, bOffset, bLength);
		if (adf_index == -1)
			return null;
		return new AdminFileManager(adminMode, (byte)1, adf_index);

	}

}
