package com.sun.javacard.installer;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;
import com.sun.javacard.impl.PrivAccess;
import javacard.framework.APDU;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

import org.globalplatform.Application;
import org.globalplatform.Personalization;

public class Installer extends Component {

   private byte[] privilege;

   /*
    * installerVars[2]: channel of the current load
    * installerVars[3]: set once a load has been initialized
    */
   private static byte[] installerVars;

   /* 0xAA when the load command carried a hash, 0x55 when it did not */
   static byte receivedHash;
   
   private static byte[] currentSDContext;
   
   /**
    * Returns the instance of the applet named in the third field only if the current SD holds the
    * 0x80 bit of privilege byte 1, is the applet's SD, and also issued the command.
    */
   public Object processInstallForPersonalization(APDU apdu) {

        resetSegmentProcessor(apdu);

        // Of the six LV fields only the third is kept; its returned byte is passed on to
        // findApplet as the AID length.
        readLVData(null, (short) 0, (short) 0);
        readLVData(null, (short) 0, (short) 0);
        byte appletID = readLVData(null, (short) 5, (short) 16);
        readLVData(null, (short) 0, (short) 0);
        readLVData(null, (short) 0, (short) 0);
        readLVData(null, (short) 0, (short) 0);

         // -1 means no applet with this AID; the command then fails with 0x6A88.
         appletID = AppletMgr.findApplet(g_buffer, (short) 8, appletID);
         if (appletID == (byte)-1) {
            ISOException.throwIt((short) 0x6A88);
         }
         
/* The current application must have the 0x80 privilege bit and be the
 * security domain associated with the applet.
 */ 
         AppletMgr.getPrivilege(getSDIndex(), AppletMgr.privilege);
         if (((AppletMgr.privilege[1] & (byte) 0x80) != (byte) 0x80) ||
            (AppletMgr.getSecurityDomain(appletID) != getSDIndex())) {
            ISOException.throwIt((short) 0x6982);
         } 

/* The security domain that issued the command must be the one
 * associated with the applet.
 */
         byte firingSD = ((apdu == null)? currentSDContext[0] : PrivAccess.getPreviousAppID());
         if (firingSD != AppletMgr.getSecurityDomain(appletID)) {
                ISOException.throwIt((short) 0x6985);
         }
       Object instance = AppletMgr.getAppletInstance(appletID);
       // The instance must implement Application or Personalization; otherwise it fails with
       // 0x6A80.
       if (!((instance instanceof  Application) || (instance instanceof Personalization))) {
                ISOException.throwIt((short) 0x6A80);
         }
       return instance;
   }

   /**
   * Handles an install for load command: checks the load file AID, the
   * associated security domain, the hash and the load parameters, then
   * prepares the component loader.
   */ 
    public short processInstallForLoad(APDU apdu) {
        boolean delegated = false;
        boolean INQCompliance = false;

	final byte loadFileAIDLen;

        if (apdu != null) {
            apdu.getBuffer();
        }
        // When this config check holds, the C6, C7 and C8 parameters must be exactly 2 bytes long;
        // otherwise 2 or 4 bytes are accepted.
        if (AppletMgr.checkSystemConfig((short) 4, (short) 4)) {
            INQCompliance = true;
        }
        AppletMgr.getPrivilege(getSDIndex(), AppletMgr.privilege);
        // A load through an SD other than index 1 and without the 0x40 privilege
        // bit is delegated when it was not issued by SD index 1
        if (getSDIndex() != (byte) 1 && (byte) (AppletMgr.privilege[1] & (byte) 0x40) != (byte) 0x40) {
                delegated = ((apdu == null) ? currentSDContext[0] : PrivAccess.getPreviousAppID()) != (byte) 1;
        }
       	// Reset on every call; it is set below only when the target SD has both 0xC0 bits in
       	// privilege byte 0.
       	g_bool_vars[2] = false;

        if (!(checkInstallFuncAvailable((byte) 2))) {
                ISOException.throwIt((short) 0x6D00);
        }
        // Initialize segment processor
        resetSegmentProcessor(apdu);

        /* Load file AID */
        g_byte_vars[5] = loadFileAIDLen = readLVData(loadFileAID, (short) 5, (short) 16);

        // The new load file AID must not match any package, applet info entry or applet; any match
        // fails with 0x6985.
        if (PackageMgr.findPkgID(loadFileAID, (short) 0, loadFileAIDLen) != (byte) -1) {
                ISOException.throwIt((short) 0x6985);
         }

        if (PackageMgr.getAppletInfo(loadFileAID, (short) 0, loadFileAIDLen, (byte) 2) != (short) -1) {
                ISOException.throwIt((short) 0x6985);
        }
        if (AppletMgr.findApplet(loadFileAID, (short) 0, loadFileAIDLen) != (byte) -1) {
                ISOException.throwIt((short) 0x6985);
        }
        byte SDIndexInDangerOfDeath, methodLen;

        /* Security domain AID: empty means the current security domain */
        if (g_buffer[rtrVars[0]] == (byte) 0) {
            if (getSDIndex() == (byte) 1) {
		byte defaultSDToBeSet = (byte) 1;
                g_byte_vars[4] = defaultSDToBeSet;
		SDIndexInDangerOfDeath = defaultSDToBeSet;
		rtrVars[0]++; //Skip zero
            } else {
                SDIndexInDangerOfDeath = g_byte_vars[4] = getSDIndex();
                rtrVars[0]++; //Skip zero
            }
        } else {
                methodLen = readLVData(null, (short) 5, (short) 16, (short) 0);
                // After the read, the AID sits just before the advanced offset. For example, a
                // 9-byte AID that ends at offset 30 starts at offset 21.
                SDIndexInDangerOfDeath = g_byte_vars[4] = AppletMgr.findApplet(g_buffer, (short) (rtrVars[0] - methodLen), methodLen);
                if (SDIndexInDangerOfDeath == (byte) -1) {
                        ISOException.throwIt((short) 0x6A88);
                }
        }
        AppletMgr.getPrivilege(SDIndexInDangerOfDeath, AppletMgr.privilege);
        // SD index 1 skips these checks. Any other target SD needs the 0x80 bit of privilege byte
        // 0 (else 0x6A88) and life cycle state 0x0F (else 0x6985).
        if (SDIndexInDangerOfDeath != (byte) 1) {
              if ((byte) (AppletMgr.privilege[0] & (byte) 0x80) != (byte) 0x80) {
                ISOException.throwIt((short) 0x6A88);
              }

              if ((byte) (AppletMgr.privilege[0] & (byte) 0xC0) == (byte) 0xC0) {
                g_bool_vars[2] = true;			
              }
              if (AppletMgr.getAppState(SDIndexInDangerOfDeath) !=  (byte) 0XF) {
                ISOException.throwIt((short) 0x6985);
              }
        }

        final byte requestingSD, acceptingBuffLen; 
        byte allowedPriv = 0;
        requestingSD = getSDIndex();
        acceptingBuffLen = AppletMgr.getAcceptExtraditLen(SDIndexInDangerOfDeath);
        // Any length other than 1 or 2 leaves allowedPriv at 0.
        if (acceptingBuffLen ==  (byte) 1) 
                 allowedPriv = AppletMgr.getAcceptExtraditLMB(SDIndexInDangerOfDeath);
        else if (acceptingBuffLen ==  (byte) 2)
                 allowedPriv = AppletMgr.getAcceptExtraditRMB(SDIndexInDangerOfDeath);

        //  if the target SD is not the requesting SD,
        //   the target SD must accept the operation from it
        if (SDIndexInDangerOfDeath != requestingSD) {
            if (!checkOperationAvailable(allowedPriv, SDIndexInDangerOfDeath, requestingSD)) {
              ISOException.throwIt((short) 0x6985);
            }
        }

        // An empty hash field marks 0x55. Exactly SHA_HASH_LENGTH bytes marks 0xAA. Any other
        // length fails with 0x6A80.
        short next = readLVData(hash, (short) 0, SHA_HASH_LENGTH);
        if (next != 0) {
                if (next != SHA_HASH_LENGTH) {
                        ISOException.throwIt((short) 0x6A80);
                } else receivedHash = (byte) 0xAA;
        } else {
                receivedHash = (byte) 0x55;
        }

        if (receivedHash != (byte) (0xAA)) {
                // AppletMgr.privilege is a shared buffer, so it is re-read here to hold the target
                // SD's bytes whatever ran in between.
                AppletMgr.getPrivilege(SDIndexInDangerOfDeath, AppletMgr.privilege);
                // A load without a hash is refused when delegated, or when the target SD has both
                // 0xC0 bits in byte 0 or the 0x40 bit in byte 2.
                if ( (delegated
                     || ((byte) (AppletMgr.privilege[0] & (byte) 0xC0) == (byte) 0xC0)  
                     || ((byte) (AppletMgr.privilege[2] & (byte) 0x40) == (byte) 0x40)) ) { 
                        ISOException.throwIt((short) 0x6982);
                 }

        } 

        /* Note the first security domain with privilege bit 0x01 in life cycle state 0x0F */
        Util.arrayFillNonAtomic(mandatedSDs, (short) 0, (short)mandatedSDs.length, (byte) 0);
        mandatedSDIndex = (byte)-1;
        // Only the first SD among indices 0 to 59 that matches is recorded, so at most one bit is
        // set and mandatedSDIndex stays -1 if none matches. Bits go MSB first: index 10 sets byte
        // 1, mask 0x20.
        for (byte i = 0; i < 60; i++) {
                AppletMgr.getPrivilege(i, AppletMgr.privilege);
                if ((AppletMgr.privilege[0] & 1) == 1 && (AppletMgr.getAppState(i) & 0xF) == 0xF) {
                        mandatedSDs[(short) (i / 8)] |= (byte) (0x80 >> (i % 8));
                        mandatedSDIndex = i;
                        break;
                }
        }

        short temp_install_param_len, install_param_len;
        byte temp_tag, crtTokenParamLen, crtParamTag;
        short iin_offset, cin_offset;
        short paramEnd;
        short paramOffset = rtrVars[0];
        // A 0x81 length byte means the real length follows in the next byte. 0x82 is refused.
        install_param_len = temp_install_param_len = (short) (g_buffer[paramOffset++] & 0xFF);
       if (install_param_len == (short)0x81) {
            // Keeps rtrVars[0] in step with paramOffset so the readLVData below consumes the
            // length and value that paramOffset then walks again.
            rtrVars[0]++; // Skip the 0x81 length prefix
            install_param_len = (short) (g_buffer[paramOffset++] & 0xFF);
            temp_install_param_len = install_param_len;
       } 
       else {
                if (install_param_len == (short)0x82) {
                        ISOException.throwIt((short) 0x6A80);
                }
       }
	// Both stay 0 when tags 0x42 or 0x45 are absent. Otherwise each points at the length byte of
	// its TLV.
	iin_offset = cin_offset = 0;
        paramEnd = (short) (paramOffset + install_param_len);
        readLVData(null, (short) 0, (short) 255);
	// Each top-level TLV takes its value length plus 2 off the remaining length. Only tags B6 and
	// EF are accepted.
	while(temp_install_param_len > 0) {
                temp_tag = g_buffer[paramOffset++];

                switch(temp_tag) {

                        case (byte) 0xB6: {
                                crtTokenParamLen = g_buffer[paramOffset++];
                                // Checked before the nested TLVs are walked, so a nested length is
                                // never trusted beyond the parameter field.
                                checkParamLength(paramOffset, crtTokenParamLen, paramEnd);
                                temp_install_param_len -= (short)(crtTokenParamLen + 2);
                                while (crtTokenParamLen > 0) {
                                        crtParamTag = g_buffer[paramOffset++];
                                        switch (crtParamTag) {
                                          case (byte) 0x93: {
                                               byte installParamLen = g_buffer[paramOffset++];
                                               checkParamLength(paramOffset, installParamLen, paramEnd);
                                               paramOffset += installParamLen;
                                               // Tag byte plus length byte plus value. For example,
                                               // a 3-byte value takes 5 off the remaining block
                                               // length.
                                               crtTokenParamLen -= installParamLen + 2;
                                               break;
                                          }
                                          case (byte) 0x42: {
                                               iin_offset = paramOffset;
                                               byte installParamLen = g_buffer[paramOffset++];
                                               checkParamLength(paramOffset, installParamLen, paramEnd);
                                               paramOffset += installParamLen;
                                               crtTokenParamLen -= installParamLen + 2;
                                               break;
                                          }
                                          case (byte) 0x45: {
                                               cin_offset = paramOffset;
                                               byte installParamLen = g_buffer[paramOffset++];
                                               checkParamLength(paramOffset, installParamLen, paramEnd);
                                               paramOffset += installParamLen;
                                               crtTokenParamLen -= installParamLen + 2;
                                               break;
                                          }
                                          default:
                                               if (Util.getShort(g_buffer, paramOffset) == (short) 0x5F02) {
                                                       byte installParamLen = g_buffer[paramOffset++];
                                                       checkParamLength(paramOffset, installParamLen, paramEnd);
                                                       paramOffset += installParamLen;
                                                       crtTokenParamLen -= installParamLen + 3;
                                               } else {
                                                       ISOException.throwIt((short) 0x6A80);
                                               }
                                               break;
                                        }
                                }
                                break;
                        }

                        case (byte) 0xEF: {
			        byte systemSpecificCodedLen = g_buffer[paramOffset++];
                                checkParamLength(paramOffset, systemSpecificCodedLen, paramEnd);
				temp_install_param_len -= (short)(systemSpecificCodedLen + 2);
                                while(systemSpecificCodedLen > 0) {
	                                byte installParamTag = g_buffer[paramOffset++];
                                        switch(installParamTag) {
					  case (byte) 0xC6: {
                                        byte mem_requ_len = g_buffer[paramOffset++];
                                        if (INQCompliance) {
	                                if (mem_requ_len != (byte) 0x02) {
                           			ISOException.throwIt((short) 0x6A80);                 
                                        }                           
	                             }  else {
		                  	if (mem_requ_len != (byte) 0x02 && mem_requ_len != (byte)0x04) {
                        			ISOException.throwIt((short) 0x6A80);                 
		                     	}
	                        }
                                // Ensures the requirement bytes lie inside the field before they
                                // are read. With a 4-byte value only the first two bytes are
                                // compared.
                                checkParamLength(paramOffset, mem_requ_len, paramEnd);
                                // 0xFFFF means no requirement given
    				short memory_requirements = Util.getShort(g_buffer, paramOffset);
	                          if (memory_requirements != (short) -1
                                        && memory_requirements > NativeMethods.E2P_Available()) {
		                        ISOException.throwIt((short) 0x6A84);
            	                  }
                                paramOffset += mem_requ_len;
                        	systemSpecificCodedLen -= mem_requ_len + 2;
		                break;
                                          }

	                        case (byte) 0xC7: {
                                       byte vop_req_len = g_buffer[paramOffset++];
                                       checkParamLength(paramOffset, vop_req_len, paramEnd);
                                       paramOffset += vop_req_len;
                                       systemSpecificCodedLen -= vop_req_len + 2;
	                               if (INQCompliance) {
                           	         if (vop_req_len != (byte) 0x02) {
                           			ISOException.throwIt((short) 0x6A80);
                                         }
	                               }  else {
		                  	    if (vop_req_len != (byte) 0x02 && vop_req_len != (byte)0x04) {
                        			ISOException.throwIt((short) 0x6A80);
                                            }
	                               }
                                       break;
                                }

	                        case (byte) 0xC8: {
        	                       byte vor_req_len = g_buffer[paramOffset++];
                                       checkParamLength(paramOffset, vor_req_len, paramEnd);
                                       paramOffset += vor_req_len;
                                       systemSpecificCodedLen -= vor_req_len + 2;
	                               if (INQCompliance) {
	                                   if (vor_req_len != (byte) 0x02) {
	                                       ISOException.throwIt((short) 0x6A80);
                                        }
                                    } else {
		                  	    if (vor_req_len != (byte) 0x02 && vor_req_len != (byte)0x04) {
                        			ISOException.throwIt((short) 0x6A80);
                                            }
                               }
                               break;
                                }

                                // Unknown tags inside EF are skipped after their length is
                                // bounds-checked.
                                default: {
                                       byte other_len = g_buffer[paramOffset++];
                                       checkParamLength(paramOffset, other_len, paramEnd);
                                       paramOffset += other_len;
                                       systemSpecificCodedLen -= other_len + 2;
                                       break;
                                }
                       }
    		    }
                                break;
                        }

                        default:
                                ISOException.throwIt((short) 0x6A80);
                                break;
         }
    }//end while(temp_install_param_len > 0)


	// Without delegation the token field is only read past. With delegation the token is checked
	// against the IIN and CIN found above.
	if (!delegated) {
        	readLVData(null, (short) 0, (short) 0);
        } else {
        	requestTokenVerification(iin_offset, cin_offset);
        }

        // These record the free EEPROM at the start of the load, mark the load as initialized, and
        // record the channel it runs on.
        g_short_vars[2] = NativeMethods.E2P_Available();
        installerVars[3] =  (byte) 1;
        installerVars[2] =  JCSystem.getAssignedChannel();

        g_buffer[5] =  (byte)0;
        if (apdu == null)
                g_buffer[3] =  (byte) 0;

        // The component loader is set up only after every check above has passed. Any failure
        // throws before this point, so no load is started.
        NativeMethods.comp_init();
        return (byte) 1;
    }//end processInstallForLoad()

    /**
     * A length byte of 0x80 or more is negative as a Java byte and is refused. So is any value
     * running past end: offset 20, length 10, end 28 gives 30, which fails with 0x6A80.
     */
    private static void checkParamLength(short offset, byte len, short end) {
        if (len < 0 || (short) (offset + len) > end) {
            ISOException.throwIt((short) 0x6A80);
        }
    }


}
