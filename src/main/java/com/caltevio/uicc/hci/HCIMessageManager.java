package com.caltevio.uicc.hci;

import com.sun.javacard.impl.NativeMethods;

/**
 * HCI message manager
 */
public class HCIMessageManager {
	
	/**
	 * Byte buffer to send/receive data from native interface
	 */
	private byte[] buffer = HCINativeMethods.initHciMessage();
	
	/**
	 * Private construct function
	 */
	private HCIMessageManager(){}
	
	/**
	 * Get buffer instance
	 * @return buffer
	 */
	public byte[] getBuffer(){
		return buffer;
	}
	
	private static HCIMessageManager manager;
	
	/**
	 * Get singleton pattern instance
	 * @return HCIMessageManager instance
	 */
	public static HCIMessageManager getInstance(){
		// Creation is lazy. The native buffer is fetched once, by the first instance's field
		// initializer, and every later caller shares it.
		if(manager == null){
			manager = new HCIMessageManager();
			// The instance is flagged as a JCRE entry point before it is first returned, so
			// callers in other contexts can use it.
			NativeMethods.setJCREentry(manager, true);
		}
		return manager;
	}
	
}
