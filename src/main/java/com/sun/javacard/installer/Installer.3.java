package com.sun.javacard.installer;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.sun.javacard.impl.AppletMgr;

import javacard.framework.AID;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;
import org.globalplatform.contactless.GPCLRegistryEntry;

public class Installer extends Component {

    private byte[] privilege;
    public GlobalMgr globalMgr;
    public static byte[] clProtocolVar;
    private byte clpBitMask;
    private byte pdBitMaskA;
    private byte mmBitMaskA;
    private byte pdBitMaskB;
    private byte mmBitMaskB;

    private static boolean has_commInterfaceAccess_restriction;
    private static boolean has_commInterfaceAccess_default;
    private static boolean has_commInterfaceAccess_instance;
    private boolean has_Tag_Head_App;
    private byte targetAppIndex;
    private byte[] crelAppList;
    private byte headAppID;

    public short parseUserInteractionParam(byte buffer[], short valueOffset, short valueLen, boolean isInsForRegCommand) throws ISOException{
        short i = valueOffset;
        short maxiCmd = (short) (valueOffset + valueLen);
        short len = 0;
        byte tag = 0;
        byte appIndex = targetAppIndex;

        for ( ; i < maxiCmd; ) {
            short sTag = Util.getShort(buffer, i);
            tag = buffer[i++];

            if (sTag == (short)0x7F20) {  // Display Control Tag
                i++;
                short tempShort = i;
                checkTLVLength(tempShort, (short)(g_buffer[i] & 0xFF), maxiCmd);
                short max = (short) (tempShort + (short)(g_buffer[i++] & 0xFF));
                for (; i < max; ) {
                    sTag = Util.getShort(buffer, i);
                    tag = buffer[i++];

                    if (sTag == (short)0x5F50) {         // Tag - 5F50
                        i++;                              // Second tag byte
                        len = buffer[i++];
                        checkTLVLength(i, len, max);
                        GlobalMgr.getRegistryEntry(appIndex).setDisplay_Control_Template_URL(buffer, i, len);
                        i += len;
                    } else if (sTag == (short)0x5F45) {  // Tag - 5F45
                        i++;                              // Second tag byte
                        len = buffer[i++];
                        checkTLVLength(i, len, max);
                        GlobalMgr.getRegistryEntry(appIndex).setDisplay_Message(buffer, i, len);
                        i += len;
                    } else if (tag == 0x6D) {            // Tag - 6D
                        short imgMax = g_buffer[i++];
                        i++;
                        for (; i < imgMax; ) {
                            sTag = Util.getShort(buffer, i);
                            tag = buffer[i++];
                            if (tag == 0x67) {            // Tag - 67
                                len = g_buffer[i++];
                                i++;
                                checkTLVLength(i, len, max);
                                i += len;
                            } else {
                                i++;
                                switch(sTag){
                                    case (short)0x5F44:
                                    case (short)0x5F45:
                                        continue;
                                    default:
                                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                }
                            }
                        }
                    } else {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
                }
            } else {
                switch(tag){
                    case (byte) 0x87:
                        len = buffer[i++];
                        checkTLVLength(i, len, maxiCmd);
                        GlobalMgr.getRegistryEntry(appIndex).setSFamily((short)(buffer[i] & 0xFF));
                        i = (short)(i + len);
                    break;
                    case (byte) 0x88:
                        len = buffer[i++];
                        checkTLVLength(i, len, maxiCmd);
                        GlobalMgr.getRegistryEntry(appIndex).setDisplayRequiredIndicator(buffer[i]);
                        i = (short)(i + (short)len);
                    break;
                    case (byte) 0xA0:
                     short iSub = 0;
                     len = buffer[i++];
                     tag = buffer[i++];
                     if(tag == 0x4F)
                        len = buffer[i++];
                     else
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                     checkTLVLength(i, len, maxiCmd);
                     headAppID=(byte)AppletMgr.findApplet(buffer,i, (byte)len);
                     if((headAppID == -1)||(!GlobalMgr.getRegistryEntry(headAppID).isGroupHead())){
                         iSub = Util.arrayCompare(AppletMgr.appletMgrVars, (short)0, buffer, i, len);
                         if(iSub == 0) ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                         else ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                     }
                     else
                        {
                            if(!GlobalMgr.getRegistryEntry(headAppID).isMember(AppletMgr.appletMgrVars, (short)0, AppletMgr.appletMgrVars[16]))
                                ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

                           if(isInsForRegCommand) {
                            AID memberAID = AppletMgr.getAID(appIndex);
                            ((GPCLRegistryEntry) GlobalMgr.getRegistryEntry(memberAID)).joinGroup(GlobalMgr.getRegistryEntry(headAppID).getAID());
                             GlobalMgr.getCLRegistryEntry(appIndex).setIsGroupMem(true);
                           }
                         i = (short)(i + len);
                         has_Tag_Head_App=true;
                            break;
                        }
                    break;
                    case (byte) 0xA1:
                        iSub = 0;
                        len = (short)(buffer[i++] & 0xFF);
                        if((short)(len & 0xFF) == (short)0x81){
                            len = buffer[i++];
                            len = (short)(len & 0xFF);
                        }else if((short)(len & 0xFF) == (short)0x82){
                            len = Util.getShort(buffer, i);
                            i+=2;
                        }
                        checkTLVLength(i, len, maxiCmd);
                        while (iSub < len) {
                            tag = 0;
                            if (buffer[i++] == 0x4F) {
                                tag = buffer[i++];
                            } else {
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            }
                            iSub += 2;
                            checkTLVLength(i, tag, maxiCmd);

                            GlobalMgr.getRegistryEntry(appIndex).addToGroupAuthorizationList(g_buffer,i,(short)tag);
                            i += tag;
                            iSub += tag;
                        }
                    break;
                    case (byte) 0xA2:
                        iSub = 0;
                        len = buffer[i++];
                        checkTLVLength(i, len, maxiCmd);
                        while (iSub < len) {
                            tag = 0;
                            if (buffer[i++] == 0x4F) {
                                tag = buffer[i++];
                            } else {
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            }
                            iSub += 2;
                            checkTLVLength(i, tag, maxiCmd);
                            if(isInsForRegCommand) {
                               GlobalMgr.getRegistryEntry(appIndex).removeFromGroupAuthorizationList(buffer,i,tag);
                            }
                            i += tag;
                            iSub += tag;
                        }
                    break;
                    case (byte) 0xA3:
                        len = buffer[i++];
                        checkTLVLength(i, len, maxiCmd);
                        iSub = 0;
                        while(iSub < len){
                            tag = 0;
                            if(buffer[i++] == 0x4F)
                                tag = buffer[i++];
                            else
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            checkTLVLength(i, tag, maxiCmd);

                            if(isInsForRegCommand){
                                 ((GPCLRegistryEntry) GlobalMgr.getRegistryEntry(appIndex)).addToCRELApplicationList(g_buffer, i, (short)tag);
                              }
                            else{
                                if ((short) crelAppList[0] < 0
                                        || (short) crelAppList[0] >= (short) (crelAppList.length - 1))
                                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                                crelAppList[0] +=1;
                                crelAppList[crelAppList[0]] = (byte)AppletMgr.findApplet(g_buffer,i, (byte)tag);
                            }
                                i+= tag;
                                iSub +=(short) 2+(short)tag;
                        }
                    break;
                    case (byte) 0xA4:
                        iSub = 0;
                        len = buffer[i++];
                        checkTLVLength(i, len, maxiCmd);
                        while (iSub < len) {
                            tag = 0;
                            if (buffer[i++] == 0x4F) {
                                tag = buffer[i++];
                            } else {
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                            }
                            iSub += 2;
                            checkTLVLength(i, tag, maxiCmd);
                            if(isInsForRegCommand) {
                                GlobalMgr.getRegistryEntry(appIndex).removeFromCRELApplicationList(buffer,i,tag);
                            }
                            i += tag;
                            iSub += tag;
                        }
                    break;
                    case (byte) 0xA5:
                         short max = i;
                         len = buffer[i++];
                         checkTLVLength(i, len, maxiCmd);
                         max = (short) (max + len);
                         byte index=0;
                         while(i < max){
                             tag = 0;
                             if(buffer[i++] == 0x4F)
                                 tag = buffer[i++];
                             else
                                 ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                             checkTLVLength(i, tag, maxiCmd);

                             index = AppletMgr.findApplet(buffer,i, (byte)tag);
                             if(index==-1)
                                 GlobalMgr.getRegistryEntry(appIndex).setPolicyRestrictedApplist(buffer, i, (short)tag);
                             else
                                  GlobalMgr.getRegistryEntry(appIndex).setPolicyRestrictedApplist(index);
                                     i += tag;
                         }
                    break;
                    case (byte) 0xA6:
                        len = (short)(buffer[i++] & 0xFF);
                        if(((short)len & 0xFF)==0x81){
                            len = buffer[i++];
                            len = (short)(len & 0xFF);
                        }else if(((short)len & 0xFF)==0x82){
                            len = Util.getShort(buffer, i);
                            i+=2;
                        }
                        checkTLVLength(i, len, maxiCmd);
                        GlobalMgr.getRegistryEntry(appIndex).setApplication_Discretionary_Data(buffer, i, (short)len);
                        i = (short)(i + (short)len);
                    break;
                    default:
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
        }
        return maxiCmd;
    }

    private static void checkTLVLength(short offset, short len, short limit) {
        if (len < 0 || len > (short) (limit - offset)) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
        }
    }

    public GlobalMgr getGlobalMgr() {
        return globalMgr;
    }

    public void updateOPENsystem() {
        boolean isISD = ((getSDIndex() == 1) ? true : false);
        if (!isISD)
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

        if (((byte) (clpBitMask & (0x01 << 3)) == (0x01 << 3)) && ((Util.getShort(clProtocolVar, (short) 12)
                & 0xFF) == (byte) 0x02))

        {
            AppletMgr.setContinousProcessTimeOut(Util.getShort(g_buffer,
                    (short) (Util.getShort(clProtocolVar, (short) 14) & 0xFF)));
        }
        if ((byte) (clpBitMask & (0x01 << 5)) == (0x01 << 5)) {
            AppletMgr.clProtocolTypeARegister(g_buffer, clProtocolVar, pdBitMaskA, true);
            AppletMgr.clProtocolTypeARegister(g_buffer, clProtocolVar, mmBitMaskA, false);

            AppletMgr.setDefaultProtocolParam((byte) 1, AppletMgr.getProtocolDataA(), (short) 0,
                    (short) AppletMgr.getProtocolDataA().length);
            GlobalMgr.currentProtocolCompOpenUpdate((byte) 1);
        }
        if ((byte) (clpBitMask & (0x01 << 6)) == (0x01 << 6)) {
            AppletMgr.clProtocolTypeBRegister(g_buffer, clProtocolVar, pdBitMaskB, true);
            AppletMgr.clProtocolTypeBRegister(g_buffer, clProtocolVar, mmBitMaskB, false);

            AppletMgr.setDefaultProtocolParam((byte) 2, AppletMgr.getProtocolDataB(), (short) 0,
                    (short) AppletMgr.getProtocolDataB().length);
            GlobalMgr.currentProtocolCompOpenUpdate((byte) 2);
        }
        if ((byte) (clpBitMask & (0x01 << 1)) == (0x01 << 1)) {
            AppletMgr.setInitial_CL_activation(g_buffer[(
                                Util.getShort(clProtocolVar, (short) 6) & 0xFF)]);

        }
    }

     private void commInterfaceAccessConfig(byte appIndex, boolean isInsForRegCommand) {
         byte    associatedSD = 1;

         if(isInsForRegCommand) associatedSD = AppletMgr.getSecurityDomain(appIndex);
                 else  associatedSD = (byte)getSDIndex();
         boolean isApplet = false;
         if(isInsForRegCommand){
             AppletMgr.getPrivilege(appIndex, AppletMgr.privilege);
             isApplet = (AppletMgr.privilege[0] & 0x80) != 0x80;
         }
         else  isApplet = (privilege[0] & 0x80) != 0x80;
        short restictionCIA ;
         if(has_commInterfaceAccess_restriction){
             GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessRestrict((short)(g_buffer[(
                            Util.getShort(clProtocolVar, (short) 22) & 0xFF)] & 0xFF));
         }
         else if(!isApplet ){
              restictionCIA = GlobalMgr.getRegistryEntry(associatedSD).getCommIFAccessRestrict();
                  GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessRestrict(restictionCIA);
            }
             short defaultCIA ;
             if(has_commInterfaceAccess_default){
                 GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessDefault((short)(g_buffer[(
                                Util.getShort(clProtocolVar, (short) 26) & 0xFF)] & 0xFF));
            }
             else if(!isApplet ){
                 defaultCIA = GlobalMgr.getRegistryEntry(associatedSD).getCommIFAccessRestrict();
                 GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessDefault(defaultCIA);
             }
         short instanceCIA;
         if(has_commInterfaceAccess_instance){
             GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessInstance((short)(g_buffer[(
                            Util.getShort(clProtocolVar, (short) 30) & 0xFF)] & 0xFF));
             GlobalMgr.getRegistryEntry(appIndex).setHasCommIFAccessInstance(true);
         }else if(!isInsForRegCommand){
             instanceCIA = GlobalMgr.getRegistryEntry(associatedSD).getCommIFAccessDefault();
             GlobalMgr.getRegistryEntry(appIndex).setCommIFAccessInstance(instanceCIA);
         }
   }
     private void setActivationState(boolean isISD, boolean sameIndex, byte appIndex, boolean isInsForRegCommand) {

         byte state;
         if(isInsForRegCommand){

             if ((byte) (clpBitMask & (0x01 << 1)) == (0x01 << 1)) {

                 if (isISD && sameIndex) {
                     GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(true);
                     GlobalMgr.getRegistryEntry(appIndex).setCLState(
                          g_buffer[(Util.getShort(clProtocolVar, (short) 6) & 0xFF)]);
                     GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(false);

                 } else if (!isISD) {
                     GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(true);
                     GlobalMgr.getRegistryEntry(appIndex).setCLState(
                          g_buffer[(Util.getShort(clProtocolVar, (short) 6) & 0xFF)]);
                     GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(false);
                  }
            }
         }else if ((byte) (clpBitMask & (0x01 << 1)) == (0x01 << 1)) {

                    state = g_buffer[(
                                Util.getShort(clProtocolVar, (short) 6) & 0xFF)];
                     if (GlobalMgr.getGPREntry(appIndex).getGroupOwnerIndex() != -1) {
                         state = AppletMgr.getContactlessState(GlobalMgr.getGPREntry(appIndex).getGroupOwnerIndex());
                     }
                    GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(true);
                    GlobalMgr.getGPREntry(appIndex).setCLState(state);
                    GlobalMgr.getGPREntry(appIndex).setInitCLState(state);
                    GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(false);
                } else {
                    state = AppletMgr.getInitCLactivation();
                    if (GlobalMgr.getGPREntry(appIndex).getGroupOwnerIndex() != -1) {
                        state = AppletMgr.getContactlessState(GlobalMgr.getGPREntry(appIndex).getGroupOwnerIndex());
                    }
                    GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(true);
                    GlobalMgr.getGPREntry(appIndex).setCLState(state);
                    GlobalMgr.getGPREntry(appIndex).setInitCLState(state);
                    GlobalMgr.getGPREntry(appIndex).setCalledByInstaller(false);
                }
     }
    public void clProtocolTypeARegister(byte index, byte typeABitMask, boolean isProtocolData) {

        byte maskedTag = 0;
        byte initBit = 0x01;
        for (byte count = 0; count < 7; count++) {
            maskedTag = (byte) (typeABitMask & (initBit << count));
            if (maskedTag != 0) {
                switch (maskedTag) {
                    case 0x01:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 0, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 38) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 36) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 0, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 66) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 64) & 0xFF));
                        }
                        break;
                    case 0x02:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 11, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 42) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 40) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 11,  g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 70) & 0xFF),
                                   (short)( Util.getShort(clProtocolVar, (short) 68) & 0xFF));
                        }
                        break;
                    case 0x04:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 12, g_buffer,
                                   (short)(Util.getShort(clProtocolVar, (short) 46) & 0xFF),
                                   (short)( Util.getShort(clProtocolVar, (short) 44) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 12,  g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 74) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 72) & 0xFF));
                        }
                        break;
                    case 0x08:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 14, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 50) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 48) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 14, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 78) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 76) & 0xFF));
                        }
                        break;
                    case 0x10:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 31, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 54) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 52) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 31,  g_buffer,
                                   (short)( Util.getShort(clProtocolVar, (short) 82) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 80) & 0xFF));
                        }
                        break;
                    case 0x20:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 32, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 58) & 0xFF),
                                   (short)( Util.getShort(clProtocolVar, (short) 56) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 32,  g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 86) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 84) & 0xFF));
                        }
                        break;
                    case 0x40:
                        if (isProtocolData) {
                            GlobalMgr.getGPREntry(index).setProtocolDataA((short) 33, g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 62) & 0xFF),
                                    (short)(Util.getShort(clProtocolVar, (short) 60) & 0xFF));
                        } else {
                            GlobalMgr.getGPREntry(index).setManMaskA((short) 33,  g_buffer,
                                    (short)(Util.getShort(clProtocolVar, (short) 90) & 0xFF),
                                   (short)( Util.getShort(clProtocolVar, (short) 88) & 0xFF));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
