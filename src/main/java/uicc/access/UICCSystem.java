package uicc.access;

import com.caltevio.uicc.FileManager;
import com.caltevio.uicc.UICCNativeMethods;
import com.sun.javacard.impl.AppletMgr;

import javacard.framework.AID;
import javacard.framework.SystemException;

public class UICCSystem {

	private UICCSystem() {}

	/**
	 * @return the system file view
	 */
	public static FileView getTheUICCView(byte bAccessMode) throws SystemException {
		// While entry 17 of AppletMgr.appletMgrVars is nonzero, every factory in this class
		// returns null instead of a view.
		if(AppletMgr.appletMgrVars[17] != (byte) 0){
			return null;
		}else{
			// The UICC-wide view uses selector 2 with index 0. The ADF factories below use
			// selector 1 with the ADF index instead.
			return new FileManager(bAccessMode, (byte)2, (short)0, (byte)0x81);
		}
	}
	
	/**
	 * @return FileView of the ADF with the passed AID, or null if there is none
	 */
	public static FileView getTheFileView(AID aid,byte bAccessMode) throws NullPointerException, SystemException {
		if(AppletMgr.appletMgrVars[17] != (byte) 0){
			return null;
		}else{
			// getADFIndex gives -1 when no ADF matches, and that becomes a null result.
			short adf_index = UICCNativeMethods.getADFIndex(aid);
			if (adf_index == -1)
				return null;
			return new FileManager(bAccessMode, (byte)1,adf_index,(byte)0x81);
		}
	}

	/**
	 * @return FileView of the ADF whose AID is given in the byte buffer, or null if there is none
	 */
	public static FileView getTheFileView(byte[] buffer, short bOffset, byte bLength,byte bAccessMode) throws NullPointerException, ArrayIndexOutOfBoundsException, SystemException {

		if(AppletMgr.appletMgrVars[17] != (byte) 0){
			return null;
		}
		short adf_index = UICCNativeMethods.getADFIndex(buffer, bOffset, bLength);
		if (adf_index == -1)
			return null;
		return new FileManager(bAccessMode, (byte)1,adf_index,(byte)0x81);

	}
	
	
}
