package com.sun.javacard.installer;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.caltevio.javacard.globalmgr.GlobalPlatformRegistryEntry;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.GarbageCollector;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageEntry;
import com.sun.javacard.impl.PackageMgr;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public class Installer extends Component
{

    /**
     * Encapsulates the installer state data at runtime.
     */
    private byte[] installerStates; 
    private static byte[] loadByteBuf;
    private static short[] loadShortBuf;
    private static byte[] installerBuffer; // Installer buffer for extended apdu support.
    private static byte[] apdubuffer; // Incoming APDU buffer.
    short prev_length;


    public void processCumulativeDelete(byte[] buffer, byte rootID) {
    byte sdIndex = 0;
    byte count = AppletMgr.getLastIndexOfInstalledApplets();
    PackageEntry[] f_pkgTable = PackageMgr.getPackageEntry();        
    PackageEntry packageEntry;
    boolean deleteReferencedELF = false;
    byte referecedELF = 0;
    
            // delete packages
            for (short i=0; i< (short)(127 & 0xFF); i++) {
                 if(f_pkgTable[(short)(i & 0xFF)] != null) {
                     packageEntry = f_pkgTable[(short)(i & 0xFF)];
                     sdIndex = packageEntry.getSDIndex();

                     if (sdIndex != (byte)1 && sdIndex != (byte)-1) {
                        if(GlobalMgr.getRegistryEntry(sdIndex).getRootIndex() == rootID){
                            if(PackageMgr.checkDependencies((byte)(i & 0xFF), (short)127, true) != 3) {
                                referecedELF = f_pkgTable[i].getReferenceELFIndex();
                                deleteReferencedELF = false;
                                if(referecedELF != (byte)-1) {
                                    if((f_pkgTable[(short)(referecedELF & 0xFF)] != null) && f_pkgTable[(short)(referecedELF & 0xFF)].isLogicallyDeleted()) {
                                        deleteReferencedELF = true;
                                    }
                                }
                                if (AppletMgr.getAppletsForPackage(buffer, (byte)0, (byte)i) == (byte)0) {
                                    handlePackageDeletion(buffer, (byte)i, false, false);
                                    GarbageCollector.doGC();
                                } else {
                                    handlePackageDeletion(buffer, (byte)i, true, true);
                                    GarbageCollector.doGC();
                                }
                                if(deleteReferencedELF) {
                                    handlePackageDeletion(buffer, referecedELF, false, false);
                                    GarbageCollector.doGC();                

                                }                                
                            }
                        }
                     }
                 }
             }

             for (byte i=0; i<=count; i++) {
                    if (AppletMgr.isNullEntry(i) || (i == rootID))
                        continue;
                    AppletMgr.getPrivilege(i, AppletMgr.privilege);
                    if ((byte)(AppletMgr.privilege[0] & (byte)(~0x7F)) !=
                            (byte)(0x80)) {

                        if(GlobalMgr.getRegistryEntry(i).getRootIndex() == rootID) {
                            handleAppletDeletion(buffer, (byte)i, true);
                            GarbageCollector.doGC();                

                        }
                    }
               }
             for (byte i=0; i<=count; i++) {
                        if (AppletMgr.isNullEntry(i) || (i == rootID))
                            continue;
                        AppletMgr.getPrivilege(i, AppletMgr.privilege);
                        if ((byte)(AppletMgr.privilege[0] & (byte)(~0x7F)) ==
                                (byte)(0x80)) {
                            if(GlobalMgr.getRegistryEntry(i).getRootIndex() == rootID) {
                                handleAppletDeletion(buffer, (byte)i, true);
                                GarbageCollector.doGC();                

                            }
                        }

               }
              handleAppletDeletion(buffer, rootID, true);
              GarbageCollector.doGC();                
    }

    public byte checkAndReCalculateAvailableMemory(byte OwnerIndex, byte indexBeingExtradited, boolean isRecoveryMemory) {
        byte count = AppletMgr.getLastIndexOfInstalledApplets();
        byte i = 0;
        byte temp;
        int remainedMemory = 0;
        int sum = 0;
        int borrowedsize = 0;
        GlobalPlatformRegistryEntry regSD;

        GlobalPlatformRegistryEntry regBeingExtradited = GlobalMgr.getRegistryEntry(indexBeingExtradited);
        int necessaryNVMemory = 0;
        int reservedSize = 0;
        
        if (regBeingExtradited.hasCumulativeGrantedNVMemory()) {
                necessaryNVMemory += regBeingExtradited.getInitialCumulativeGrantedNVMemory();
        } else {
                necessaryNVMemory = regBeingExtradited.getAllocatedE2PSize();
                if (regBeingExtradited.hasNonVolatileReservedMemory()) {
                    borrowedsize = AppletMgr.getBorrowedSize(indexBeingExtradited);
                    reservedSize = regBeingExtradited.getNonVolatileReservedMemory();
                    necessaryNVMemory += reservedSize;
                    if (borrowedsize > reservedSize) {
                        necessaryNVMemory += (borrowedsize - reservedSize);
                    }
                } else {
                    necessaryNVMemory += AppletMgr.getBorrowedSize(indexBeingExtradited);
                }
        }

        while (i <= count) {          
                regSD = GlobalMgr.getRegistryEntry(OwnerIndex);
                if (regSD.hasCumulativeGrantedNVMemory()) { 

                    if (isRecoveryMemory == false) {
                        if (OwnerIndex ==  regBeingExtradited.getIndexOfMemoryOwner())
                            return (byte)2;
                        remainedMemory = regSD.getRemainedCGM();
                        if (remainedMemory < necessaryNVMemory)
                            return (byte)0;

                        if ( regBeingExtradited.hasCumulativeGrantedNVMemory() && 
                            ((regSD.getInitialCumulativeGrantedNVMemory() < regBeingExtradited.getInitialCumulativeGrantedNVMemory())
                             || regSD.getRemainedCGM() < regBeingExtradited.getInitialCumulativeGrantedNVMemory()))
                            return (byte)0;

                        regSD.setRemainedCGM(remainedMemory - necessaryNVMemory );
                        regBeingExtradited.setIndexOfMemoryOwner(OwnerIndex, false);

                        return (byte)1;
                    } else {
                         sum = 0;
                         remainedMemory = regSD.getRemainedCGM();

                         sum  = (short)(remainedMemory + necessaryNVMemory); 
                         
                        if (regSD.getInitialCumulativeGrantedNVMemory() < sum)
                            return (byte)0;

                        regSD.setRemainedCGM(sum);

                        return (byte)1;
                    }
                }
                temp = AppletMgr.getSecurityDomain(OwnerIndex);
                if (OwnerIndex == temp || temp == (byte)1)
                    break;

                OwnerIndex = temp;
                i++;
                }
               return (byte)1;

    }

    /**
     * Checks whether the operation given by the install parameter is 
     * allowed for the current security domain on the associated security domain.
     *
     * @return true if the operation can be performed otherwise returns false
     * @param installParam operation flags
     * @param associatedSDIndex Index of the associated security domain
     * @param currentSDIndex Index of the current security domain
     */
    public boolean checkOperationAvailable(byte installParam, byte associatedSDIndex, byte currentSDIndex) {
        AppletMgr.getPrivilege(currentSDIndex, AppletMgr.privilege);
        byte installParameter = (byte)(installParam & 0xFF);
        byte chkHierarchy = (byte)(AppletMgr.isInHierarchy(associatedSDIndex, currentSDIndex) & 0xFF);

        if ((AppletMgr.privilege[1] & 0x40) == 0x40) {
            if ((byte)(installParameter & (byte)(~0x0F)) == (byte)0xF0) { 
                return true;
            } else if ((installParameter & (byte)(~0x3F)) == (byte)0xC0 && (chkHierarchy & 0x02) == 0x02) {
                return true;
            } else if ((installParameter & (byte)(~0x7F)) == (byte)0x80 && (chkHierarchy & 0x01) == 0x01) {
                return true;
            } else if ((installParameter & 0x20) == 0x20 && currentSDIndex == (byte)1 ) {
                return true;
            } else {
                return false;
            }
        } else if ((byte)(AppletMgr.privilege[0] & (byte)(~0x5F)) == (byte)0xA0) {
            if ((installParameter & 0x08) == 0x08 && ((chkHierarchy & 0x02) == 0x02 || (chkHierarchy & 0x01) == 0x01)) {
                byte am1 = AppletMgr.indexHasThePriv((byte)1, (byte)0x40, currentSDIndex, true);
                byte am2 = AppletMgr.indexHasThePriv((byte)1, (byte)0x40, associatedSDIndex, true);
                if (am1 == am2) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }      
    }

    /**
     * Checks whether the install function given by systemParam is not
     * fully set in the installer state.
     *
     * @return true if not all bits of systemParam are set, otherwise false
     * @param systemParam bits of the install function
     */
    public boolean checkInstallFuncAvailable(byte systemParam) {
        return ((byte)(installerStates[0] & systemParam) != systemParam);
    }

    /**
     * Reads an APDU command data of the form LV. 
     *
     * @return the length of the value. An ISOException is thrown 
     * on invalid data.
     */
    private byte readLVData(byte[] data, short minLen, short maxLen) {
        if (!hasMoreData())
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        short len = (short)(getByte() & 0xFF);

        if (len == 0x81) {
            len = (short)(getByte() & 0xFF);
        } else if (len == 0x82) {
            len = getShort();
        }

        if (len < minLen || len > maxLen) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
        if (len == 0) {
            return 0;
        }
        if ((rtrVars[0] + len) > rtrVars[1]) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }

        if (data != null) {
            Util.arrayFillNonAtomic(data, (short)0, (short)maxLen, (byte)0);
            Util.arrayCopyNonAtomic(g_buffer, (short)rtrVars[0], data, (short)0, (short)len);
        }
        rtrVars[0] += len;

        return (byte)len;
    }

    /**
     * Reads an APDU command data of the form LV. 
     *
     * @return the length of the value. An ISOException is thrown 
     * on invalid data.
     */
    private byte readLVData(byte[] data, short minLen, short maxLen, short acceptLen) {
        if (!hasMoreData())
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        short len = (short)(getByte() & 0xFF);

        if (len == 0x81) {
            len = (short)(getByte() & 0xFF);
        } else if (len == 0x82) {
            len = getShort();
        }

        if (len != acceptLen) {
            if (len < minLen || len > maxLen) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
        }
        if (len == 0) {
            return 0;
        }
        if ((rtrVars[0] + len) > rtrVars[1]) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }

        if (data != null) {
            Util.arrayFillNonAtomic(data, (short)0, (short)maxLen, (byte)0);
            Util.arrayCopyNonAtomic(g_buffer, (short)rtrVars[0], data, (short)0, (short)len);
        }
        rtrVars[0] += len;

        return (byte)len;
    }


    /**
     * Reads the length byte at the given offset in the buffer.
     *
     * @return the length. An ISOException is thrown 
     * if it is out of range.
     */
    public static final short readLVWithCLProtocolVar(byte[] buffer, short valueOffset, short minLen, short maxLen) throws ISOException {
        short len = (short)(buffer[valueOffset] & 0xFF);


        if (len < minLen || len > maxLen) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }        
        if (len == 0) {
            return 0;
        }        
        return len;
    }
    
    /**
     * Needed memory/temporary memory size for Byte Arrays, variables, etc
     */
    public short getNeededByteArraySize ()
    {
        return Installer.MAX_G_BYTE_VARS;
    }

    /**
     * Needed memory for Short Arrays, variables, etc
     */
    public short getNeededShortArraySize ()
    {
        return (short)12;
    }

    public byte[] getBuffer () {
        return g_buffer;
    }

    public void setDTRMemory (byte[] loadByteBuf, short[] loadShortBuf) {
        g_byte_vars  = loadByteBuf;
        g_short_vars = loadShortBuf;
    }

    /**
     *  Handles Applet Deletion
     */
    public static void handleAppletDeletion(byte[] buffer, byte appID,
                                            boolean isCumulative) {

        try {            
            buffer[0] = appID;
            AppletMgr.callUninstallMethods(buffer,(byte)1);
            GlobalPlatformRegistryEntry reg = GlobalMgr.getRegistryEntry(appID);
            JCSystem.beginTransaction();
            if (reg != null) {
                if (reg.isGroupHead()) {
                    reg.deleteGroupMemberList();
                }
            }
            if (reg.crelList != null) {
                reg.removeFromCRELMemberList();
            }
            if (!isCumulative) {
                recalculateQuotaInDelete(reg, appID, false);
            }
            GlobalMgr.removeRegisterService(appID);
            GarbageCollector.deleteApplets(buffer,(byte)1);
            if (!GarbageCollector.markObjects(isCumulative)) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }
            JCSystem.commitTransaction();            
        } catch (Exception e) {
            if (JCSystem.getTransactionDepth() != 0) {
                JCSystem.abortTransaction();                
            }
            AppletMgr.setDeleteFlag(false);
            if (e instanceof ISOException) {
                ISOException.throwIt(((ISOException)e).getReason());
            } else {
                ISOException.throwIt(ISO7816.SW_UNKNOWN);
            }
        }
    }
    
    /**
     *  Handles Package Deletion
     */
    public static void handlePackageDeletion(byte[] apduBuffer, byte pkgId,
                                             boolean isRelatedObject,
                                             boolean isCumulative) {
        byte appCount;

        try {
            appCount = AppletMgr.getAppletsForPackage(apduBuffer, (byte)0, pkgId);
            if (isRelatedObject) {
                AppletMgr.callUninstallMethods(apduBuffer, appCount);
            } else if (appCount != 0) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }

            byte result = PackageMgr.checkDependencies(pkgId);
            if (result != 2) {    
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            } else {
                JCSystem.beginTransaction();
            }

            GlobalPlatformRegistryEntry reg;

            for (byte i = 0; i < appCount; i++) {
                reg = GlobalMgr.getRegistryEntry(apduBuffer[i]);
                if (!isCumulative) {
                    recalculateQuotaInDelete(reg, apduBuffer[i], false);
                }
                if ( reg == null || ! reg.isGroupHead()) {
                    GlobalMgr.removeRegisterService(apduBuffer[i]);
                }
            }

            for (byte i = 0; i < appCount; i++) {
                reg = GlobalMgr.getRegistryEntry(apduBuffer[i]);
                if (reg != null && reg.isGroupHead()) {
                    reg.deleteGroupMemberList();
                    GlobalMgr.removeRegisterService(apduBuffer[i]);
                }
            }

            if (!isCumulative) {
                recalculateQuotaInDelete(null, pkgId, true);
            }
            
            if (isRelatedObject) {
                GarbageCollector.deletePackageAndApplets(pkgId, apduBuffer, appCount);
            } else {
                GarbageCollector.deletePackage(pkgId);
            }

            if (!GarbageCollector.markObjects(isCumulative)) {
                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }
            JCSystem.commitTransaction();
            
        } catch (Exception e) {
            if (JCSystem.getTransactionDepth() != 0) {
                JCSystem.abortTransaction();
            }
            AppletMgr.setDeleteFlag(false);
            if (e instanceof ISOException) {
                ISOException.throwIt(((ISOException)e).getReason());
            } else {
                ISOException.throwIt(ISO7816.SW_UNKNOWN);
            }
        }
    }

    /**
     *  Recalculates Remaining Memory in Quota of Security Domains
     */
    private static void recalculateQuotaInDelete(GlobalPlatformRegistryEntry reg, byte appID, boolean isPkg) {

        byte cgmOwnerIndex, memoryOwner;
        int elfSize;
        int remainedMemory = 0;
        int initReserveSize = 0; 
        int borrowedSize = 0;
        int necessaryNVMemory = 0;

        if (!isPkg) {

            memoryOwner = reg.getIndexOfMemoryOwner();
            if (memoryOwner != (byte) -1) {
                if (AppletMgr.isNullEntry(memoryOwner)) {
                    ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                }

                if (reg.hasCumulativeGrantedNVMemory()) {
                    if (memoryOwner != appID) { 
                        necessaryNVMemory += reg.getInitialCumulativeGrantedNVMemory();

                    // recalculating CGM
                    GlobalPlatformRegistryEntry regSD = GlobalMgr.getRegistryEntry(memoryOwner);
                    remainedMemory = AppletMgr.getRemainedCGMSize(memoryOwner);
                    if (regSD.getInitialCumulativeGrantedNVMemory() < (remainedMemory + necessaryNVMemory)) {
                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED); 
                    }
                    AppletMgr.setRemainedCGMSize(memoryOwner, (remainedMemory + necessaryNVMemory));
                  }
                } else {
                
                    necessaryNVMemory = reg.getAllocatedE2PSize();
                    if (reg.hasNonVolatileReservedMemory()) {
                            initReserveSize = reg.getNonVolatileReservedMemory();
                            borrowedSize = AppletMgr.getBorrowedSize(appID);
                          
                            if (borrowedSize > initReserveSize) {
                                necessaryNVMemory += borrowedSize;                            
                            } else {
                                necessaryNVMemory += initReserveSize; 
                            }            
                    } else {
                            necessaryNVMemory += AppletMgr.getBorrowedSize(appID);
                    }

                    // recalculating CGM
                    remainedMemory = AppletMgr.getRemainedCGMSize(memoryOwner);
                    GlobalPlatformRegistryEntry regSD = GlobalMgr.getRegistryEntry(memoryOwner);
                    if (regSD.getInitialCumulativeGrantedNVMemory() < (necessaryNVMemory + remainedMemory)) {
                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED); 
                    }
                    AppletMgr.setRemainedCGMSize(memoryOwner, (necessaryNVMemory + remainedMemory));
                }
            }            
        } else {
            elfSize = PackageMgr.getPackage(appID).getELFSize(); 
            cgmOwnerIndex = findAncestorCGMIndex(PackageMgr.getPackage(appID).getSDIndex());
            if (cgmOwnerIndex != (byte)0) {
               int remainedCGM = GlobalMgr.getRegistryEntry(cgmOwnerIndex).getRemainedCGM();             
               GlobalMgr.getRegistryEntry(cgmOwnerIndex).setRemainedCGM(remainedCGM + elfSize);
           }
        }
    }

    private byte getReceiptGenIndex() {
        byte currentSDIndex = getSDIndex();
        byte count = AppletMgr.getLastIndexOfInstalledApplets();
        for (byte i=0; i<=count; i++) {
            if (AppletMgr.isNullEntry(i) || (currentSDIndex == i))
                continue;

            // Look for an ancestor with bit 0x80 set in privilege byte 2
            AppletMgr.getPrivilege(i, AppletMgr.privilege);
            if ((byte)(AppletMgr.privilege[2] & (byte)(~0x7F)) ==
                (byte)(0x80)) {
                if (AppletMgr.isAncestor(i, currentSDIndex, count)) {
                    return i;
                }
            }
        }
        return (byte)1;
    }

    public static void copyBuffer(byte []src, 
                                  short srcOff, 
                                  short destOff, 
                                  short length) {
        Util.arrayCopyNonAtomic(src, srcOff, g_buffer, destOff, length);
    }


    // Registers implicit selection for the channels listed in the CF tag; a value naming
    // no interface stops the scan and clears the application's implicit selections.
    public static void findAndInsertImplicitSelectWithCfTag(byte[]param_buffer, short param_offset, short param_length, byte appIndex) {
                    
        byte installParamTag;
        short installParamLen;
        boolean isOnlyAllowedExplictSelected = false;
        short cfTag_value;
        short temp_systemParamLen = param_length;
        short paramOffset = param_offset;

        while (temp_systemParamLen > 0) {
            installParamTag = (byte)(Installer.g_buffer[paramOffset++] & 0xFF);
            installParamLen = (short)(Installer.g_buffer[paramOffset++] & 0xFF);

            switch(installParamTag) {
                case (byte)0xCF:
                    for (byte i=0; i<installParamLen; i++) {

                    cfTag_value = Installer.g_buffer[paramOffset + i];
                    if ((cfTag_value & 0xC0) == 0) {
                        isOnlyAllowedExplictSelected = true;
                        temp_systemParamLen = 0;
                    break;
                    }

                    NativeMethods.setImplicitSelectWithCfTag(appIndex, (short)(cfTag_value & 0xFF));
                }
            break;
            }
            paramOffset += installParamLen;
            temp_systemParamLen = (short)(temp_systemParamLen - (installParamLen + 2));
        }

        if (isOnlyAllowedExplictSelected) {
            clearImplicitSelectWithCfTag(appIndex);
        }

        return;
    }


    public static void verifyImplicitSelectWithCfTag(short cfTag_value) throws ISOException {

        short alreadyAssignedCh;

        if ((byte)(cfTag_value & 0x40) == 0x40) {
            // Check the  already assigned channel
            if((byte)(cfTag_value & 0x1F) >= NativeMethods.getTotalContactChannels()) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            } else {
                alreadyAssignedCh = (short)(NativeMethods.getImplicitSelectedAppIndex((byte)(cfTag_value & 0x40) ,
                    (byte)(cfTag_value & 0x1F)) & 0xFF);

                    if (alreadyAssignedCh != (short)0xFF) { 
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
            }
        }

    if ((byte)(cfTag_value & (byte)(~0x7F)) == (byte)0x80) {
            // Check the  already assigned channel
            if((byte)(cfTag_value & 0x1F) >= NativeMethods.getTotalContactlessChannels()) {
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            } else {
                alreadyAssignedCh = (short)(NativeMethods.getImplicitSelectedAppIndex((byte)(cfTag_value & (byte)(~0x7F)) ,
                    (byte)(cfTag_value & 0x1F)) & 0xFF);
                if (alreadyAssignedCh != (short)0xFF) { 
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
    }

    if((byte)(cfTag_value & 0x40) != 0x40 &&
                        (byte)(cfTag_value & (byte)(~0x7F)) != (byte)0x80 &&
                        (byte)(cfTag_value & (byte)(~0x3F)) != (byte)0) 
        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
    }

    // Clears the implicit selection of every channel assigned to the given application.
    public static void clearImplicitSelectWithCfTag(byte appIndex) {

        short alreadyAssignedCh_CT = (short)0xFF;
        short alreadyAssignedCh_CL = (short)0xFF;

        for (byte i = 0; i < NativeMethods.getTotalContactChannels(); i++) {
            alreadyAssignedCh_CT = (short)(NativeMethods.getImplicitSelectedAppIndex((byte)(0x40),(byte)(i)) & 0xFF);

            if (appIndex == alreadyAssignedCh_CT) {
                NativeMethods.setImplicitSelectWithCfTag((byte)-1, (short) (0x40 + i));
            }
        }

        for (byte j = 0; j < NativeMethods.getTotalContactlessChannels(); j++) {
            alreadyAssignedCh_CL = (short)(NativeMethods.getImplicitSelectedAppIndex((byte)(0x80),(byte)(j)) & 0xFF);
            
            if (appIndex == alreadyAssignedCh_CL) {
                NativeMethods.setImplicitSelectWithCfTag((byte)-1, (short) (0x80 + j));
            }
        }
        return;
    }


    /** Checks whether any SD(s) is Mandated DAP Flagged.
     */
    public static boolean isMandatedSD() {

        for(byte i = 0; i<mandatedSDs.length; i++) {
           if (mandatedSDs[i] != (byte)0) {
               return true;
           }
       }
      return false;
    }

    public void storeApdu() {

                    if (
                            ((byte)(apdubuffer[2] & (byte)(~0x7F)) == (byte)0x00) &&
                            (prev_length == 0x00) ) {
                            g_buffer = apdubuffer;
                }
                else {
                    
                        g_buffer = installerBuffer;

            short length = (short)(0xFF & apdubuffer[ISO7816.OFFSET_LC]);
            length = ((apdubuffer[0] & 0x40) == 0x40) ? (short)(length - 8) : length;

            if (length < 0 || prev_length < 0 ||
                    length > (short)(installerBuffer.length - ISO7816.OFFSET_CDATA - prev_length)) {
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            }
                        
            if ((byte)(apdubuffer[2] & (byte)(~0x7F)) == (byte)0x80)
                Util.arrayCopy( apdubuffer, ISO7816.OFFSET_CDATA, installerBuffer, (short)(ISO7816.OFFSET_CDATA + prev_length), (short)(length));
            else {
                Util.arrayCopy( apdubuffer, ISO7816.OFFSET_CDATA, installerBuffer, (short)(ISO7816.OFFSET_CDATA + prev_length), (short)(length));
                Util.arrayCopy( apdubuffer, (short)0, installerBuffer, (short)0, ISO7816.OFFSET_CDATA);
            }

            prev_length += length;
        }
    }

    public void resetApdu() {
        prev_length = 0;
    }
}
