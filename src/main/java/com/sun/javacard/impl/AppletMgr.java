package com.sun.javacard.impl;

import com.caltevio.uicc.CToolkitRegistry;
import com.caltevio.uicc.UICCNativeMethods;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.AppletEvent;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.SystemException;
import javacard.framework.Util;
import javacard.security.Key;

import org.globalplatform.contactless.CRSApplication;

public class AppletMgr { 
	public static final byte MAX_AID_LEN = 16;
	public static boolean hasCRSApplication = false;
	/**
	 * As a byte this equals -1, the value indexHasThePriv returns when nothing is found.
	 */
	public static final byte APP_NULL = (byte)0xff;
	public static final byte APP_FIRST = 0x0; // First valid applet.
    public static final  byte APPS_MAX = 60;
	public static final byte APPLET_INDEX=3;
	
	// for install registry
	public static boolean assignedVolatilePriority = false;
	public static final byte NO_APPLET_BEING_PROCESSED = (byte) -1;
    public static final byte EXCEPTION_OCCURRED_AFTER_REGISTER = (byte) -3;
	
	// channel states
	private static final byte CHANNEL_CLOSED = (byte)0x00;
	private static final byte CHANNEL_DISABLED = (byte)0x01;
	private static final byte CHANNEL_OPEN = (byte)0x02;
	/**
	 * CHANNEL_OPEN_MS is CHANNEL_OPEN with the CHANNEL_MS_MASK bit added: 0x02 | 0x01 = 0x03.
	 */
	private static final byte CHANNEL_OPEN_MS = (byte)0x03; // current DTR segment contains more applets

	private static final byte CHANNEL_MS_MASK = (byte)0x01;
	private static final byte CHANNEL_OPEN_MASK = (byte)0x02;
	
	public static final byte max_SCP_Count = 4;

	public static byte[] appletMgrVars;
	public static byte[] privilege;
	public static byte[] backUpPriority;
	public static byte[] backUpCLState;

	// Offsets of appletMgrVars
	public static final short OFFSET_APP_BEING_INSTALLED_AID = 0;
	/**
	 * The AID occupies bytes 0 to MAX_AID_LEN-1, so its length byte follows at 16.
	 */
	public static final short OFFSET_APP_BEING_INSTALLED_AID_LEN = 16;
	public static final short OFFSET_INSTALL_TRANSACTION_FLAG = 17;
	public static final short OFFSET_TOOLKIT_PARAMS_RECEIVED = 18;
	public static final short OFFSET_SD_INDEX = 19;
	public static final short OFFSET_APP_INPROCESS = 20;

	public static final short MAX_APPLETMGR_VARS = 21;

	public static final byte UICC_TOOLKIT_APPLET = 0;
	public static final byte SIM_TOOLKIT_APPLET = 1;
	public static final byte NO_TOOLKIT_APPLET = 2;


	public static final byte NO_INSTALL_ON_GOING = 0;
	// Install is going on
	public static final byte INSTALL_ON_GOING = 1;

	public static final byte NO_TOOLKIT_PARAMS_RECEIVED = 0;
	public static final byte TOOLKIT_PARAMS_RECEIVED = 1;
	public static final short privilege_len=3;

	// for scp80
	private static byte CASD_ID ;
	private static byte Senario;//only one senario can be select :0x01:SC(sym) 0x02:DAP(sym) 0x04:SC(sym) with PK

	private static byte supportPK;//if support pk,must use the CASD with PK 
	public static byte[] RGK;// 128-bit transient buffer
	public static byte[] tempSCKey;
	
	// contactless parameters
	public static short globalCounter;
	public static byte initial_cl_activation;
	public static short continuousProcessTimeOut;
	public static short initial_cl_activation_state;
	
	public static byte[] PROFILE_PDA;
	public static byte[] PROFILE_PDB;
	public static byte[] PROFILE_MMA;
	public static byte[] PROFILE_MMB;
	
	public static byte[] OPEN_PDA;
	public static byte[] OPEN_PDB;
	public static byte[] OPEN_MMA;
	public static byte[] OPEN_MMB;

	public static byte[] listOfPrivilege;
	
	public static void initProtocolParams(){
		// init global counter
		globalCounter = 0;
		initial_cl_activation = 1;
		continuousProcessTimeOut = 0;
		
		// protocol type A
		byte init_pda[] = new byte[36];
		
		init_pda[11] = 0x20;			// for Fdt = 2688
		init_pda[12] = 0x04;			// support = FWI
		
		init_pda[31] = 0x78;			// for SEL_PAR fixed value
		init_pda[32] = 0x01;
		init_pda[35] = 0x01;
		

		OPEN_PDA = init_pda;
		
		// protocol type B
		byte init_pdb[] = new byte[30];
		
	    init_pdb[9] = 0x71;			//Protocol_Type
	    init_pdb[29] = 0x01;		//Halt Command
										
		
		OPEN_PDB = init_pdb;
		
		OPEN_MMA = new byte[36];
		                            
		OPEN_MMB = new byte[30];
		// The freshly built type A and type B data are handed over as defaults and saved. The
		// backup arrays that follow hold one byte per applet slot.
		setDefaultProtocolParam((byte)1,getProtocolDataA(),(short)0,(short) getProtocolDataA().length);
		tcl_save_current_protocol_parameters((byte)1);
		setDefaultProtocolParam((byte)2,getProtocolDataB(),(short)0,(short) getProtocolDataB().length);
		tcl_save_current_protocol_parameters((byte)2);
		backUpPriority = new byte[APPS_MAX];
		NativeMethods.setJCREentry(backUpPriority, false);
		backUpCLState = new byte[APPS_MAX];
		NativeMethods.setJCREentry(backUpCLState, false);
	}

	// for install registry
	public static void setVolatilePriorityState(boolean val)
	{
		assignedVolatilePriority = val;
	}

	public static boolean getVolatilePriorityState()
	{
		return assignedVolatilePriority;
	}
	
	public static byte getInitCLactivation()
	{
		return initial_cl_activation;
	}
	
	public static void setInitial_CL_activation(byte init_cl_activation)
	{
		initial_cl_activation = init_cl_activation;
	}
	
	public static void setContinousProcessTimeOut(short processTimeOut)
	{
		continuousProcessTimeOut = processTimeOut;
	}

	/**
	 * retrieve CASD ID  
	 * @return  CASD ID. if != 0xff then it has been set else no CASD
	 */
	public static byte getCASD_ID(){
		return CASD_ID;
	}

	public static void clearCASDInfo(){
		CASD_ID = -1;
	}
	/**
	 * set CASD ID and allocate the transient key buffers
	 * @param  aidIndex index of the CASD
	 */
	public static void setCASD_ID(byte aidIndex){
		CASD_ID = aidIndex ;
		// Each call allocates new CLEAR_ON_RESET buffers, so their contents are lost on every card
		// reset.
		tempSCKey = JCSystem.makeTransientByteArray((short)165, JCSystem.CLEAR_ON_RESET);
		NativeMethods.setJCREentry(tempSCKey, false);
		RGK = JCSystem.makeTransientByteArray((short)16, JCSystem.CLEAR_ON_RESET);
		NativeMethods.setJCREentry(RGK, false);
	}

	public static byte getSenario(){
		return Senario;
	}

	public static void setSenario(byte tempSenario){
		Senario = tempSenario;
	}

	public static byte getSupportPK(){
		return supportPK;
	}

	public static void setSupportPK(byte tempsupportPK){
		supportPK = tempsupportPK;
	}

	/**
	 * initialize the contents of this object.
	 */
	public static void init() {
		byte [] privilege_list = { (byte)0x80,(byte)0xc0,(byte)0xa0,0x10,
				0x08,0x04,0x02,0x01,
				(byte)0x80,0x40,0x20,0x10,
				0x08,0x04,0x02,0x01,
				(byte)0x80,0x40,0x20,0x10};
		listOfPrivilege = privilege_list;
		// appletMgrVars holds the instance AID at 0..15, its length at 16, and then the flags.
		// MAX_APPLETMGR_VARS is the last offset, 20, plus one. Because the array is
		// CLEAR_ON_RESET, a card reset returns every field to zero.
		appletMgrVars =
				JCSystem.makeTransientByteArray((short)MAX_APPLETMGR_VARS, JCSystem.CLEAR_ON_RESET);
		NativeMethods.setJCREentry(appletMgrVars, false);
		privilege =  JCSystem.makeTransientByteArray((short)privilege_len, JCSystem.CLEAR_ON_RESET);
		NativeMethods.setJCREentry(privilege, false);
		CASD_ID = -1 ;//if casd not exists
		initProtocolParams();
	}

	/**
	 * Constructs the applet manager.
	 */
	AppletMgr() {}

	/**
	 * set the AID.
	 * @param appIndex the applet index
	 * @param theAID the AID object
	 */
	public static native void setAID(byte appIndex, javacard.framework.AID theAID);

	public static native AID getAID(byte[] appletBuffer, short theOffset,
			byte authorityLength);
	public static native AID getAID(byte appIndex);
	public static native byte getAIDLength(byte appIndex);
	public static native void setAppletInstance(byte appIndex, Applet theApplet);

	public static native javacard.framework.Applet getAppletInstance(byte appIndex);
	public static native byte getContext(byte index);
	public static native boolean isGlobalBuffer(byte theBuffer[]);
	
	public static native boolean checkSystemConfig(short applicationsCount, short applicationsExistCount); 
	
	/**
	 * Register Applet App
	 */
	public static native byte addAppletEntry(boolean isContactless, byte packageContext, byte[] contactlessPrivilege, byte sdIndex, 
			byte acceptExtraditLen, short acceptExtradit, byte acceptDelete);

	public static byte createApplet(boolean isCreatedBySecurityDomain, byte[] buffer, short m_paramOffset, short m_paramLength, 
			short appletSpecificParamOffset, short appletSpecificParamLen, short moduleAIDOffset, byte moduleAIDLen, 
			byte[] privilege, byte pkgContext, boolean disableCurrLimit, byte sdIndex, byte acceptExtraditLen, short acceptExtradit, byte acceptDelete,
			short toolkit_param_offset, short toolkit_param_len, byte install_tag) {
		byte appID = APP_NULL;
		byte channelContext = CHANNEL_OPEN;
		byte channelState = CHANNEL_OPEN;
		boolean considerMultiselect = false;
		short methodAddress;
		boolean isCreateOK=true;
		Exception e = null;
		
		// Set the GC requested flag
		PrivAccess.setGCRequestedFlag((byte)17);		
		// create new applet entry.
		JCSystem.beginTransaction();
		if (disableCurrLimit) {
			NativeMethods.setPkgDisableCurrLimitation(pkgContext);
		}
		appID = addAppletEntry(isCreatedBySecurityDomain, pkgContext, privilege, sdIndex, acceptExtraditLen, acceptExtradit, acceptDelete);
		// Stored before the null check so the finally block below can tell whether register() has
		// since cleared it. An APP_NULL throw happens before that try, so the finally block does
		// not run for it.
		appletMgrVars[OFFSET_APP_INPROCESS] = appID;
		if (appID == APP_NULL) {
			ISOException.throwIt ((short)0x6A84);
		}

		// Save the current channel, its context and multiselection state
		channelContext = NativeMethods.getCurrentlySelectedChannel();
		channelState = NativeMethods.getContextStatus(appID);
		byte oldContext = NativeMethods.getChannelContext(channelContext);
		// Recorded before the channel is switched so the finally block can restore the caller's
		// context together with its multiselection state.
		considerMultiselect = (NativeMethods.getChannelStatus(channelContext) == CHANNEL_OPEN_MS);
		NativeMethods.setCurrentSpace(oldContext);
		// Get the applet's install method address
		methodAddress = PackageMgr.getAppletInfo(buffer,
				moduleAIDOffset, moduleAIDLen, (byte)1);
		NativeMethods.setInstallFlag(true);
		// Toolkit registration runs inside the open transaction. On failure the transaction is
		// aborted and the install flag is cleared before rethrowing. An ISOException keeps its
		// reason; anything else becomes 0x6F00.
		if (toolkit_param_len != 0) {
			try {
				UICCNativeMethods.registerToolkitApplet(appID, buffer, toolkit_param_offset, toolkit_param_len, install_tag);
			} catch (ISOException el) {
				NativeMethods.abortTransactionNative();
				NativeMethods.setInstallFlag(false);
				ISOException.throwIt(el.getReason());
			} catch (Exception el) {
				NativeMethods.abortTransactionNative();
				NativeMethods.setInstallFlag(false);
				ISOException.throwIt(ISO7816.SW_UNKNOWN);
			}
		} 
		
		try {
			// clear transient objects, deselect from current channel and select MF
			NativeMethods.clearTransientObjs(channelContext, (byte)2);
			// The channel is cleared and set to a fixed context before the new applet's context is
			// set. The restore in the finally block uses the same two-step order.
			NativeMethods.setChannelContext(channelContext, (byte)127, false);
			//Make the GP selectable
			NativeMethods.setChannelContext(channelContext, appID, false);
			
			// Copy instance_aid, contactless param & Applet specific param (C9 len + C9)
			Util.arrayCopyNonAtomic(buffer, m_paramOffset, buffer, (short)0, m_paramLength); 
			Util.arrayCopyNonAtomic(buffer, appletSpecificParamOffset, buffer, m_paramLength, appletSpecificParamLen);
			
			// security domain privilege
			if((privilege[0] & (byte)0x80)==(byte)0x80){
				appletMgrVars[OFFSET_SD_INDEX] = appID;
			}else{
				appletMgrVars[OFFSET_SD_INDEX] = sdIndex;
			}
	        // The combined length is cast to byte on the next call, so it must stay at or below
	        // 127 to arrive positive.
	        appletMgrVars[OFFSET_INSTALL_TRANSACTION_FLAG] = INSTALL_ON_GOING;
			// Call apps install method
			NativeMethods.callInstall(methodAddress, appID, buffer, (short)0, (byte)(m_paramLength + appletSpecificParamLen), PackageMgr.getPkgIdForContext(pkgContext));
		} catch (Exception ce) {
			// NO_APPLET_BEING_PROCESSED here means register() and commit() already ran, so the
			// failure came after registration. The marker is changed so the finally block neither
			// aborts nor treats the install as successful.
			if ((appletMgrVars[OFFSET_APP_INPROCESS] == NO_APPLET_BEING_PROCESSED)) {
				appletMgrVars[OFFSET_APP_INPROCESS] = EXCEPTION_OCCURRED_AFTER_REGISTER;
			}
			e = ce;
		} finally {
			// Only commit() resets OFFSET_APP_INPROCESS to NO_APPLET_BEING_PROCESSED, and the
			// catch turns that into EXCEPTION_OCCURRED_AFTER_REGISTER. Any other value here means
			// the applet never reached register(), so the whole install transaction is rolled back
			// and the slot is discarded.
			if ((appletMgrVars[OFFSET_APP_INPROCESS] != NO_APPLET_BEING_PROCESSED) && (appletMgrVars[OFFSET_APP_INPROCESS] != EXCEPTION_OCCURRED_AFTER_REGISTER)) {
				NativeMethods.abortTransactionNative();
				NativeMethods.setInstallFlag(false);
				NativeMethods.clearInvalidTransientReferences();
				isCreateOK = false;
				PrivAccess.setGCRequestedFlag((byte)17);
			}
			appletMgrVars[OFFSET_INSTALL_TRANSACTION_FLAG] = NO_INSTALL_ON_GOING;
			// commit() leaves the transaction open when toolkit parameters were received, so it is
			// committed here instead, and only if the install was not rolled back.
			if (isCreateOK && (appletMgrVars[OFFSET_TOOLKIT_PARAMS_RECEIVED] == TOOLKIT_PARAMS_RECEIVED)) {
				NativeMethods.setInstallFlag(false);
				JCSystem.commitTransaction();
			}

			// Deselect the created applet from its selected channel
			// Restore original selected channel and channel status.
			NativeMethods.clearTransientObjs (channelContext, (byte)2);
			NativeMethods.setChannelContext(channelContext, (byte)127, false);
			NativeMethods.setChannelContext(channelContext, oldContext, considerMultiselect);
			// Both failure kinds end here, after the channel is restored. An ISOException is
			// rethrown with its own reason; any other exception is swallowed and APP_NULL is
			// returned.
			if ((appletMgrVars[OFFSET_APP_INPROCESS] == EXCEPTION_OCCURRED_AFTER_REGISTER) || (!isCreateOK)) {
				// Exception occured after register or in register
				if ((e != null) && (e instanceof ISOException)) {
					throw (ISOException) e;
				}
				appID = APP_NULL;
			}
		}
		// return either null or the applet id
		PrivAccess.setGCRequestedFlag((byte)0);
		return (appID);
	}
	/**
	 * get an applet's index.
	 * @param buffer the buffer holding the applet's AID.
	 * @param theOffset the offset of the AID in the buffer.
	 * @param authorityLength the length of the AID.
	 * @return the index of the applet, or -1 if it is not present.
	 */
	public static native byte  findApplet(byte[] buffer, short theOffset, byte authorityLength);

	/**
	 * Check if some applet having the same privilege. 
	 * 
	 * @param privNum, the privilege byte
	 * @param priv, the privilege bits to look for
	 * @param criterionIndex the instance AID indicating the interested security domain.
	 * @param ifCheckHierarchy, whether the applet must belong to the hierarchy of criterionIndex
	 * @return index of the first matching applet, or -1 if it is not present.
	 */
	public static byte indexHasThePriv(byte privNum, byte priv, byte criterionIndex, boolean ifCheckHierarchy){
		// Returns the first installed index whose privilege byte privNum has every bit of priv
		// set; privNum must be below privilege_len. The scan overwrites the shared privilege
		// buffer. With ifCheckHierarchy the match must also be related to criterionIndex, either
		// on its chain or under the same root.
		byte i=0;
		boolean isTargetApplet=false;
		for (i = AppletMgr.APP_FIRST; i <= AppletMgr.getLastIndexOfInstalledApplets(); i++) {
			isTargetApplet=false;
			if (!isNullEntry(i)){
				getPrivilege(i,AppletMgr.privilege);
				if ((privilege[privNum] & priv) == priv){
					isTargetApplet=true;
					if (ifCheckHierarchy){
						isTargetApplet=false;
						if (isInHierarchy(i, criterionIndex)!=0){
							isTargetApplet=true;
						}
					}
					if (isTargetApplet){
						return i;//find
					}
				}
			}
		}
		return APP_NULL;//not find
	}

	/**
	 * Process delete key data
	 * 
	 * @param g_buffer, whole buffer, data from g_buffer[5]
	 * @param g_max, max offset, exclude
	 * @param theKeyManager, key management
	 * @param callerIndex, index of card SD 
	 */
	public static void processDeleteKey(byte[] g_buffer, short g_max, KeyManager theKeyManager, byte callerIndex) {
		// Data objects: tag D0 carries the key identifier, tag D2 the key
		// version number, each as tag, length and a one-byte value.

		short g_pos = 5;
		byte kic_deleteVal = 0;
		byte kvn_deleteVal = 0;
		boolean isCaseDetermined = false;
		byte tag = 0x00;
		KeySet keyset = null;
		Key key = null;
		
		// Object(s) deletion
		while (g_pos < g_max) {
			// Each object is exactly three bytes: the tag, length 0x01 and one value byte. Any
			// other length, a truncated object or an unknown tag gives 0x6A80. A repeated tag
			// overwrites the earlier value.
			tag = g_buffer[g_pos];
			if ((short) (g_pos + 2) >= g_max || g_buffer[(short) (g_pos + 1)] != (byte) 0x01) {
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
			switch (tag) {
			case (byte) 0xD0:
				kic_deleteVal = g_buffer[(short) (g_pos + 2)];
				g_pos = (short) (g_pos + 3);
				break;
			case (byte) 0xD2:
				kvn_deleteVal = g_buffer[(short) (g_pos + 2)];
				g_pos = (short) (g_pos + 3);
				break;
			default:
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
		}
		
		// Combination checking and arguments checking
		if ((kvn_deleteVal != 0x00) && (kic_deleteVal != 0x00)) {
			// single key deletion
			isCaseDetermined = true;
		}

		// A value of 0 counts as absent, so key identifier 0 or version 0 cannot be requested. A
		// key identifier given alone, or no data at all, ends in 0x6A80.
		if (isCaseDetermined) {
			// kvn_deleteVal is a signed byte, so versions 0x80 to 0xFF compare as negative and
			// take Case II.
			if (kvn_deleteVal > 0x6f) {
				// Case I
				if (kic_deleteVal == 0x01) {
					// only key identifier 1 is accepted
				} else {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				((SecurityDomain) (AppletMgr.getAppletInstance(callerIndex))).deleteCCMKey(kvn_deleteVal);
			} else {
				// Case II
				keyset = theKeyManager.findKeySet(kvn_deleteVal);
				if (keyset == null) {
					ISOException.throwIt((short) 0x6A88);
				} else {
					key = keyset.getKey(kic_deleteVal);
					if (key == null || !key.isInitialized()) {
						ISOException.throwIt((short) 0x6A88);
					}
					key.clearKey();
				}
			}
		} else {
			if (kvn_deleteVal != 0x00) {
				// Case III
				keyset = theKeyManager.findKeySet(kvn_deleteVal);
				if (keyset == null) {
					ISOException.throwIt((short) 0x6A88);
				}
				// Case III removes the whole key set named by the version number.
				theKeyManager.deleteKeySet(kvn_deleteVal);
			} else {
				// neither a key nor a key set given
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
		}
		
		// Delete command data response
		g_buffer[5] = 0;
		// The response data is a single zero byte at offset 5.
		return;
	}

	/**
	 * get an applet's index.
	 * @param theAID the applet's AID.
	 * @return the index of the applet, or -1 if it is not present.
	 * Notification: dont share any common buffer as input parameters.
	 */
	public static native byte  findApplet(AID theAID);

	/**
	 * Register the applet instance to the applet manager.
	 * @param theApplet the applet instance
	 * @param theAID the applet's AID
	 * @exception SystemException with the following reason code:<br>
	 * <code>SystemException.ILLEGAL_AID</code> if an applet instance is already
	 * registered for the entry or the AID value is incorrect.
	 */		
	static void register(Applet theApplet, AID theAID) {
		// The slot was allocated by createApplet, and a second register() call for the same slot
		// is rejected.
		byte appID = PrivAccess.getPreviousAppID();
		if (getAppletInstance(appID) != null)  {
			SystemException.throwIt(SystemException.ILLEGAL_AID);
		}
		// Check if the AID should be set.
		if (theAID != null) {
			// An AID passed by the applet must equal the instance AID held in appletMgrVars bytes
			// 0..len-1. With null, an AID is built from those same bytes.
			if(!theAID.equals(appletMgrVars, (short)0, appletMgrVars[AppletMgr.OFFSET_APP_BEING_INSTALLED_AID_LEN])) {
				SystemException.throwIt(SystemException.ILLEGAL_AID);
			}
		} else {
			//Create the AID with the AID contained within the APDU
			theAID = new AID(appletMgrVars, (short)0, appletMgrVars[OFFSET_APP_BEING_INSTALLED_AID_LEN]);
			NativeMethods.setJCREentry(theAID, false);
		}
		// Install the applet and global services handler
		setAppletInstance(appID,theApplet);
		// Set the AID
		setAID(appID, theAID);
		// call toolkit registry commit
		if ( theApplet instanceof sim.toolkit.ToolkitInterface )
		{
			// Toolkit applets installed without toolkit parameters are still registered with the
			// toolkit, without parameters, before the registry commit.
			if(appletMgrVars[AppletMgr.OFFSET_TOOLKIT_PARAMS_RECEIVED] != AppletMgr.TOOLKIT_PARAMS_RECEIVED)
			{
				UICCNativeMethods.registerWithoutParam(appID);
			}
			CToolkitRegistry.commit( (javacard.framework.Applet)theApplet, AppletMgr.SIM_TOOLKIT_APPLET, appID );
		}
		else 
		if ( theApplet instanceof uicc.toolkit.ToolkitInterface )
		{
			if(appletMgrVars[AppletMgr.OFFSET_TOOLKIT_PARAMS_RECEIVED] != AppletMgr.TOOLKIT_PARAMS_RECEIVED)
			{
				UICCNativeMethods.registerWithoutParam(appID);
			}
			CToolkitRegistry.commit( (javacard.framework.Applet)theApplet, AppletMgr.UICC_TOOLKIT_APPLET, appID );
		}
		
		commit(appID);
	}
	
	public static void commit(byte appID)
	{
		// createApplet reads this cleared marker to know that registration completed.
		appletMgrVars[AppletMgr.OFFSET_APP_INPROCESS] = AppletMgr.NO_APPLET_BEING_PROCESSED;
		// Reset the install in progress flag
		appletMgrVars[AppletMgr.OFFSET_INSTALL_TRANSACTION_FLAG] = AppletMgr.NO_INSTALL_ON_GOING;

		// Commit the transaction
		if(appletMgrVars[AppletMgr.OFFSET_TOOLKIT_PARAMS_RECEIVED]== AppletMgr.NO_TOOLKIT_PARAMS_RECEIVED)
		{
			// Clear the GC requested flag
			PrivAccess.setGCRequestedFlag((byte)0);
			NativeMethods.setInstallFlag(false);
			JCSystem.commitTransaction();
		}
	}
	/**
	 * Get the number of applets registered for a given package context.
	 * @param appIds a array to retrieve the app ids for the given package context.
	 * @param offset to store the app ids starting at this offset.
	 * @param pkgId the package id.
	 * @return total number of registered applets.
	 */	
	public static byte  getAppletsForPackage(byte[] appIds, byte offset, byte pkgId) {
		// Get the package context
		byte pkgContext = PackageMgr.getPkgContext(pkgId);
		byte numRegisteredApplets = 0;
		byte i = 0;

		// With appIds null only the count is returned; otherwise appIds needs room from offset
		// onward for every match.
		for (i = 0; i < APPS_MAX; i++) {
			// Get the next registry entry
			if (!isNullEntry(i)) {
				if (getContext(i) == pkgContext) {
					if (appIds != null) {
						appIds[offset++] = i;
					}
					numRegisteredApplets++;
				}
			}
		}
		return numRegisteredApplets;
	}

	/**
	 * Get the number of applets (applications) currently installed on the card.
	 * @return total number of installed applets (applications).
	 */	
	public static byte getNumberOfInstalledApplets() {
		byte numInstalledApplets = 0;
		byte i = 0;
		
		for (i = 0; i < APPS_MAX; i++) {
			// Get the next registry entry
			if (!isNullEntry(i)) {
				numInstalledApplets++;
			}
		}
		return numInstalledApplets;
	}
	/**
	 * Get the Last Index of Installed applet (applications) currently on the card.
	 * @return index of the last installed applet (application).
	 */		
	private static byte lastAppIndex;
	/**
	 * Returns the highest index that holds an entry. The result is kept in a static field, so when
	 * every slot is empty the value from an earlier call, initially 0, is returned.
	 */
	public static byte getLastIndexOfInstalledApplets()
	{
		byte i;
		for(i=0; i<APPS_MAX; i++)
		{
			if(!AppletMgr.isNullEntry(i))
				lastAppIndex = i;
		}
		return lastAppIndex;
	}
	
	/**
	 * Inserts len bytes from scrBuff at offDes and shifts the tail of desBuff right; bytes pushed
	 * past the end are lost. With length 10, offDes 4 and len 3, bytes 4..6 move to 7..9, the old
	 * bytes 7..9 are dropped, and the source fills 4..6.
	 */
	public static void interLeavingByte(byte[] scrBuff, short off, short len, byte[] desBuff, short offDes)
	{
		short movedatalen = (short) (desBuff.length - (short)((offDes + len)));
		// When the insert reaches past the end, len shrinks to what fits. Length 10, offDes 8 and
		// len 4 give movedatalen -2 and len 2.
		if(movedatalen > 0)
			Util.arrayCopyNonAtomic(desBuff, offDes, desBuff, (short)(offDes + len), movedatalen);
		else
			len = (short)(len+movedatalen);
		// With scrBuff null, only the gap is opened.
		if(scrBuff != null && len > 0)
			Util.arrayCopyNonAtomic(scrBuff, off, desBuff, offDes, len);
	}
	
	/**
	 * Get the hierarchical relation between two security domains.
	 * @param associatedSDIndex
	 *            index of the associated security domain (where applet is registered)
	 * @param currentSDIndex
	 *            index of currently selected security domain
	 * @return 1 if currentSDIndex is associatedSDIndex or one of its ancestors,
	 *         2 if both belong to the same root, otherwise 0
	 */
	public static byte isInHierarchy(byte associatedSDIndex, byte currentSDIndex) {
		byte rootIndex1 = associatedSDIndex;
		byte rootIndex2 = currentSDIndex;
		byte result = 0;
		byte count = getLastIndexOfInstalledApplets();
		byte i = 0;

		// A domain whose own security domain is itself is a root. Each walk takes at most the last
		// installed index plus one steps, so a chain that loops back cannot spin forever.
		if (getSecurityDomain(currentSDIndex) == currentSDIndex) {
			for (i = 0; i <= count; i++) {
				if (currentSDIndex == rootIndex1) {
					result = 1;
					return result;
				}
				rootIndex1 = getSecurityDomain(rootIndex1);
			}
		} else {
			for (i = 0; i <= count; i++) {
				if (currentSDIndex == rootIndex1) {
					result = 1;
					return result;
				}
				// A root maps to itself, so after count+1 steps rootIndex1 rests on the root of
				// the associated chain, as long as that chain is no deeper than that.
				rootIndex1 = getSecurityDomain(rootIndex1);
			}
			i = 0;
			while ((i <= count) && (getSecurityDomain(rootIndex2) != rootIndex2)) {
				rootIndex2 = getSecurityDomain(rootIndex2);
				i++;
			}
			// 2 means both chains end at the same root, without currentSDIndex lying on the
			// associated chain.
			if (rootIndex1 == rootIndex2) {
				result = 2;
			}
		}
		return result;
	}

	// check ancestor
	public static boolean isAncestor(byte rootIndex, byte currentSDIndex, byte count) {
		byte associatedSDIndex=0;
		byte tempIndex = 0;
		for (byte i = 0; i <= count; i++) {
			if (i==0){
				associatedSDIndex = getSecurityDomain(currentSDIndex);
			}
			else{
				associatedSDIndex = getSecurityDomain(tempIndex);
			}
			if (rootIndex == associatedSDIndex) {
				return true;
			}
			else {
				tempIndex = associatedSDIndex;
			}
		}  
		return false;
	}

	/**
	 * clear the CRS application flag for CRSApplication instances
	 * call uninstall() of AppletEvent
	 * @param contexts[] the applets contexts
	 * @param appCount, length of contexts[]
	 * @throws ISOException if one of the applets is currently selected
	 */
	public static void callUninstallMethods(byte[] contexts, byte appCount) throws ISOException {
		byte clachannel = APDU.getCLAChannel();//channel that send the delete cmd
		byte clacontext = NativeMethods.getChannelContext(clachannel);
		boolean multiSelect = (NativeMethods.getChannelStatus(clachannel) == CHANNEL_OPEN_MS);
	
		// All applets are checked before any uninstall() runs, so one selected applet stops the
		// deletion before any applet is notified. Security domains and other applets are tested
		// against different status bits.
		for (byte i = 0; i < appCount; i++) {
			getPrivilege(contexts[i],privilege);
			// security domain privilege
			if ((privilege[0] & (byte)0x80) == (byte)0x80) {
				if ((NativeMethods.getContextStatus(contexts[i]) & 4) == 4){
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);	
				}
			}else if ((NativeMethods.getContextStatus(contexts[i]) & 1) == 1){
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			}
		}
		
		boolean briefSelect = false;
		for (byte i = 0; i < appCount; i++) {
			Applet theApplet = getAppletInstance(contexts[i]);
			if (theApplet instanceof CRSApplication){
				AppletMgr.hasCRSApplication = false;
			}
			if (theApplet instanceof AppletEvent) {
				// The channel is cleared only once, before the first uninstall() call, and is
				// restored at the end only if it was changed.
				if(!briefSelect){
					NativeMethods.clearTransientObjs(clachannel, (byte)2);
					briefSelect = true;
					NativeMethods.setChannelContext(clachannel, (byte)127, false);
				}
				NativeMethods.setChannelContext(clachannel, contexts[i], false);
				// An exception from uninstall() is ignored so the remaining applets still get
				// their call. Any transaction the applet left open is aborted.
				try {
					((AppletEvent) theApplet).uninstall();
				} catch (Throwable e) {
					// ignore
				} finally {
					// Reset the transient objects and channels
					NativeMethods.clearTransientObjs(clachannel, (byte)2);
					NativeMethods.setChannelContext(clachannel, (byte)127, false);
					// Abort any transaction left open by the applet
					if (JCSystem.getTransactionDepth() != 0) {
						JCSystem.abortTransaction();
					}
				}
			}
		}
		
		if(briefSelect){
			NativeMethods.setChannelContext(clachannel, clacontext, multiSelect);
		}
	}

	/**
	 * Removes the applet entry from the registry.
	 * @param appIndex the applet index
	 */	
	public static native void removeApplet(byte appIndex);
	public static native void restoreApplet(byte appIndex);	

	/**
	 * available to check if a given entry is available or not.
	 * @param index the index of the applet
	 * @return true if the entry at the given slot is available.
	 *   otherwise, false.
	 */
	public static native boolean isNullEntry(byte index);
	public static native byte getNewAppletIdToRegister();
	public static native byte getAppState(byte index);
	public static native byte getContactlessState(byte index);
	public static native void setContactlessState(byte index, byte m_state);
	public static native byte getCardState();
	public static native void setAppState(byte index, byte m_state);
	public static native void setCardState(byte state);
	public static native void getPrivilege(byte index, byte[] theBuffer);
	public static native void setDefaultSelected(byte appID);
	public static native void setFinalApplication(byte appID);

	/**
	 * available to check if there is another DEFAULT_SELECTED privilege exception.
	 * Returns true if: 1. the DEFAULT_SELECTED in AppletMgr is false. OR 2.
	 * DEFAULT_SELECTED in AppletMgr is true and there are no other App with
	 * DEFAULT_SELECTED privilege. Return false if: More than 1 app has Default
	 * selected privilege. flag
	 * 
	 * @return true if the above mentioned cases succeed, else returns false
	 */
	public static native boolean checkDefaultSelectedPriv();

	public static native void setValidRemainedCGMSize(byte index);
	public static native void setRemainedCGMSize(byte index, int size);
	public static native int getRemainedCGMSize(byte appID);
	public static native void setValidReservedMemorySize(byte index);
	public static native void setOriReservedMemorySize(byte appID, short tableSize);
	public static native int getBorrowedSize(byte index);
	public static native void setIndexOfMemoryOwner(byte appID, byte ownerID);
	public static native byte getSecurityDomain(byte index);
	public static native void setSecurityDomain(byte index, byte securityIndex);
	public static native byte getAcceptExtraditLen(byte index);
	public static native byte getAcceptExtraditLMB(byte index);
	public static native byte getAcceptExtraditRMB(byte index);
	public static native byte getAcceptDelete(byte index);


	//******************************Controller APIs************************************
	public static native void setPriority(byte index, byte priority);
	public static native void setPriorityArray(byte[] priorityArray);
	public static native void copyPriority(byte[] backUp);
	public static native void copyCLState(byte[] backUp);
	public static native void resetCLState(byte[] src);
	public static native void tcl_save_current_protocol_parameters(byte protocol_type);
	public static native void setDefaultProtocolParam_NoIndicateParam(byte protocol_type);
	/**
	 * set the default protocol parameters
	 * @param protocol_type
	 * @param src
	 * @param offset
	 * @param length
	 */
	public static native void setDefaultProtocolParam(byte protocol_type, byte[] src,  short offset, short length);
	public static native byte computeCurrentProtocolParameter(byte protocol_type, byte[] modify_mask, short mask_offset,
			short mask_length, byte[] new_parameter_byte, short np_offset, short np_length);
	public static native void getCurrentProtocolParameter(byte protocol_type, byte[] dest_param, short dpOffset,
			byte[] dest_mask, short dmOffset);
	/**
	 * check protocol parameters for conflicts
	 * @param param1
	 * @param param2
	 * @param admin_Protocol_Type
	 * @return true if conflict occurs
	 */
	public static native boolean isConflictDetected(byte param1, byte[] param2, byte[] admin_Protocol_Type);
	/**
	 * check if Proprietary data object conflict with protocol data or man mask
	 * 
	 * @param appID
	 * @param protocolData_ToCheck
	 * @param manMask_ToCheck
	 * @param protocolData_Protected
	 * @param manMask_Protected
	 */
	public static native boolean isConflictDetectedWithApp(byte appID, byte[] protocolData_ToCheck, byte[] manMask_ToCheck, byte[] protocolData_Protected, byte[] manMask_Protected);
	public static native void setCommunicationInterface(short clInterfaceId, boolean isDFRequestValid);
	public static native boolean getCommunicationInterface(short clInterfaceId);
	public static native void setRecognitionParam(byte protocolType, byte[] buffer);
	
	public static native void setAssignedProtocolParam(byte index, byte protocol_param);
	public static native void setCommInterfaceAccess(byte appID, short mask);
	
	public static void setProtocolDataA(short dest_offset, byte[] buff_src, short buff_offset, short reg_length)
	{
		Util.arrayCopyNonAtomic(buff_src, buff_offset, OPEN_PDA, dest_offset, reg_length);
	}
	
	public static void setProtocolDataB(short dest_offset, byte[] buff_src, short buff_offset, short reg_length)
	{
		Util.arrayCopyNonAtomic(buff_src, buff_offset, OPEN_PDB, dest_offset, reg_length);
	}
	
	public static void setManMaskA(short dest_offset, byte[] buff_src, short buff_offset, short reg_length)
	{
		Util.arrayCopyNonAtomic(buff_src, buff_offset, OPEN_MMA, dest_offset, reg_length);
	}
	
	public static void setManMaskB(short dest_offset, byte[] buff_src, short buff_offset, short reg_length)
	{
		Util.arrayCopyNonAtomic(buff_src, buff_offset, OPEN_MMB, dest_offset, reg_length);
	}
	
	public static byte[] getProtocolDataA()
	{
		return OPEN_PDA;
	}
	
	public static byte[] getProtocolDataB()
	{
		return OPEN_PDB;
	}
	
	public static byte[] getManMaskA()
	{
		return OPEN_MMA;
	}
	
	public static byte[] getManMaskB()
	{
		return OPEN_MMB;
	}
	
	/**
	 * Each set bit of reg_A_Type copies one field into OPEN_PDA, or into OPEN_MMA when isPDType is
	 * false. The source offset and length come from the low byte of shorts in buff_Offset. For
	 * reg_A_Type 0x05, the fields at destination offsets 0 and 12 are written. Bit 0x80 has no
	 * case and is ignored.
	 */
	public static void clProtocolTypeARegister(byte[] buff_src, byte[] buff_Offset, byte reg_A_Type, boolean isPDType)
	{
		byte mask = 0x01;
		byte reg = 0x00;
		for (byte I = 0; I <= 7; I++) {
			reg = (byte) ((reg_A_Type) & ((mask << I)));
			if (reg != 0) {
				switch (reg) {
				case 0x01:
					if (isPDType)
						setProtocolDataA((short)0, buff_src, (short) (Util.getShort(buff_Offset, (short) 38) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 36) & 0x00FF));
					else
						setManMaskA((short)0, buff_src, (short) (Util.getShort(buff_Offset, (short) 66) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 64) & 0x00FF));
					break;
				case 0x02:
					if (isPDType)
						setProtocolDataA((short)11, buff_src, (short) (Util.getShort(buff_Offset, (short) 42) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 40) & 0x00FF));
					else
						setManMaskA((short)11,  buff_src, (short) (Util.getShort(buff_Offset, (short) 70) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 68) & 0x00FF));
					break;
				case 0x04:
					if (isPDType)
						setProtocolDataA((short)12, buff_src, (short) (Util.getShort(buff_Offset, (short) 46) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 44) & 0x00FF));
					else
						setManMaskA((short)12, buff_src, (short) (Util.getShort(buff_Offset, (short) 74) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 72) & 0x00FF));
					break;
				case 0x08:
					if (isPDType)
						setProtocolDataA((short)14, buff_src, (short) (Util.getShort(buff_Offset, (short) 50) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 48) & 0x00FF));
					else
						setManMaskA((short)14, buff_src, (short) (Util.getShort(buff_Offset, (short) 78) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 76) & 0x00FF));
					break;
				case 0x10:
					if (isPDType)
						setProtocolDataA((short)31, buff_src, (short) (Util.getShort(buff_Offset, (short) 54) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 52) & 0x00FF));
					else
						setManMaskA((short)31, buff_src, (short) (Util.getShort(buff_Offset, (short) 82) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 80) & 0x00FF));
					break;
				case 0x20:
					if (isPDType)
						setProtocolDataA((short)32, buff_src, (short) (Util.getShort(buff_Offset, (short) 58) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 56) & 0x00FF));
					else
						setManMaskA((short)32, buff_src, (short) (Util.getShort(buff_Offset, (short) 86) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 84) & 0x00FF));
					break;
				case 0x40:
					if (isPDType)
						setProtocolDataA((short)33, buff_src, (short) (Util.getShort(buff_Offset, (short) 62) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 60) & 0x00FF));
					else
						setManMaskA((short)33, buff_src, (short) (Util.getShort(buff_Offset, (short) 90) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 88) & 0x00FF));
					break;

				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Uses the same scheme for type B, with bits 0x01 to 0x10 and destination offsets 0, 5, 6, 10
	 * and 27 in OPEN_PDB or OPEN_MMB.
	 */
	public static void clProtocolTypeBRegister(byte[] buff_src, byte[] buff_Offset, byte reg_B_Type, boolean isPDType)
	{
		byte mask = 0x01;
		byte reg = 0x00;
		for (byte I = 0; I < 5; I++) {
			reg = (byte) ((reg_B_Type) & ((mask << I)));
			if (reg != 0) {
				switch (reg) {
				case 0x01:
					if (isPDType)
						setProtocolDataB((short)0, buff_src, (short) (Util.getShort(buff_Offset, (short) 98) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 96) & 0x00FF));
					else
						setManMaskB((short)0, buff_src, (short) (Util.getShort(buff_Offset, (short) 118) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 116) & 0x00FF));
					break;
				case 0x02:
					if (isPDType)
						setProtocolDataB((short)5, buff_src, (short) (Util.getShort(buff_Offset, (short) 102) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 100) & 0x00FF));
					else
						setManMaskB((short)5,  buff_src, (short) (Util.getShort(buff_Offset, (short) 122) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 120) & 0x00FF));
					break;
				case 0x04:
					if (isPDType)
						setProtocolDataB((short)6, buff_src, (short) (Util.getShort(buff_Offset, (short) 106) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 104) & 0x00FF));
					else
						setManMaskB((short)6, buff_src, (short) (Util.getShort(buff_Offset, (short) 126) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 124) & 0x00FF));
					break;
				case 0x08:
					if (isPDType)
						setProtocolDataB((short)10, buff_src, (short) (Util.getShort(buff_Offset, (short) 110) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 108) & 0x00FF));
					else
						setManMaskB((short)10, buff_src, (short) (Util.getShort(buff_Offset, (short) 130) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 128) & 0x00FF));
					break;
				case 0x10:
					if (isPDType)
						setProtocolDataB((short)27, buff_src, (short) (Util.getShort(buff_Offset, (short) 114) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 112) & 0x00FF));
					else
						setManMaskB((short)27, buff_src, (short) (Util.getShort(buff_Offset, (short) 134) & 0x00FF), (short) (Util.getShort(buff_Offset, (short) 132) & 0x00FF));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * set the calling status.
	 * @param calling is set
	 */
	public static native void setDeleteFlag(boolean calling);

	//for heap tuning test
	public static native short getObjectTableSize();
	public static native void clearObjectTableSize();
	
	public static native void testFunc(byte[] buff_Offset, short totalMem, short freeMem);
}
