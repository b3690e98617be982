package uicc.hci.framework;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.caltevio.javacard.globalmgr.GlobalPlatformRegistryEntry;
import com.caltevio.uicc.hci.CCardEmulationService;
import com.caltevio.uicc.hci.CConnectivityService;
import com.caltevio.uicc.hci.CReaderService;
import com.caltevio.uicc.hci.HCINativeMethods;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PrivAccess;

import javacard.framework.SystemException;

import uicc.hci.services.cardemulation.CardEmulationService;
import uicc.hci.services.connectivity.ConnectivityService;
import uicc.hci.services.readermode.ReaderService;

public final class HCIDevice {

	public static final short READER_SERVICE_ID = 0x02;
	public static final short CARD_EMULATION_SERVICE_ID = 0x03;
	public static final short CONNECTIVITY_SERVICE_ID = 0x04;
	public static final short AUTO_ACTIVATE_SERVICE_ID = 0x05;

	public static final byte LOW_POWER_MODE = (byte) 0x00;
	public static final byte FULL_POWER_MODE = (byte) 0x01;

	private static CardEmulationService cardEmulationService;

	private static ReaderService readerService;

	private static ConnectivityService connectivityService;

	private final static byte HCI_INVALID_SERVICE_NOT_SUPPORTED_BY_TERMINAL = (byte) 0x02;
	private final static byte HCI_INVALID_ACCESS_NOT_ALLOWED_FOR_APPLET = (byte) 0x04;
	private final static byte HCI_INVALID_HCI_CURRENTLY_DISABLED_IN_UICC = (byte) 0x08;
	private final static byte HCI_INVALID_SERVICE_NOT_SUPPORTED_IN_UICC = (byte) 0x10;

	private HCIDevice() {
	}

	/**
	 * Returns null, not an exception, when the caller may not access HCI services at all. Any ID
	 * other than reader, card emulation or connectivity raises SystemException.ILLEGAL_VALUE,
	 * including AUTO_ACTIVATE_SERVICE_ID.
	 */
	public static HCIService getHCIService(short serviceID) throws HCIException,SystemException {
	    HCIService ret = null;
	    // Check if the caller application is allowed to get the service instance
        if (HCINativeMethods.isServiceAccessPermitted()) {
            HCIService service = null;
        	byte appletId = PrivAccess.getCurrentAppID();
            
            // Each service object is created only once and registered as a JCRE entry point. After
            // that, the same object is handed to every caller.
            if (CONNECTIVITY_SERVICE_ID == serviceID) {
                // Create the connectivity service instance if needed
                if (connectivityService == null) {
                    connectivityService = new CConnectivityService();
                    // Register the instance as a JCRE entry point object
                    NativeMethods.setJCREentry(connectivityService, false);
                }
                service = connectivityService;
            } else if (CARD_EMULATION_SERVICE_ID == serviceID) {
                // Create the card emulation service instance if needed
                if (cardEmulationService == null) {
                    cardEmulationService = new CCardEmulationService();
                    // Register the instance as a JCRE entry point object
                    NativeMethods.setJCREentry(cardEmulationService, false);
                }
                service = cardEmulationService;
            } else if (READER_SERVICE_ID == serviceID) {
                // Create the reader service instance if needed
                if (readerService == null) {
                    readerService = new CReaderService();
                    // Register the instance as a JCRE entry point object
                    NativeMethods.setJCREentry(readerService, false);
                }
                service = readerService;
            }
            else
            	SystemException.throwIt(SystemException.ILLEGAL_VALUE);
            
            // The instance is created before the privilege checks below. It therefore persists
            // even when this caller is then refused with HCI_ACCESS_NOT_GRANTED. Connectivity has
            // no per-applet check here.
            GlobalPlatformRegistryEntry entry = GlobalMgr.getRegistryEntry(appletId);
            //a- the privilege given to the applet to use CardEmulation does not allow him to get the instance
            if (CARD_EMULATION_SERVICE_ID == serviceID) {
            	
            	short accessParam = entry.getCommIFAccessInstance();
            	// Only the low byte of the access parameter is tested. For example, 0x0140 passes
            	// and 0x0100 fails.
            	if ( (0x40 & (byte)accessParam) == 0x00 ) {
            		HCIException.throwIt(HCIException.HCI_ACCESS_NOT_GRANTED);
            	}
            }
            //b- the privilege given to the applet to use Reader does not allow him to get the instance
            else if (READER_SERVICE_ID == serviceID){
            	boolean isTypeAValid = entry.getReaderModeTypeASupportedFlag();
            	boolean isTypeBValid = entry.getReaderModeTypeBSupportedFlag();
            	
            	
            	// Either the type A or the type B reader privilege is enough.
            	if ( ! (isTypeAValid || isTypeBValid) ) {
            		//this applet does not have privilege to use RFI_A or RFI_B, so excp is thrown
            		HCIException.throwIt(HCIException.HCI_ACCESS_NOT_GRANTED);
            	}
            }
            ret = service;
        }
        return ret;
	}

	public static byte getPowerMode() {
		// Native values other than the two mode constants are reported as -1.
		byte powerMode = HCINativeMethods.getPowerMode();
		if (FULL_POWER_MODE == powerMode) {
			return FULL_POWER_MODE;
		} else if (LOW_POWER_MODE == powerMode) {
			return LOW_POWER_MODE;
		} else {
			return -1;
		}
	}

	/**
	 * Returns a bit mask in which 0 means available. Bits from the native check are kept, and the
	 * access and proxy bits are ORed in. For example, no applet privilege with the proxy off adds
	 * 0x04 | 0x08 = 0x0C.
	 */
	public static byte isHCIServiceAvailable(short serviceID) {
		byte valid = HCINativeMethods.isHCIServiceAvailable(serviceID);

    	//get this applet 
    	byte appletId = PrivAccess.getCurrentAppID();
        
        GlobalPlatformRegistryEntry entry = GlobalMgr.getRegistryEntry(appletId);
        //a- the privilege given to the applet to use CardEmulation does not allow him to get the instance
        if (CARD_EMULATION_SERVICE_ID == serviceID) {
        	
        	short accessParam = entry.getCommIFAccessInstance();
        	if ( (0x40 & (byte)accessParam) == 0x00 ) {
        		valid |= HCI_INVALID_ACCESS_NOT_ALLOWED_FOR_APPLET;
        	}
        }
        //b- the privilege given to the applet to use Reader does not allow him to get the instance
        else if (READER_SERVICE_ID == serviceID){       	
        	boolean isTypeAValid = entry.getReaderModeTypeASupportedFlag();
        	boolean isTypeBValid = entry.getReaderModeTypeBSupportedFlag();
        	
        	if ( ! (isTypeAValid || isTypeBValid) ) {
        		//this applet does not have privilege to use RFI_A or RFI_B, so the access flag is set
        		valid |= HCI_INVALID_ACCESS_NOT_ALLOWED_FOR_APPLET;
        	}
        }
        
        boolean isProxyValid = HCINativeMethods.isProxyInterfaceOn();
        
        if (!isProxyValid) {
        	valid |= HCI_INVALID_HCI_CURRENTLY_DISABLED_IN_UICC;
        }
		return valid;
	}
}
