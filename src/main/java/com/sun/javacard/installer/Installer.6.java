package com.sun.javacard.installer;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.caltevio.javacard.globalmgr.GlobalPlatformRegistryEntry;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.GarbageCollector;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageEntry;
import com.sun.javacard.impl.PackageMgr;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.SecurityDomain;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

import lorvozo.framework.util.intx.JCint;
import org.globalplatform.contactless.CRSApplication;
import org.globalplatform.contactless.GPCLRegistryEntry;

/**
 * Installer component of GlobalPlatform.
 * 
 */
public class Installer extends Component { 

    private byte[] privilege;
    private static short privilegeLen;          // The returned privilege len.
    private ISDInterface isd;
    private static byte [] currentSDContext;

    //Variables for CPL
    private  boolean hasProtocolParm;
    private byte clpBitMask;
    private  boolean has_Tag_Head_App;
    private byte targetAppIndex;
    private byte []  crelAppList;
    private byte headAppID;
    
    // CA-SD package AID
    private static byte [] CASDPackageID;
    // Load file AID for which the current limit check is disabled
    private static byte [] MCM;

    /*
     * Internal APDU process method for INS_INSTALL_FOR_INSTALL
     * 
     * 
     * @param apdu
     *            the APDU object passed from the applet firewall to the
     *            installer.
     * @param makeSelectable
     *            whether this instance is Selectable.
     * 
     */
    public short processInstallForInstall(APDU apdu, boolean makeSelectable) {

    boolean delegated = false;
    byte cfTag_value = -1; 

    boolean INQCompliance = false;
    if (AppletMgr.checkSystemConfig((short)4, (short)4)) {
        INQCompliance = true;
    }

    has_Tag_Head_App = false;
    hasProtocolParm = false;
    headAppID = 0;
    clpBitMask = 0;

    crelAppList[0] = 0;

    // allocate new record index
    byte appletIdToRegister = AppletMgr.getNewAppletIdToRegister();
    targetAppIndex = appletIdToRegister;
    
    byte sdIndex = 1;
    if (getSDIndex() != 1) {
        sdIndex = getSDIndex();
        AppletMgr.getPrivilege(sdIndex, AppletMgr.privilege);
        if ((AppletMgr.privilege[1] & 0x40) != 0x40) {
            delegated = (apdu == null ? currentSDContext[0] : sdIndex) != 1;
        }
    } else {
        delegated = (apdu == null ? currentSDContext[0] : getSDIndex()) != 1;
    }            

    PrivAccess.resetProcessMethodFlag();
    resetSegmentProcessor(apdu);

    short ef_paramOffset = 0;
    short ef_paramLength = 0;
    // LFAID info
    short offset = (short) (rtrVars[0] + 1);

    byte load_file_aid_len = readLVData(null, (short)5, (short)16, (short)0);
    short module_aid_offset = (short) (rtrVars[0] + 1);

    // Module AID
    byte module_aid_len = readLVData(null, (short)5, (short)16, (short)0);

    short m_paramOffset = rtrVars[0];

    // App AID
    byte app_aid_len;
    AppletMgr.appletMgrVars[16] = app_aid_len = readLVData(AppletMgr.appletMgrVars, (short)5, (short)16);

    // Search package/applet lists.
    if (PackageMgr.findPkgID(AppletMgr.appletMgrVars, (short) 0, app_aid_len) != -1) {
    // Already exists
    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }
    if (AppletMgr.findApplet(AppletMgr.appletMgrVars, (short) 0, app_aid_len) != -1) {
    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }
    byte inputPkgID;
    if ((inputPkgID = PackageMgr.findPkgID(g_buffer, offset, load_file_aid_len)) == -1) {
    ISOException.throwIt((short) 0x6A88);
    }
     
    PackageEntry[] pkg = PackageMgr.getPackageEntry();
    // whether the input package is logically deleted.
    if (pkg[inputPkgID].isLogicallyDeleted()) {
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }
    // get the referenced package entry
    byte tempIndex = pkg[inputPkgID].getReferenceELFIndex();
    if (tempIndex != -1 && pkg[tempIndex].isLogicallyDeleted()) {
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
    }
    // The module must belong to the given load file.
    byte moduleIndex = (byte) PackageMgr.getAppletInfo(g_buffer, module_aid_offset, module_aid_len, (byte) 2);
    if (moduleIndex != inputPkgID)
    ISOException.throwIt((short) 0x6A88);
    
    // Get privilege
    privilegeLen = (short) readLVData(privilege, (short)1, (short)3); 
    
    // Verify the requested privileges
    verifyPrivilege(privilege, moduleIndex, makeSelectable); 
    // Get package context & ownership
    byte pkgContext = PackageMgr.getPkgContext(moduleIndex);
    byte theSDIndex =  PackageMgr.getSecurityDomain(moduleIndex);

		// Not a Security Domain: use the SD associated with the load file
		if( ( privilege[0] & 0xFF ) < 0x80 ) {
			sdIndex = theSDIndex; 
		} 

		short idx = rtrVars[0];

		short install_param_len = (short) (g_buffer[idx++] & 0xFF);
        if (install_param_len == 0x81) {
        install_param_len = (short) (g_buffer[idx++] & 0xFF);
        } else if (install_param_len == 0x82) {
            install_param_len = Util.getShort(g_buffer, idx);
            idx+=2;
        }

        readLVData(null, (short)2, (short)2047);

        short toolkit_param_offset = 0;
        short serviceID = 0;
        byte install_tag = 0;
        byte count = 1;
        short systemParamLen = 0;
        short appSpecificParamLen = 0;
        short temp_appSpecificParamLen = 0;
        short temp_systemParamLen = 0;
        short toolkit_param_len = 0;
        short temp_crtTokenParamLen = 0;
        short temp_appSpecificParamOff = 0;
        short appSpecificParamOffset = 0;
        byte installParamTag = 0;
        byte acceptExtraditLen = 0;
        short acceptExtradit = 0;
        byte acceptDelete = 0;
        short alreadyAssignedCh = (short) 0xFF;
        short installParamLen = 0;
        short readerModeParamLen = 0;
        short temp_readerModeParamLen = 0;
        short readerModeBParamLen = 0;
        short readerModeAOffset = 0;
        short readerModeBOffset = 0;
        boolean hasReaderModeTypeA = false;
        boolean hasReaderModeTypeB = false;

        byte crtParamTag = 0;
        short crtTokenParamLen = 0;
        short exceptParamLenWithTL = 0;

        boolean supportTagC7 = false;
        boolean supportTagC8 = false;
        boolean isCASD = false;
        boolean has86Tag = false;
        boolean hasCBTag = false;
        
        short iin_offset = 0;
        short cin_offset = 0;
        
        boolean hasCfTag = false;
        
        boolean has_83D8_tag_both = false;
        AppletMgr.appletMgrVars[18] = 0;
        byte ownerIndex = 0;

        NativeMethods.setCalculatingInitialMemoryUsage();
        if (sdIndex != 1) {
            ownerIndex = findAncestorCGMIndex(sdIndex);
            if (ownerIndex != 0){

                NativeMethods.setCumulativeMemorySizeLimit(AppletMgr.getRemainedCGMSize(ownerIndex));
            }
        }

        GlobalMgr.registryEntryAdd(appletIdToRegister, false);
        try {
            
            if (GlobalMgr.getRegistryEntry(appletIdToRegister) == null) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }

            // Process Install Parameters
            while (install_param_len > 0) {
                byte temp_tag = g_buffer[idx++];
                switch (temp_tag) {
                case (byte) 0xB6:
                    crtTokenParamLen = temp_crtTokenParamLen = g_buffer[idx++];
                    install_param_len -= (short)(2 + temp_crtTokenParamLen);
                    if (crtTokenParamLen == 0) {
                        idx++;
                        break;
                    }
                    exceptParamLenWithTL += exceptParamLenWithTL + crtTokenParamLen + 2;

                    while (temp_crtTokenParamLen > 0) {
                        crtParamTag = g_buffer[idx++];
                        switch (crtParamTag) {
                            case (byte) 0x93:
                                installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                idx += installParamLen;
                                temp_crtTokenParamLen -= installParamLen + 2;
                                break;
                            case (byte) 0x42:
                                iin_offset = idx;
                                installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                idx += installParamLen;
                                temp_crtTokenParamLen -= installParamLen + 2;
                                break;
                            case (byte) 0x45:
                                cin_offset = idx;
                                installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                idx += installParamLen;
                                temp_crtTokenParamLen -= installParamLen + 2;
                                break;
                            default:
                                // two-byte tag 5F02 followed by its length
                                if (Util.getShort(g_buffer, idx) == 0x5F02) {
                                    idx += 2;
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    idx += installParamLen;
                                    temp_crtTokenParamLen -= installParamLen + 3;
                                    break;
                                }
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                break;
                        } //end of switch
                    }
                    if (temp_crtTokenParamLen != 0) {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
                    break;

                case (byte) 0xC9:
                    // Application specific parameter
                    if ((short) (g_buffer[idx] & 0xFF) == 0x81) {
                        idx++;
                        appSpecificParamLen = temp_appSpecificParamLen = (short) (g_buffer[idx] & 0xFF);
                        install_param_len -= (short)(temp_appSpecificParamLen + 3);
                    } else {
                        appSpecificParamLen = temp_appSpecificParamLen = (short) (g_buffer[idx] & 0xFF);
                        install_param_len -= 	(short)(temp_appSpecificParamLen + 2);
                    }
                    appSpecificParamOffset = idx;
                    idx++;
                    temp_appSpecificParamOff = idx;
                    idx += appSpecificParamLen;

                    if ((privilege[0] & 0x80) == 0x80) {
                        while (temp_appSpecificParamLen > 0) {
                            installParamTag = g_buffer[temp_appSpecificParamOff++];
                            switch (installParamTag) {
                                case (byte) 0x81:
                                    installParamLen = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                    if (installParamLen != 2){
                                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                    }
                                    switch (g_buffer[temp_appSpecificParamOff]) {
                                          case (byte) 0x80:
                                          case (byte) 0x81:
                                          case (byte) 0x02:
                                          case (byte) 0x03:
                                          {
                                          GlobalPlatformRegistryEntry registryEntry = GlobalMgr.getRegistryEntry(appletIdToRegister);
                                          byte scpId = g_buffer[temp_appSpecificParamOff++];
                                          registryEntry.setSCP(scpId, g_buffer[temp_appSpecificParamOff++]);
                                          break;
                                          }
                                          default:
                                          ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                          break;
                                          }//end of switch
                                    temp_appSpecificParamLen -= installParamLen + 2;
                                    break;
                                case (byte) 0x82: // Extradite to
                                    acceptExtraditLen = g_buffer[temp_appSpecificParamOff++];
                                    
                                    installParamLen = (short) (acceptExtraditLen & 0xFF);
                                    if (installParamLen == 1) {
                                        acceptExtradit = (short) (((short) g_buffer[temp_appSpecificParamOff++] & 0xFFFF) << 8);
                                        temp_appSpecificParamLen -= (installParamLen+2);
                                    } else if (installParamLen == 2){
                                        acceptExtradit = Util.getShort(g_buffer, temp_appSpecificParamOff);
                                        temp_appSpecificParamOff += (installParamLen);
                                        temp_appSpecificParamLen -= (installParamLen+2);
                                    } else {
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    }
                                    break;
                                case (byte)0x83:
                                    installParamLen = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                    acceptDelete = g_buffer[temp_appSpecificParamOff++];
                                    temp_appSpecificParamLen -= (installParamLen + 2);
                                    break;
                                case (byte)0x84:
                                    installParamLen = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                    temp_appSpecificParamOff += (installParamLen);
                                    temp_appSpecificParamLen -= (installParamLen+2);
                                    break;
                                case (byte)0x85:
                                    if ((privilege[0] & 0x80) != 0x80) {
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    }
                                    short tag85Len = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                    GlobalMgr.getRegistryEntry(appletIdToRegister).setAdminSessionParam(g_buffer,temp_appSpecificParamOff, tag85Len);
                                    temp_appSpecificParamOff += tag85Len;
                                    temp_appSpecificParamLen -= (tag85Len+2);
                                    break; 
                                case (byte)0x86:
                                    // Allow instantiation of CASD only once during the card life cycle.
                                    if (AppletMgr.getCASD_ID() != -1) {
                                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                    }
                                    // Verify Package id also.
                                    if (!PackageMgr.getPackage(inputPkgID).getAID().equals(CASDPackageID, (short) 0, (byte) CASDPackageID.length)) {
                                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                    }
                                    installParamLen = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                      if ((AppletMgr.getCardState() == 0x0F) &&
                                              !AppletMgr.checkSystemConfig((short)4,(short)8)) {
                                          ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                      }
                                      // Set the scenario 
                                    AppletMgr.setSenario(g_buffer[temp_appSpecificParamOff++]);
                                      AppletMgr.setSupportPK(g_buffer[temp_appSpecificParamOff++]);
                                    AppletMgr.setCASD_ID(appletIdToRegister);
                                    isCASD = true;
                                    has86Tag = true;
                                    temp_appSpecificParamLen -= (installParamLen + 2);
                                    break;

                                case (byte)0x87:
                                    installParamLen = (short) (g_buffer[temp_appSpecificParamOff++] & 0xFF);
                                    if (installParamLen == 1){
                                        GlobalMgr.getRegistryEntry(appletIdToRegister).setLenOfOwnerPolicy((byte)1);
                                          GlobalPlatformRegistryEntry registryEntry = GlobalMgr.getRegistryEntry(appletIdToRegister);
                                          registryEntry.setOwnerPolicyOnExtradition((short) (((short) g_buffer[temp_appSpecificParamOff++] & 0xFFFF) << 8));
                                          temp_appSpecificParamLen -= (installParamLen + 2);
                                    }else if (installParamLen == 2){
                                        GlobalMgr.getRegistryEntry(appletIdToRegister).setLenOfOwnerPolicy((byte)2);
                                        GlobalMgr.getRegistryEntry(appletIdToRegister).setOwnerPolicyOnExtradition(Util.getShort(g_buffer,temp_appSpecificParamOff));
                                        temp_appSpecificParamOff += installParamLen;
                                        temp_appSpecificParamLen -= (installParamLen+2);
                                    } else {
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    }
                                    break;

                                case (byte)0x45:
                                    acceptExtraditLen = 0x01; 
                                    installParamLen = (short) (acceptExtraditLen & 0xFF);
                                    acceptExtradit = (short) ( 0xF800);
                                    temp_appSpecificParamLen -= 1;
                                    break;
                                default: // throw exception
                                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    break;
                                } // end of switch
                            } // end of while (temp_appSpecificParamLen > 0) {
                            if (temp_appSpecificParamLen != 0) {
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            }
                        }
                            break;

                        case (byte) 0xEA:
                            toolkit_param_offset = (short) (idx+1);
                            if ((short) (g_buffer[idx] & 0xFF) == 0x81) {
                                idx++;
                                toolkit_param_len = (short) (g_buffer[idx++] & 0xFF);
                                install_param_len -= (short)(toolkit_param_len + 3);
                            } else {
                                toolkit_param_len = (short) (g_buffer[idx++] & 0xFF);
                                install_param_len -= (short)(toolkit_param_len + 3);
                            }
                            idx += (toolkit_param_len);
                            if (toolkit_param_len == 0) {
                                idx++;
                                break;
                            }
                            exceptParamLenWithTL += (short)(exceptParamLenWithTL + toolkit_param_len + 2);
    
                            if (	install_tag == (byte)0xCA)
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
    
                            install_tag = temp_tag;
                            if ((short) (g_buffer[toolkit_param_offset] & 0xFF) == 0x80 &&
                                (short) (g_buffer[(short)(toolkit_param_offset + 1)] & 0xFF) >= 8) {
                              AppletMgr.appletMgrVars[18] = 0x01;
                            } 
                            break;
                        case (byte) 0xEF:
                            // System specific parameters
                            if ((short) (g_buffer[idx] & 0xFF) == 0x81) {
                                idx++;
                                systemParamLen = temp_systemParamLen = (short) (g_buffer[idx] & 0xFF);
                                install_param_len -= (short)(temp_systemParamLen + 3);
                                idx++;
                            } else if ((short) (g_buffer[idx] & 0xFF) == 0x82) {
                                idx++;
                                systemParamLen = temp_systemParamLen = Util.getShort(g_buffer, idx);
                                install_param_len -= (short)(temp_systemParamLen + 4);
                                idx += 2;
                            } else {
                                systemParamLen = temp_systemParamLen = (short) (g_buffer[idx] & 0xFF);
                                install_param_len -= (short)(temp_systemParamLen + 2);
                                idx++;
                            }
                            ef_paramOffset = idx;
                            ef_paramLength = temp_systemParamLen;
                             
                                 while(temp_systemParamLen > 0){
                                    installParamTag = g_buffer[idx++];
                                    switch(installParamTag){
                                case (byte) 0x82:
                                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    break;

                                    case (byte) 0xA0:  
                                    // Contactless Protocol Parameters 
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    idx = parseCLProtocolParameter(g_buffer, idx, installParamLen, false);
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    break;
                                    
                                case (byte) 0xA1:
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    if(installParamLen == 0x81){
                                    	installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                        temp_systemParamLen -= (short)(installParamLen + 3);
                                    } else if (installParamLen == 0x82){ 
                                        installParamLen = Util.getShort(g_buffer, idx);
                                        idx += 2;
                                        temp_systemParamLen -= (short)(installParamLen + 4);
                                    } else {
                                        temp_systemParamLen -= (short)(installParamLen + 2);
                                    }
                                    idx = parseUserInteractionParam(g_buffer, idx, installParamLen, false);
                                    break;

                                case (byte) 0xB0:
                                    // Reader mode parameters
                                    for (readerModeParamLen = installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                            readerModeParamLen > 0; readerModeParamLen -= temp_readerModeParamLen) {
                                        byte readerModeParamTag = g_buffer[idx++];
                                        switch (readerModeParamTag) {
                                            case (byte) 0x86:
                                                temp_readerModeParamLen = (short) (g_buffer[idx++] & 0xFF);
                                                if (temp_readerModeParamLen != 0x01){
                                                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                                }
                                                readerModeAOffset = idx; 
                                                hasReaderModeTypeA = true;
                                                idx += temp_readerModeParamLen;
                                                temp_readerModeParamLen += 2;
                                                break;

                                            case (byte) 0x87:
                                                readerModeBParamLen = temp_readerModeParamLen = (short) (g_buffer[idx++] & 0xFF);
                                                readerModeBOffset = idx;
                                                hasReaderModeTypeB = true;
                                                idx += temp_readerModeParamLen;
                                                temp_readerModeParamLen += 2;
                                                break;

                                            default:
                                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                                break;
                                        }
                                    }
                                    if (readerModeParamLen != 0) {
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    }
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    break;

                                case (byte) 0xC7:
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    idx += installParamLen;
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    if (INQCompliance) {
                                        if (installParamLen != 0x02) {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        } else {
                                            supportTagC7 = true;
                                        }
                                    } else {
                                         if (installParamLen != 0x02 && installParamLen != 0x04) {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        }
                                    }
                                    break;

                                case (byte) 0xC8: 
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    idx += installParamLen;
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    if (INQCompliance) {
                                        if (installParamLen != 0x02) {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        } else {
                                            supportTagC8 = true;                    
                                        }
                                    } else {
                                         if (installParamLen != 0x02 && installParamLen != 0x04) {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        }
                                    }
                                    break;
                                    
                                case (byte) 0xCA:
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    if (install_tag == (byte)0xEA) ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        install_tag = installParamTag;
                                        toolkit_param_offset = idx; 
                                        toolkit_param_len = installParamLen;                
                                        AppletMgr.appletMgrVars[18] = 1;
                                    idx += installParamLen;
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    break;
                                
                                case (byte) 0xCB:
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    serviceID = Util.getShort(g_buffer, idx) ;
                                    if (( privilege[1] & 0x01 ) == 0x01) {
                                        if ( -0x7d00 == serviceID ) {
                                            if ( ( AppletMgr.getCardState() == 0x0F ) &&
                                                 ( ! AppletMgr.checkSystemConfig((short)4,(short)8) ) ) {
                                                    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                                            }
                                            isCASD = true;
                                        } 
                                        if ( -31744 == serviceID) {
                                             GlobalMgr.serviceEntry[appletIdToRegister] = serviceID;
                                        }
                                        GlobalMgr.getRegistryEntry(appletIdToRegister).
                                                  registerServiceInInstallProcess(g_buffer, idx, installParamLen);
                                    } else {
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    }
                                    idx += installParamLen;
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    hasCBTag = true;

                                    break;

                                case (byte) 0xCF:
                                    // Implicit selection parameters
                                    installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                    for (short i = 0; i < installParamLen; i++) {
                                        cfTag_value = g_buffer[idx++];
                                        verifyImplicitSelectWithCfTag(cfTag_value);
                                    }
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    hasCfTag = true;
                                    break;

                                    case (byte) 0xD7:
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        break;
                                
                                case (byte) 0xD8:
                                    {
                                        // Reserved non-volatile memory
                                        if (has_83D8_tag_both) {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        } else {
                                           has_83D8_tag_both = true;
                                        }
                                        installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                        int sizeOfReservedMemory = 0;
                                        if (installParamLen == 0x02) {
                                            sizeOfReservedMemory = (Util
                                                    .getShort(g_buffer, idx));
                                        } else if (installParamLen == 0x04) {
                                            sizeOfReservedMemory = JCint
                                                    .getInt(g_buffer, idx);
                                        } else {
                                            ISOException
                                                    .throwIt(ISO7816.SW_WRONG_DATA);
                                        }
                                        if (sizeOfReservedMemory > NativeMethods
                                                .E2P_Available_Int())
                                            ISOException
                                                    .throwIt(ISO7816.SW_FILE_FULL);
                                        if (getSDIndex() == (byte) 0x01) {
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setNonVolatileReservedMemory(sizeOfReservedMemory);
                                         } else {
                                         if (ownerIndex != 0) {
                                            if (AppletMgr.getRemainedCGMSize(ownerIndex) < sizeOfReservedMemory){
                                                 ISOException.throwIt(ISO7816.SW_FILE_FULL);
                                            } 
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setIndexOfMemoryOwner(ownerIndex, true);
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setNonVolatileReservedMemory(sizeOfReservedMemory);
                                        } else {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        }
                                      }
                                    }
                                    idx += installParamLen;
                                    temp_systemParamLen -= (short)(installParamLen + 2);
                                    break;

                              case (byte) 0x83:
                                  {
                                      // Cumulative granted non-volatile memory
                                      if (has_83D8_tag_both) {
                                         ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                      } else {
                                         has_83D8_tag_both = true;
                                      }
                                      installParamLen = (short) (g_buffer[idx++] & 0xFF);
                                      int sizeOfCGM = 0;
                                         if (( privilege[0] & 0x80 ) != 0x80) {
                                            ISOException
                                               .throwIt(ISO7816.SW_WRONG_DATA);
                                         }    
                                      if (installParamLen == 0x02) {
                                            sizeOfCGM = (Util
                                                    .getShort(g_buffer, idx));
                                      } else if (installParamLen == 0x04) {
                                            sizeOfCGM = JCint
                                                    .getInt(g_buffer, idx);
                                      } else {
                                            ISOException
                                                    .throwIt(ISO7816.SW_WRONG_DATA);
                                      }
                                      if (sizeOfCGM > NativeMethods
                                                .E2P_Available_Int()) {
                                            ISOException
                                                    .throwIt(ISO7816.SW_FILE_FULL);
                                      }
                                      NativeMethods.setCumulativeMemorySizeLimit(sizeOfCGM);
                                      if (getSDIndex() == (byte) 0x01) {
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setInitialCumulativeGrantedNVMemory(sizeOfCGM);
                                      } else {
                                         if (ownerIndex != 0) { 
                                            if ((GlobalMgr.getRegistryEntry(ownerIndex).getInitialCumulativeGrantedNVMemory() < sizeOfCGM) || 
                                                 (AppletMgr.getRemainedCGMSize(ownerIndex) < sizeOfCGM)) {
                                                 ISOException.throwIt(ISO7816.SW_FILE_FULL);
                                            } 
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setIndexOfMemoryOwner(ownerIndex, true);
                                            GlobalMgr.getRegistryEntry(appletIdToRegister).setInitialCumulativeGrantedNVMemory(sizeOfCGM);
                                        } else {
                                            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                        }
                                      }
                                      idx += installParamLen;
                                      temp_systemParamLen -= (short)(installParamLen + 2);
                                  }
                                  break;

                                 default:
                                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                    break;
                                } //end of switch 
                            } //end of temp_systemParamLen > 0
                            if (temp_systemParamLen != 0) {
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            }
                            if (INQCompliance && 
									(
									!supportTagC7 || !supportTagC8 
									) ) {    
                        		ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                        	}
                            break;
                    
                default:
                    // throw exception
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    break;
                } // end of switch
            } // end of while (install_param_len

            if ((sdIndex != 1)  && 
                ( !GlobalMgr.getRegistryEntry(appletIdToRegister).hasCumulativeGrantedNVMemory())   && 
                ( !GlobalMgr.getRegistryEntry(appletIdToRegister).hasNonVolatileReservedMemory())   ) {
                ownerIndex= findAncestorCGMIndex(sdIndex);
                if (ownerIndex != 0) {            
                    NativeMethods.setCumulativeMemorySizeLimit(AppletMgr.getRemainedCGMSize(ownerIndex));
                    GlobalMgr.getRegistryEntry(appletIdToRegister).setIndexOfMemoryOwner(ownerIndex, true);
                }    
            }
            
            if (((privilege[0] & 0x80) == 0x80) && 
                 (moduleIndex != NativeMethods.getSecurityDomainPackageID()) && !isCASD) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }

            // A CA-SD needs both tag 0x86 and tag 0xCB
            if (isCASD && (!has86Tag || !hasCBTag)) {
                // Revert CA-SD ID entry if not successfully created
                AppletMgr.clearCASDInfo();
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }

            short m_paramLength = (short) (app_aid_len + 2 + privilegeLen);
            
            if (!delegated)
            {
                readLVData(null, (short) 0, (short) 0);
            }
            else
            {    
                requestTokenVerification(iin_offset, cin_offset);
            }
            // Verify that the SD associated with the load file accepts the operation
            if (delegated && (sdIndex != theSDIndex)) {

                byte sdAssociatedELF = theSDIndex;
                if (sdIndex != sdAssociatedELF )
                {
                    byte  acceptExtraditParam = 0 ;
                    acceptExtraditParam = AppletMgr.getAcceptExtraditLMB(sdAssociatedELF);
                    boolean acceptable = false;
                    
                    if (sdAssociatedELF == 1)
                    {
                        acceptable = true;
                    }
                    else {
                        acceptable = checkOperationAvailable(acceptExtraditParam, sdAssociatedELF, sdIndex);
                    } 
                    
                  if (!acceptable) {
                      ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                  }
                }
            }
            
            commInterfaceAccessConfig(appletIdToRegister, false);
            GlobalPlatformRegistryEntry reg = GlobalMgr.getRegistryEntry(appletIdToRegister);
            if (hasReaderModeTypeA) {
                reg.setReaderModeProtocolDataA(g_buffer[readerModeAOffset]);
                reg.setReaderModeTypeASupportedFlag(true);
            } else {
                reg.setReaderModeTypeASupportedFlag(false);
            }
            if (hasReaderModeTypeB) {
                reg.setReaderModeProtocolDataB(g_buffer, readerModeBOffset, readerModeBParamLen);
                reg.setReaderModeTypeBSupportedFlag(true);
            } else {
                reg.setReaderModeTypeBSupportedFlag(false);
            } 
            boolean disableCurrLimit = false;
            if (load_file_aid_len == MCM.length) {
                if (Util.arrayCompare(g_buffer, offset, MCM, (short) 0, load_file_aid_len) == 0) {
                    //It's MCM. Disable Current Limitation Checking
                    disableCurrLimit = true;
                }
            }
        
            byte newAppIndex = AppletMgr.createApplet(false, g_buffer,
            m_paramOffset, m_paramLength, appSpecificParamOffset,
            (short)(appSpecificParamLen + 1), module_aid_offset, module_aid_len,
            privilege, pkgContext, disableCurrLimit, sdIndex, acceptExtraditLen, acceptExtradit, acceptDelete, 
            toolkit_param_offset, toolkit_param_len, install_tag); 
            if (newAppIndex == -1) {
                ISOException.throwIt((short) 0x6400);
            }

            AppletMgr.getPrivilege(newAppIndex, AppletMgr.privilege);
            if ((AppletMgr.privilege[1] & 0x02) == 0x02) {
                AppletMgr.setFinalApplication(newAppIndex);
                isd.setFinalAppIndex(newAppIndex);
            }

            GlobalMgr.registryEntryAdd((byte) newAppIndex, true);
            reg = GlobalMgr.getRegistryEntry(newAppIndex);
            if (reg == null) {
                ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
            }    
            
            if (getSDIndex() == 1) {
                reg.setRootIndex((byte) 1 , false);
            } else {
                reg.setRootIndex(getSDIndex(), false);
            }
            
            // Look for CRS applet
            if (AppletMgr.getAppletInstance(newAppIndex) instanceof CRSApplication) {
                if (AppletMgr.hasCRSApplication) {
                    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                } else {
                    if ((((byte) (AppletMgr.privilege[2] & 0x20)) != 0x20)) {
                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                    }
                    AppletMgr.hasCRSApplication = true;
                }
            }

            //////////////////////////Groups processing///////////////////////////////////
            if (has_Tag_Head_App == true) {

                // get local AID
                AID memberAID = AppletMgr.getAID(newAppIndex);
                ((GPCLRegistryEntry)GlobalMgr.getRegistryEntry(memberAID)).joinGroup( GlobalMgr.getRegistryEntry(headAppID).getAID());
                reg.setIsGroupMem(true);
                
            }

            for (short i = 1; i <= (short) (crelAppList[0] & 0xFF); ++i) {
                reg.addToCRELApplicationList(crelAppList[i]);
            }

            //Clear crelAppList;
            Util.arrayFillNonAtomic(crelAppList,(short) 0 , (short) crelAppList.length,(byte)0);

            clProtocolRegister(newAppIndex, false);
            if (hasCfTag) {
                findAndInsertImplicitSelectWithCfTag(g_buffer, ef_paramOffset, ef_paramLength, newAppIndex);
            }
            AppletMgr.setAppState((byte)newAppIndex, 
                    makeSelectable? (byte) 7 : (byte) 3);
            PrivAccess.setProcessMethodFlag();
                PrivAccess.getSharedToolkitObject(AppletMgr.appletMgrVars, (short) 0, app_aid_len);
                
        if (delegated) { // Build the confirmation for the requesting SD
            g_buffer[5] = load_file_aid_len;
            PackageMgr.getPackageAID(inputPkgID, g_buffer, (short) 6);
            g_buffer[(short) (6 + load_file_aid_len)] = app_aid_len;  
            AppletMgr.getAID(newAppIndex).getBytes(g_buffer, (short) (5 + load_file_aid_len + 2));
            return ((SecurityDomain)AppletMgr.getAppletInstance(getReceiptGenIndex())).constructConfirmationStructure(g_buffer, (short)5, (short) (app_aid_len + load_file_aid_len+2));            
            } else {
            g_buffer[5]=0;
            if (apdu == null) {
                g_buffer[3] = 0;
            }

            int calculatedInitialMemoryUsage = NativeMethods.getCalculatedInitialMemoryUsage();
            reg.setAllocatedE2PSize(calculatedInitialMemoryUsage & 0xFFFFFFFF);
            
            if (reg.hasCumulativeGrantedNVMemory()) {

                AppletMgr.setValidRemainedCGMSize(newAppIndex);
                if (reg.getIndexOfMemoryOwner() == -1) {
                    reg.setIndexOfMemoryOwner(newAppIndex,false);
                } else { // Update CGM owner's CGM memory value
                    
                    reg.setIndexOfMemoryOwner(reg.getIndexOfMemoryOwner(),false);
                    GlobalPlatformRegistryEntry regOwner = GlobalMgr.getRegistryEntry(reg.getIndexOfMemoryOwner());
                    regOwner.setRemainedCGM(regOwner.getRemainedCGM() - reg.getInitialCumulativeGrantedNVMemory());
                }
                AppletMgr.setRemainedCGMSize(newAppIndex, reg.getInitialCumulativeGrantedNVMemory() - reg.getAllocatedE2PSize());
                return 1;
            } else {
                if ((getSDIndex() != 1)  && 
                    (reg.getIndexOfMemoryOwner() != -1))    {                                        
                    reg.setIndexOfMemoryOwner(reg.getIndexOfMemoryOwner(),false);
                    GlobalPlatformRegistryEntry regOwner = GlobalMgr.getRegistryEntry(reg.getIndexOfMemoryOwner());
                    if (reg.hasNonVolatileReservedMemory()) {               
                        regOwner.setRemainedCGM(regOwner.getRemainedCGM() 
                                                   - reg.getNonVolatileReservedMemory() 
                                                   - calculatedInitialMemoryUsage); 
                    } else {
                        regOwner.setRemainedCGM(regOwner.getRemainedCGM() - calculatedInitialMemoryUsage); 
                    }
                }
            }
                if (reg.hasNonVolatileReservedMemory()) {
                    // Record the reserved memory size of the new instance
                    AppletMgr.setValidReservedMemorySize(newAppIndex); 
                    AppletMgr.setOriReservedMemorySize(newAppIndex, (short) (reg.getNonVolatileReservedMemory() & 0xffff));
                }

            return 1;
            }
            
        }
        
        catch(Exception e) {
        	if (JCSystem.getTransactionDepth() != 0) {
                JCSystem.abortTransaction();
            }
            if (!AppletMgr.isNullEntry(appletIdToRegister)) {
                handleAppletDeletion(g_buffer, appletIdToRegister, true);
            } else {
                // Remove the registered services
                GlobalMgr.removeRegisterService(appletIdToRegister);
            }
            GarbageCollector.markObjects(false);
            GarbageCollector.doGC(); 
               
            if (e instanceof ISOException) {
                ISOException.throwIt(((ISOException)e).getReason());
            } else {
                ISOException.throwIt(ISO7816.SW_UNKNOWN);
            }
        }
        return 1;
    } // installForInstall

}
