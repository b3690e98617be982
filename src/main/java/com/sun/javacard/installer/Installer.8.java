package com.sun.javacard.installer;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.PackageMgr;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.Profile;
import com.sun.javacard.impl.SecurityDomain;
import javacard.framework.APDU;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public class Installer extends Component 
{
    
    private byte[] privilege;
    private static short privilegeLen;
    private byte[] installerStates;
	
    private static byte[] currentSDContext;
    private boolean hasProtocolParm;
    private byte clpBitMask;
    private byte targetAppIndex;
    private byte[] crelAppList;
    
    /***************************************************************
	 * @return len, if it lies between 0 and remaining
	 */
    private static short checkTLVLength(short len, short remaining)
    {
        // Lengths taken from unmasked signed bytes arrive negative for 0x80..0xFF, so those are
        // rejected here as well. Either failure throws 0x6A80 before the caller moves its offset.
        if (len < 0 || len > remaining)
            ISOException.throwIt((short)0x6A80);
        return len;
    }
    
    /***************************************************************
	 * @return 1 on success, or the result of constructConfirmationStructure
	 *         when a receipt is generated
	 */
	
    public short processInstallForExtradition(APDU apdu)
	{
	    boolean delegated = false;
	    short iin_offset = 0;
	    short cin_offset = 0;
	    byte sdAIDLen;
	    short appOffset;
	    byte appLen;
	    byte crtParamTag;
	    byte crtTokenParamLen;
	    short paramOffset;
	    byte install_param_len;
	    byte sdIndex;
        byte oldSDIndex;
        byte tempIndex;
        byte appIndex;
	    byte flag;//0 applet, 1 package, 2 security domain
	    byte requestingSDIndex = 2;
	    
	    byte acceptExtradit = 0;
	    byte getAcceptExtraditLen = 0;
		byte currentSDIndex = 1;

		if (getSDIndex() != 1)
		{
			currentSDIndex = getSDIndex();
			AppletMgr.getPrivilege(currentSDIndex,AppletMgr.privilege);
			if ((AppletMgr.privilege[1] & 0x40) != 0x40)
			    delegated = !(apdu==null ? (currentSDContext[0]==1):(currentSDIndex==1));
		}
		else
		{
		    delegated = !(apdu==null ? (currentSDContext[0]==1):(getSDIndex()==1));
		}
		resetSegmentProcessor (apdu);
	
	    sdAIDLen = readLVData (null, (short) 5, (short) (16));
		readLVData (null, (short) 0, (short) 0);
	    // rtrVars[0] points at the length byte of the field just read, so adding one points at the
	    // application AID value.
	    appOffset = (short)(rtrVars[0] + 1);
		appLen = readLVData (null, (short) 5, (short) (16));
		readLVData (null, (short) 0, (short) 0);
		crtParamTag=0;
		crtTokenParamLen= 0;
		paramOffset = rtrVars[0];
		install_param_len = g_buffer[paramOffset++];
		readLVData (null, (short) 0, (short)(127));
		while (install_param_len > 0) 
		{ 
			byte temp_tag = g_buffer[paramOffset++];
			
			switch (temp_tag)
			{  	
				case (byte)0xB6:
				{
					 // The remaining budget excludes the B6 tag and length bytes already consumed.
					 // install_param_len 10 with a B6 length of 8 passes and leaves
					 // install_param_len at 0.
					 crtTokenParamLen= (byte)checkTLVLength(g_buffer[paramOffset++], (short)(install_param_len - 2));
					 install_param_len -= crtTokenParamLen+ 2;
					 while (crtTokenParamLen > 0) 
					 {
					 	 crtParamTag = g_buffer[paramOffset++];
					     switch (crtParamTag)
					     {
					         case 0X42:
					         {
						         iin_offset = paramOffset;
					             short installParamLen = checkTLVLength((short)(g_buffer[paramOffset++]&0xFF), (short)(crtTokenParamLen - 2));
					             paramOffset += installParamLen;	
					             crtTokenParamLen = (byte)(crtTokenParamLen-(2 + installParamLen));
					         }
					         break;
					         case 0X45:
					         {
						         cin_offset = paramOffset;		       			 
					             short installParamLen = checkTLVLength((short)(g_buffer[paramOffset++]&0xFF), (short)(crtTokenParamLen - 2));
					             paramOffset += installParamLen;
					             crtTokenParamLen = (byte)(crtTokenParamLen-(2 + installParamLen));
					         }
					         break;
					         case (byte)0x93:
					         {
					             short installParamLen = checkTLVLength(g_buffer[paramOffset++], (short)(crtTokenParamLen - 2));
					             paramOffset += installParamLen;
					             crtTokenParamLen = (byte)(crtTokenParamLen-(2 + installParamLen));
					         }
					         break;
				                      			 
					         default:
					         {
					             // two-byte tag 5F02: skip its value
					             if(Util.getShort(g_buffer,paramOffset) == (short)0x5F02)
					             {
							         paramOffset += 2;
							         // The two-byte tag plus its length byte take three bytes,
							         // hence the budget minus three.
							         short installParamLen = checkTLVLength(g_buffer[paramOffset++], (short)(crtTokenParamLen - 3));
							         paramOffset += installParamLen;
							         crtTokenParamLen = (byte)(crtTokenParamLen-(3 + installParamLen));
					             }
							     else
							         ISOException.throwIt((short)0x6A80);
						     }
					     }
					 }
				}
				break;
				default:
				{
					ISOException.throwIt((short)0x6A80);
				}					
			}
		}
		if (!delegated)
		{
		    readLVData (null, (short) 0, (short) 0);
		}
		else
		{
		    requestTokenVerification(iin_offset,cin_offset);
		}
		// The target domain AID is read at fixed offset 6, where its value starts in g_buffer.
		sdIndex = AppletMgr.findApplet(g_buffer, (short)6, sdAIDLen);
		if (sdIndex == -1)
			ISOException.throwIt((short)0x6A88);						
		
		AppletMgr.getPrivilege(sdIndex,AppletMgr.privilege);
		if (!( ((AppletMgr.privilege[0] & (byte)0x80) == (byte)0x80) ) )
		    ISOException.throwIt((short)0x6A88);
        	
		appIndex = AppletMgr.findApplet(g_buffer, appOffset, appLen);
		// The move needs index 1 as target, a target in state 0x0F, a target with bit 0x40, or a
		// domain being extradited to itself.
		if (!(sdIndex == 1 || (AppletMgr.getAppState(sdIndex) == 0x0F) || ((AppletMgr.privilege[1]&0x40) == 0x40) || appIndex == sdIndex))
	        ISOException.throwIt((short)0x6985);
		
		flag = 0;
		boolean checkAM = false;
		tempIndex = 0;

		if (appIndex == -1) // not an applet: look it up as a package
		{
			appIndex = PackageMgr.findPkgID(g_buffer,appOffset,appLen);
			if (appIndex < 0)
				ISOException.throwIt((short)0x6A88);						
			oldSDIndex = PackageMgr.getSecurityDomain(appIndex);
			flag = 1;
		}
		else
		{
			AppletMgr.getPrivilege(appIndex,AppletMgr.privilege);
			if ((AppletMgr.privilege[0] & (byte)0x80) == (byte)0x80) //check Hierarchical-associate domain
			{
			    flag = 2;
			    tempIndex = sdIndex;
			    if ((AppletMgr.privilege[1]&0x40) == 0x40)
			    {
			        if (sdIndex != appIndex) {
				        // Walks up the association chain from the target domain. It stops at a
				        // domain associated with itself or with index 1, and rejects the move if
				        // any domain on the way has bit 0x40 of the second privilege byte.
				        for(;;) {
				            AppletMgr.getPrivilege(tempIndex,AppletMgr.privilege);
				            if((AppletMgr.privilege[1] & 0x40) == 0x40)
					            ISOException.throwIt((short)0x6985);
					        byte tempNumber = AppletMgr.getSecurityDomain(tempIndex);
					        if((tempNumber == tempIndex) || (tempNumber == 1))
					            break;
					        tempIndex = tempNumber;
				        }
				        // The loop above overwrote the shared AppletMgr.privilege buffer with
				        // ancestor entries, so the applet's own privileges are reloaded before
				        // anything reads them again.
				        AppletMgr.getPrivilege(appIndex,AppletMgr.privilege);
				    }
				    checkAM = true;
			    }
			}
			oldSDIndex = AppletMgr.getSecurityDomain(appIndex);
		}
		
		// the target security domain may not be index 1
		if (sdIndex == 1)
            ISOException.throwIt((short)0x6985);				
		   
		requestingSDIndex = getSDIndex();
        acceptExtradit = 0;
        boolean acceptable = false;
        
        if (requestingSDIndex != oldSDIndex) // requester is not the current owner: check the owner's policy
        {
 	        getAcceptExtraditLen = GlobalMgr.getRegistryEntry(oldSDIndex).getLenOfOwnerPolicy();
 	        if (getAcceptExtraditLen == 1)
 	        {
 	            // A one-byte policy sits in the high byte of the returned short and applies to
 	            // every kind of object.
 	            acceptExtradit = (byte)(GlobalMgr.getRegistryEntry(oldSDIndex).getOwnerPolicyOnExtradition()>> 8);
 	        }
 	        else if (getAcceptExtraditLen == 2)
 	        {
 	            // With a two-byte policy, packages use the low byte and applets or domains the
 	            // high byte. For a policy of 0x1234, a package gets 0x34 and an applet 0x12.
 	            if (flag == 1)
 	                acceptExtradit = (byte)(GlobalMgr.getRegistryEntry(oldSDIndex).getOwnerPolicyOnExtradition());
 	            else
 	                acceptExtradit = (byte)(GlobalMgr.getRegistryEntry(oldSDIndex).getOwnerPolicyOnExtradition() >> 8);
 	        }
 	        if (getAcceptExtraditLen != 0)
 	        {
		        if (!checkOperationAvailable(acceptExtradit,oldSDIndex,requestingSDIndex))
                    ISOException.throwIt((short)0x6985);
 	        }
 	        else
	            ISOException.throwIt((short)0x6985);
        }
        getAcceptExtraditLen = AppletMgr.getAcceptExtraditLen(sdIndex);
        if (getAcceptExtraditLen == 1)
        {
 	        acceptExtradit = AppletMgr.getAcceptExtraditLMB(sdIndex);
        }
        else if (getAcceptExtraditLen == 2)
        {
 	        if (flag == 1)//check the RMB
 	            acceptExtradit = AppletMgr.getAcceptExtraditRMB(sdIndex);
 	        else
 	            acceptExtradit = AppletMgr.getAcceptExtraditLMB(sdIndex);
        }
        
        // Moves under a bit-0x40 domain skip the target's own policy check.
        if (checkAM)
	        acceptable = true;
	    else
		    acceptable = checkOperationAvailable(acceptExtradit,sdIndex,requestingSDIndex);
        
        if (!acceptable)
	        ISOException.throwIt((short)0x6985);
        if (flag == 1)
        {
	        // The package's ELF size moves from the old owner's quota to the new one. The new
	        // owner is debited first, so a shortfall throws 0x6A84 before the old owner is
	        // credited. Example: 1000 remaining and an ELF of 300 leaves 700.
	        int elfSize = PackageMgr.getPackage(appIndex).getELFSize();
	        int remainedCGM = 0;
			byte cgmOwnerIndex = findAncestorCGMIndex(sdIndex);
			if(cgmOwnerIndex!=0) 
			{
				remainedCGM = GlobalMgr.getRegistryEntry(cgmOwnerIndex).getRemainedCGM();
				if (remainedCGM<elfSize)
				{
					ISOException.throwIt((short)0x6A84);
				}
				else
				{
					GlobalMgr.getRegistryEntry(cgmOwnerIndex).setRemainedCGM(remainedCGM-elfSize);
				}
			}
		   			
			cgmOwnerIndex = findAncestorCGMIndex(oldSDIndex);
			remainedCGM = GlobalMgr.getRegistryEntry(cgmOwnerIndex).getRemainedCGM();

			if (cgmOwnerIndex!=0)
			{
				GlobalMgr.getRegistryEntry(cgmOwnerIndex).setRemainedCGM(remainedCGM + elfSize);
			}
        }
        else if (sdIndex != appIndex && sdIndex != 1)
        {
            // Indicator 0 means the target cannot take the applet. Indicator 2 skips recalculating
            // the old domain.
            byte indicator = checkAndReCalculateAvailableMemory(sdIndex,appIndex,false);
            if (indicator == 0)
	            ISOException.throwIt((short)0x6A84);
	        if (oldSDIndex != 1 && indicator != 2)
	        {
	            if (checkAndReCalculateAvailableMemory(oldSDIndex,appIndex,true) == 0)
	                ISOException.throwIt((short)0x6985);
	        }
        }
        
        if (flag == 1)
        {
        	// A package must actually change domain; a move to its current owner is refused.
        	if (sdIndex == oldSDIndex)
        		ISOException.throwIt((short)0x6985);
            PackageMgr.setSecurityDomain(appIndex,sdIndex);
        }
        else
        {
            AppletMgr.setSecurityDomain(appIndex,sdIndex);
            // A domain extradited to itself becomes its own root. Anything else inherits the
            // target's root.
            if (appIndex == sdIndex)
            	GlobalMgr.getRegistryEntry(appIndex).setRootIndex(appIndex,true);
            else
            	GlobalMgr.getRegistryEntry(appIndex).setRootIndex(GlobalMgr.getRegistryEntry(sdIndex).getRootIndex(),true);
        }
        
	    if (checkAM && requestingSDIndex == 1)
	    {
    	    ((SecurityDomain)AppletMgr.getAppletInstance(appIndex)).setSDState();
	    }

	    if(Profile.SUPPORT_RECEIPT){
		    if (delegated) // authorized by DM token
		    {
			    // The receipt data overwrites g_buffer from offset 0. That clobbers the target AID
			    // at offset 6 and the application AID at appOffset, so this must run after every
			    // lookup that reads them. The layout is
			    // [oldLen][oldAID][appLen][appAID][sdLen][sdAID].
			    byte oldSDAIDLen = AppletMgr.getAID(oldSDIndex).getBytes(g_buffer, (short)1);
			    g_buffer[0] = oldSDAIDLen;
			    if (flag == 1)
				    PackageMgr.getPackageAID(appIndex, g_buffer, (short)(oldSDAIDLen+2));
    			else
				    AppletMgr.getAID(appIndex).getBytes(g_buffer, (short)(oldSDAIDLen+2));
			    g_buffer[(short)(oldSDAIDLen+1)] = appLen;
			    AppletMgr.getAID(sdIndex).getBytes(g_buffer, (short)(oldSDAIDLen+appLen+3));
			    g_buffer[(short)(oldSDAIDLen+appLen+2)] = sdAIDLen;
    			
			    // Total length is the three AID lengths plus three length bytes; for AIDs of 8, 9
			    // and 10 bytes that is 30.
			    return ((SecurityDomain)AppletMgr.getAppletInstance(getReceiptGenIndex())).constructConfirmationStructure(g_buffer, (short)0, (short)((short)(oldSDAIDLen+appLen+sdAIDLen)+3));
		    }
	    }

		g_buffer[5] = (byte)0;
		if(apdu == null)
		{
			g_buffer[3] = 0;
		}
		return 1;	
	}
	/***************************************************************
	 * @return 1 on success
	 */
	public short processInstallForRegistryUpdate(APDU apdu)
			throws ISOException 
	{
		boolean delegated = false;
	    byte sdAIDLen;
	    short appOffset;
	    byte appAIDLen;
	    byte crtParamTag;
	    byte crtTokenParamLen;
	    short paramOffset;
	    byte install_param_len;
        byte appIndex;
	    //initialize 
	    byte sdOwnerIndex = 1;
	
	    if (getSDIndex() != 1)
	    {
	    	sdOwnerIndex = getSDIndex();
	    	AppletMgr.getPrivilege(sdOwnerIndex,AppletMgr.privilege);
	    	if ((AppletMgr.privilege[1] & 0x40) != 0x40)
	    	{
				delegated = !(PrivAccess.getPreviousAppID()==1);
			}
	    }
	    else
	    {
		    delegated = !(PrivAccess.getPreviousAppID()==1);
		}	
		resetSegmentProcessor (apdu);
	    appIndex = -1;
	    boolean hasAppAID = false;
	    sdAIDLen = readLVData (null, (short) 5, (short) (16), (short)0);
	    readLVData (null, (short) 0, (short) 0);
	    appOffset = (short)(rtrVars[0] + 1);
	    appAIDLen = readLVData (null, (short) 5, (short) (16), (short)0);
	    
	    // An empty application AID is allowed and leaves appIndex at -1.
	    if (appAIDLen != 0)
		{
			hasAppAID = true;
			appIndex = AppletMgr.findApplet(g_buffer, appOffset, appAIDLen);
			if (appIndex == -1)
				ISOException.throwIt((short)0x6A88);
		}
	    
	    privilegeLen = readLVData (null, (short) 1, (short) (3), (short)0);
	
	    // These fields are shared with the parameter parsers, so they are cleared before parsing
	    // to keep values from an earlier command from carrying over.
	    targetAppIndex = appIndex;
	    clpBitMask = 0;
	    crelAppList[0] = 0;
	    hasProtocolParm = false;
	    boolean hasRestrictParam = false;
	    byte restrictParam = 0;
		paramOffset = rtrVars[0];
		install_param_len = g_buffer[paramOffset++];
		readLVData (null, (short) 0, (short)(127));
		byte installParamTag = 0;
		crtParamTag = 0;
		crtTokenParamLen= 0;
		short ef_paramOffset = 0;
		short ef_paramLength = 0;
		
		boolean hasCfTag = false;
		byte cfTag_value = (byte)-1;
		
		short iin_offset = 0;
	    short cin_offset = 0;
	    
	    // A transaction is opened only if none is active. The commit below or the abort in the
	    // handler ends it.
	    if ( JCSystem.getTransactionDepth() == 0)
        {
            JCSystem.beginTransaction();
        }
	    try
	    { 
			while (install_param_len > 0) 
			{
				 byte temp_tag = g_buffer[paramOffset++];
			
				switch (temp_tag)
				{  	 		
					case (byte)0xEF:
					{
						byte systemParamLen = (byte)checkTLVLength(g_buffer[paramOffset++], (short)(install_param_len - 2));
						install_param_len -= (2 + systemParamLen);
						// The EF block's position is kept so CF entries can be inserted after all
						// parameters have parsed.
						ef_paramOffset = paramOffset;
						ef_paramLength = systemParamLen;						
						while (systemParamLen > 0) {
							installParamTag = g_buffer[paramOffset++];
							switch (installParamTag)
							{
								case (byte)0xA0: 
								{
									short installParamLen = g_buffer[paramOffset++];									
									checkTLVLength(installParamLen, (short)(systemParamLen - 2));
									paramOffset = parseCLProtocolParameter(g_buffer,paramOffset,installParamLen,true);
									systemParamLen = (byte)(systemParamLen-(2 + installParamLen));
                                }
								break;
								case (byte)0xA1:
								{
									short installParamLen = g_buffer[paramOffset++];
									checkTLVLength(installParamLen, (short)(systemParamLen - 2));
									paramOffset = parseUserInteractionParam(g_buffer,paramOffset,installParamLen,true);
									systemParamLen = (byte)(systemParamLen-(2 + installParamLen));
                                }
								break;
								case (byte)0xCB: 
								{
									short installParamLen = checkTLVLength(g_buffer[paramOffset++], (short)(systemParamLen - 2));
									paramOffset += installParamLen;
									systemParamLen = (byte)(systemParamLen-(2 + installParamLen));
								}
								break;
								case (byte)0xCF: 
								{
									short installParamLen = checkTLVLength((short)(g_buffer[paramOffset++]&0xFF), (short)(systemParamLen - 2));
									for (short i = 0; i < installParamLen; i++)
									{
										cfTag_value = g_buffer[paramOffset++];
										verifyImplicitSelectWithCfTag(cfTag_value);										
									}
									systemParamLen = (byte)(systemParamLen-(2 + installParamLen));
									hasCfTag = true;
								}
								break;
                                case (byte)0xD9: 
								{
									short installParamLen = g_buffer[paramOffset++];									
									checkTLVLength(installParamLen, (short)(systemParamLen - 2));
									// Only the first value byte is used as the restriction.
									restrictParam = g_buffer[paramOffset];
									hasRestrictParam = true;
									paramOffset += installParamLen;
									systemParamLen = (byte)(systemParamLen-(2 + installParamLen));
								}
                                break;
								default:
									ISOException.throwIt((short)0x6A80);
							}
						}
					}
					break;
					case (byte)0xB6:
					{
					 crtTokenParamLen= g_buffer[paramOffset++];
					 crtTokenParamLen = (byte)checkTLVLength(crtTokenParamLen, (short)(install_param_len - 2));
					 install_param_len -= crtTokenParamLen+ 2;
						while (crtTokenParamLen > 0) 
						{
							crtParamTag = g_buffer[paramOffset++];
							switch (crtParamTag) 
							{
								case (byte)0x42:
								{
									iin_offset = paramOffset;
									short installParamLen = checkTLVLength((short)(g_buffer[paramOffset++]&0xFF), (short)(crtTokenParamLen - 2));
									paramOffset += installParamLen;	
									crtTokenParamLen = (byte)(crtTokenParamLen-(2+installParamLen));
								}
								break;
								case (byte)0x45:
								{
									cin_offset = paramOffset;		       			 
									short installParamLen = checkTLVLength((short)(g_buffer[paramOffset++]&0xFF), (short)(crtTokenParamLen - 2));
									paramOffset += installParamLen;
									crtTokenParamLen = (byte)(crtTokenParamLen-(2 + installParamLen));
								}
								break;
								case (byte)0x93:
								{
									short installParamLen = checkTLVLength(g_buffer[paramOffset++], (short)(crtTokenParamLen - 2));
									paramOffset += installParamLen;
									crtTokenParamLen = (byte)(crtTokenParamLen-(2 + installParamLen));
								}
								break;
				                      			 
								default:
								{
									// two-byte tag 5F02: skip its value
									if(Util.getShort(g_buffer,paramOffset) == (short)0x5F02)
									{
										paramOffset += 2;
										short installParamLen = checkTLVLength(g_buffer[paramOffset++], (short)(crtTokenParamLen - 3));
										paramOffset += installParamLen;
										crtTokenParamLen = (byte)(crtTokenParamLen-(3 + installParamLen));
									}
									else
										ISOException.throwIt((short)0x6A80);
								}
							}
						}
					}
					break;
					default:
					{
						ISOException.throwIt((short)0x6A80);
					}	
				}	
			}
			if (!delegated)
			{
				 readLVData (null, (short) 0, (short) 0);
			}
			else
			{
		    	requestTokenVerification(iin_offset,cin_offset);
			}
		   
			if (hasRestrictParam)
			{
                // Restrictions are bit flags 0..3, each settable once and never cleared here.
                // State 0x01 with 0x02 becomes 0x03; a second 0x01 is refused.
                if (restrictParam > 3)
                    ISOException.throwIt((short)0x6985);                
                if((installerStates[0]&restrictParam)!=0)
                    ISOException.throwIt((short)0x6985);
                if (restrictParam != 0)
                    installerStates[0] |=restrictParam; 
			}
			if (sdAIDLen != 0)
			{
			    // A non-empty domain AID moves the applet to the requester, subject to the current
			    // domain's high-byte policy.
			    byte associatedSDIndex = AppletMgr.getSecurityDomain(appIndex);
			    byte acceptExtradit = AppletMgr.getAcceptExtraditLMB(associatedSDIndex);
                if (!checkOperationAvailable(acceptExtradit,associatedSDIndex,sdOwnerIndex))
			        ISOException.throwIt((short)0x6985);
                AppletMgr.setSecurityDomain(appIndex,sdOwnerIndex);
            }
			// Protocol parameters apply to the named applet, or system-wide when no applet AID was
			// given.
			if ((hasProtocolParm) && (hasAppAID) )
            {
                clProtocolRegister(appIndex, true);
            }
            else if ((hasProtocolParm) && (!hasAppAID))
            {
                updateOPENsystem();
            }  
        }
        catch (ISOException exception)
        {
            // Undoes the partial updates and resets per-command state, then rethrows so the caller
            // sees the original status word.
            if (JCSystem.getTransactionDepth() != 0)
            {
                JCSystem.abortTransaction();
            }
            targetAppIndex = 0;
       		g_buffer[5] = (byte)0;
       		throw exception;
        }
        // The insertion runs inside the transaction, after all CF values were verified, so it is
        // committed together with the other updates.
        if (hasCfTag)
            findAndInsertImplicitSelectWithCfTag(g_buffer,ef_paramOffset,ef_paramLength, appIndex);
        
        JCSystem.commitTransaction();
        targetAppIndex = 0;
		g_buffer[5] = (byte)0;
		return 1; //Success
    }
}
