package com.sun.javacard.installer;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.sun.javacard.impl.AppletMgr;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public class Installer extends Component {

    private byte[] privilege;
    public static byte[] clProtocolVar;

    private boolean hasProtocolParm = false;
    // one bit per top level protocol parameter found
    private byte clpBitMask = 0x00;
    // one bit per PD/MM sub parameter found
    private byte pdBitMaskA = 0x00;
    private byte mmBitMaskA = 0x00;
    private byte pdBitMaskB = 0x00;
    private byte mmBitMaskB = 0x00; 

    private static boolean has_commInterfaceAccess_restriction = false;
    private static boolean has_commInterfaceAccess_default = false;
    private static boolean has_commInterfaceAccess_instance = false;

    private byte targetAppIndex;

    /**
   * Parses the contactless protocol parameters found in buffer, records the
   * length and offset of each value in clProtocolVar and checks the
   * communication interface access parameters.
   *
   * Returns the offset just past the parameters.
   */
    public short parseCLProtocolParameter(byte[] buffer, short valueOffset,
				       short valueLen, boolean isInsForRegCommand)
      throws ISOException {
        hasProtocolParm = true;
        short maxOffset = (short)(valueOffset+valueLen);

        clpBitMask = 0x00;
        pdBitMaskA = 0x00;
        mmBitMaskA = 0x00;
        pdBitMaskB = 0x00;
        mmBitMaskB = 0x00;
        has_commInterfaceAccess_restriction = false;
        has_commInterfaceAccess_default = false;
        has_commInterfaceAccess_instance = false;

        {
          short tempOffset = 0;
          byte tag = 0;
          byte cltag = 0;
          short len = 0;
          short templen = 0;
          short maxlen = 0;
          short limit = 0;
          byte numslots = 0;
          byte numdata = 0;

        while ( valueOffset < maxOffset) {

          tag = buffer[valueOffset++];
	  len = 0;
          templen = 0;
	  switch (tag) {

	  case (byte)0x80:

            len = readLVWithCLProtocolVar(buffer, valueOffset, (short)0, (short)3);     
	    Util.setShort(clProtocolVar,(short)0,len);
	    Util.setShort(clProtocolVar,(short)2,++valueOffset);
            clpBitMask |= 0x01;
            break;

	  case (byte)0x81:
            len = readLVWithCLProtocolVar(buffer, valueOffset, (short)1, (short)1);     
	    Util.setShort(clProtocolVar,(short)4,len);
	    Util.setShort(clProtocolVar,(short)6,++valueOffset);
            if((buffer[valueOffset] == 0x01) ||
               (buffer[valueOffset] == 0x00)) {
            } else ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            clpBitMask |= 0x02;
	    break;

          case (byte)0x83:
            len = readLVWithCLProtocolVar(buffer, valueOffset, (short)1, (short)255);     
            Util.setShort(clProtocolVar,(short)8,len);
            Util.setShort(clProtocolVar,(short)10,++valueOffset);
            clpBitMask |= 0x04;
            break;
 
	  case (byte)0x84:
            len = readLVWithCLProtocolVar(buffer, valueOffset, (short)1, (short)2);
	    Util.setShort(clProtocolVar,(short)12,len);
	    Util.setShort(clProtocolVar,(short)14,++valueOffset);
            clpBitMask |= 0x08;
            break;

          case (byte)0x86:
            len = readLVWithCLProtocolVar(buffer,valueOffset,(short)1,(short)255);
            Util.setShort(clProtocolVar,(short)32,len);
            Util.setShort(clProtocolVar,(short)34,++valueOffset);
            clpBitMask |= 0x20;
            tempOffset = valueOffset;
            maxlen = (short)( valueOffset + len);

            while( tempOffset < maxlen ) {
              tag = buffer[tempOffset++];
              numslots = buffer[tempOffset++];
              limit = (short)(tempOffset + (numslots & (short)0xFF));

              // PD 
              if (tag == (byte)0xA0)  {
                for ( ; tempOffset < limit; tempOffset += (short)(templen & (short)0xFF)) {
                  templen = 0;
                  tag = buffer[tempOffset++];
                  switch (tag) {

		  case (byte)0x80:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)11);
                    numdata = buffer[tempOffset];
                    switch(numdata) {
                    case (byte)0x00:
                    case (byte)0x04:
                    case (byte)0x07:
                    case (byte)0x0a:
                        Util.setShort(clProtocolVar,(short)36,templen);
                        Util.setShort(clProtocolVar,(short)38,tempOffset);
                        pdBitMaskA |= 0x01;
                        break;
                    // other values are skipped
                    }
                  break;

                  case (byte)0x81:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)40,templen);
                    Util.setShort(clProtocolVar,(short)42,tempOffset);
                    pdBitMaskA |= 0x02;
                    break;

                  case (byte)0x82:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)2,(short)2);
                    Util.setShort(clProtocolVar,(short)44,templen);
                    Util.setShort(clProtocolVar,(short)46,tempOffset);
                    pdBitMaskA |= 0x04;
                    break;

                  case (byte)0x83:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)17);
                    Util.setShort(clProtocolVar,(short)48,templen);
                    Util.setShort(clProtocolVar,(short)50,tempOffset);
                    pdBitMaskA |= 0x08;
                    break;

                  case (byte)0x84:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)52,templen);
                    Util.setShort(clProtocolVar,(short)54,tempOffset);
                    pdBitMaskA |= 0x10;
                    break;

                  case (byte)0x85:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)56,templen);
                    Util.setShort(clProtocolVar,(short)58,tempOffset);
                    pdBitMaskA |= 0x20;
                    break;

                  case (byte)0x86:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)3,(short)3);
                    Util.setShort(clProtocolVar,(short)60,templen);
                    Util.setShort(clProtocolVar,(short)62,tempOffset);
                    pdBitMaskA |= 0x40;
                    break;

                    default:
                      ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                  }

                }  // PD end bracket 
              }  // PD

              // MM
              if (tag == (byte)0xA1) {
                for ( ; tempOffset < limit; tempOffset += (short)(templen & (short)0xFF)) {
                  templen = 0;
                  tag = buffer[tempOffset++];
                  switch(tag) {


		  case (byte)0x80:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)11);
                    Util.setShort(clProtocolVar,(short)64,templen);
                    Util.setShort(clProtocolVar,(short)66,tempOffset);
                    mmBitMaskA |= 0x01;
                    break;

                  case (byte)0x81:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)68,templen);
                    Util.setShort(clProtocolVar,(short)70,tempOffset);
                    mmBitMaskA |= 0x02;
                    break;

                  case (byte)0x82:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)2,(short)2);
                    Util.setShort(clProtocolVar,(short)72,templen);
                    Util.setShort(clProtocolVar,(short)74,tempOffset);
                    mmBitMaskA |= 0x04;
                    break;

                  case (byte)0x83:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)17);
                    Util.setShort(clProtocolVar,(short)76,templen);
                    Util.setShort(clProtocolVar,(short)78,tempOffset);
                    mmBitMaskA |= 0x08;
                    break;

                  case (byte)0x84:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)80,templen);
                    Util.setShort(clProtocolVar,(short)82,tempOffset);
                    mmBitMaskA |= 0x10;
                    break;

                  case (byte)0x85:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                    Util.setShort(clProtocolVar,(short)84,templen);
                    Util.setShort(clProtocolVar,(short)86,tempOffset);
                    mmBitMaskA |= 0x20;
                    break;

                  case (byte)0x86:
                    templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)3,(short)3);
                    Util.setShort(clProtocolVar,(short)88,templen);
                    Util.setShort(clProtocolVar,(short)90,tempOffset);
                    mmBitMaskA |= 0x40;
                    break;

                    default:
                      ISOException.throwIt(ISO7816.SW_WRONG_DATA);
               }
             } // MM end bracket 
            } // MM
		   }
             break;
	
      case (byte)0x87:
          len = readLVWithCLProtocolVar(buffer,valueOffset,(short)1,(short)255); 
          Util.setShort(clProtocolVar,(short)92,len);
          Util.setShort(clProtocolVar,(short)94,++valueOffset);
          clpBitMask |= 0x40;
          tempOffset = valueOffset;
          maxlen = (short)(valueOffset + len);

          while( tempOffset < maxlen ) {
            tag = buffer[tempOffset++];
            numslots = buffer[tempOffset++];
            limit = (short)(tempOffset + (numslots & (short)0xFF));

            // PD 
            if (tag == (byte)0xA0)  {
                for ( ; tempOffset < limit; tempOffset += (short)(templen & (short)0xFF)) {
                templen = 0;
                tag = buffer[tempOffset++];
                switch (tag) {

                    case (byte)0x80:

                        templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)5);

                        switch(templen) {

                            case (short)0x01:
                            case (short)0x05:
                                break;

                            default:
                                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                        }  //switch(templen)
                        Util.setShort(clProtocolVar,(short)98,templen);
                        Util.setShort(clProtocolVar,(short)96,tempOffset);
                        pdBitMaskB |= 0x01;
                        continue;

                    case (byte)0x81:
                        templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);
                        Util.setShort(clProtocolVar,(short)100,templen);
                        Util.setShort(clProtocolVar,(short)102,tempOffset);
                        pdBitMaskB |= 0x02;
                        break;

                    case (byte)0x82:
                        templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)0x04,(short)0x04);
                        Util.setShort(clProtocolVar,(short)104,templen);
                        Util.setShort(clProtocolVar,(short)106,tempOffset);
                        pdBitMaskB |= 0x04;
                        break;

                    case (byte)0x83:
                        templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)17);        
                        Util.setShort(clProtocolVar,(short)108,templen);
                        Util.setShort(clProtocolVar,(short)110,tempOffset);
                        pdBitMaskB |= 0x08;
                        break;

                    case (byte)0x84:
                        templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)3,(short)3);
                        Util.setShort(clProtocolVar,(short)112,templen);
                        Util.setShort(clProtocolVar,(short)114,tempOffset);
                        pdBitMaskB |= 0x10;
                        break;
                
                    default:
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }  //switch
            }  // for
          }  //  PD

            // MM
          if ( tag == (byte)0xA1) {
              for ( ; tempOffset < limit; tempOffset += (short)(templen & (short)0xFF)) {
                  tag = buffer[tempOffset++];
                  templen = 0;
                  switch(tag) 
                  {
                      case (byte)0x80:

                          templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)5);
                          switch(templen) {
                          case (short)0x01:
                          case (short)0x05: {
                              break;
                          }

                          default:
                              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                          }  
                          Util.setShort(clProtocolVar,(short)116,templen);
                          Util.setShort(clProtocolVar,(short)118,tempOffset);
                          mmBitMaskB |= 0x01;
                          break;

                      case (byte)0x81: {
                          templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)1);  
                          Util.setShort(clProtocolVar,(short)120,templen);
                          Util.setShort(clProtocolVar,(short)122,tempOffset);
                          mmBitMaskB |= 0x02;
                          break;
                      }
                      case (byte)0x82: {
                          templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)0x04,(short)0x04);
                          Util.setShort(clProtocolVar,(short)124,templen);
                          Util.setShort(clProtocolVar,(short)126,tempOffset);
                          mmBitMaskB |= 0x04;
                          break;
                      }
                      case (byte)0x83: {
                          templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)1,(short)17);
                          Util.setShort(clProtocolVar,(short)128,templen);
                          Util.setShort(clProtocolVar,(short)130,tempOffset);
                          mmBitMaskB |= 0x08;
                          break;
                      }
                      case (byte)0x84: {
                          templen = readLVWithCLProtocolVar(buffer,tempOffset++,(short)3,(short)3);
                          Util.setShort(clProtocolVar,(short)132,templen);
                          Util.setShort(clProtocolVar,(short)134,tempOffset);
                          mmBitMaskB |= 0x10;
                          break;
                      }

                    default: {
                        ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                    }
                  }  //switch 
             }
         }
      }
            break;

	  case (byte)0xA2:
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            break;

      case (byte)0xA5:

        templen = len = readLVWithCLProtocolVar(buffer,valueOffset,(short)1,(short)255);
        Util.setShort(clProtocolVar,(short)16,len);
        Util.setShort(clProtocolVar,(short)18,++valueOffset);
        tempOffset = valueOffset;

        clpBitMask |= 0x10;

        // three-byte entries; unknown tags are skipped
        while ( templen > 0 ) {
            cltag = buffer[tempOffset++];
              switch(cltag) {
                  case (byte)0x80:
                      has_commInterfaceAccess_restriction = true;
                      Util.setShort(clProtocolVar, (short)20, (short)(buffer[tempOffset++] & 0x00FF));
                      Util.setShort(clProtocolVar, (short)22, tempOffset++);
                      break;
                  case (byte)0x81:
                      has_commInterfaceAccess_default = true;
                      Util.setShort(clProtocolVar, (short)24, (short)(buffer[tempOffset++] & 0x00FF));
                      Util.setShort(clProtocolVar, (short)26, tempOffset++);
                      break;
                  case (byte)0x82:
                      has_commInterfaceAccess_instance = true;
                      Util.setShort(clProtocolVar, (short)28, (short)(buffer[tempOffset++] & 0x00FF));
                      Util.setShort(clProtocolVar, (short)30, tempOffset++);
                      break;
                  default:
                      break;
              }
            templen = (short)(templen - (short)3);
        }

        byte sd = getSDIndex();
        if (!isInsForRegCommand && ((privilege[0] & (byte)0x80) == (byte)0x80)) {
          // the requested restriction must not exceed the one of the security domain
          if (has_commInterfaceAccess_restriction) {
            short restrictParam = (short)(buffer[Util.getShort(clProtocolVar, (short)22)] & 0x00FF); // load the commInterfaceAccessRestriction param
            short restrictParam_upSD = GlobalMgr.getRegistryEntry(AppletMgr.getSecurityDomain(sd)).getCommIFAccessRestrict();
            if (restrictParam_upSD != (short)(restrictParam_upSD | restrictParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
          }
          if (has_commInterfaceAccess_default) {
            short restrictParam;
            if (has_commInterfaceAccess_restriction) {
              restrictParam = (short)(buffer[Util.getShort(clProtocolVar, (short)22)] & 0x00FF);
            } else {
              restrictParam = GlobalMgr.getRegistryEntry(AppletMgr.getSecurityDomain(sd)).getCommIFAccessRestrict();
            }
            short defaultParam = (short)(buffer[Util.getShort(clProtocolVar, (short)26)] & 0x00FF);
            if (restrictParam != (short)(restrictParam | defaultParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
          }
          if (has_commInterfaceAccess_instance) {
            short restrictParam;
            if (has_commInterfaceAccess_restriction) {
              restrictParam = (short)(buffer[Util.getShort(clProtocolVar, (short)22)] & 0x00FF);
            } else {
              restrictParam = GlobalMgr.getRegistryEntry(AppletMgr.getSecurityDomain(sd)).getCommIFAccessRestrict();
            }
            short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
            if (restrictParam != (short)(restrictParam | instanceParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
          }
        } else if (!isInsForRegCommand && ((privilege[0] & (byte)0x80) != (byte)0x80)) {
          // without that privilege bit only the instance parameter may be given
          if (has_commInterfaceAccess_restriction || has_commInterfaceAccess_default) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
          }
          if (has_commInterfaceAccess_instance) {
              short restrictParam = GlobalMgr.getRegistryEntry(AppletMgr.getSecurityDomain(sd)).getCommIFAccessRestrict();
              short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
              if (restrictParam != (short)(restrictParam | instanceParam)) {
                  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
              }
          }
        }


        AppletMgr.getPrivilege(targetAppIndex, AppletMgr.privilege);
        if (isInsForRegCommand && ((AppletMgr.privilege[0] & (byte)0x80) == (byte)0x80)) {
          if (has_commInterfaceAccess_restriction && has_commInterfaceAccess_default) {
            short restrictParam = (short)(buffer[Util.getShort(clProtocolVar, (short)22)] & 0x00FF); // load the commInterfaceAccessRestriction param
            short defaultParam = (short)(buffer[Util.getShort(clProtocolVar, (short)26)] & 0x00FF);
            if (restrictParam != (short)(restrictParam | defaultParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            if (has_commInterfaceAccess_instance) {
                short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
                if (restrictParam != (short)(restrictParam | instanceParam)) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
          }
          if (has_commInterfaceAccess_restriction && !has_commInterfaceAccess_default) {
            short restrictParam = (short)(buffer[Util.getShort(clProtocolVar, (short)22)] & 0x00FF); // load the commInterfaceAccessRestriction param
            short defaultParam = GlobalMgr.getRegistryEntry(targetAppIndex).getCommIFAccessDefault();
            if (restrictParam != (short)(restrictParam | defaultParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            if (has_commInterfaceAccess_instance) {
                short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
                if (restrictParam != (short)(restrictParam | instanceParam)) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
          }
          if (!has_commInterfaceAccess_restriction && has_commInterfaceAccess_default) {
            short restrictParam = GlobalMgr.getRegistryEntry(targetAppIndex).getCommIFAccessRestrict();
            short defaultParam = (short)(buffer[Util.getShort(clProtocolVar, (short)26)] & 0x00FF);
            if (restrictParam != (short)(restrictParam | defaultParam)) {
              ISOException.throwIt(ISO7816.SW_WRONG_DATA);
            }
            if (has_commInterfaceAccess_instance) {
                short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
                if (restrictParam != (short)(restrictParam | instanceParam)) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
          }
          if (!has_commInterfaceAccess_restriction && !has_commInterfaceAccess_default) {
            short restrictParam = GlobalMgr.getRegistryEntry(targetAppIndex).getCommIFAccessRestrict();
            GlobalMgr.getRegistryEntry(targetAppIndex).getCommIFAccessDefault();
            if (has_commInterfaceAccess_instance) {
                short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
                if (restrictParam != (short)(restrictParam | instanceParam)) {
                    ISOException.throwIt(ISO7816.SW_WRONG_DATA);
                }
            }
          }
        } else if (isInsForRegCommand && ((AppletMgr.privilege[0] & (byte)0x80) != (byte)0x80)) {
          if (has_commInterfaceAccess_restriction || has_commInterfaceAccess_default) {
            ISOException.throwIt(ISO7816.SW_WRONG_DATA);
          }
          if (has_commInterfaceAccess_instance) {
              short restrictParam = GlobalMgr.getRegistryEntry(AppletMgr.getSecurityDomain(targetAppIndex)).getCommIFAccessRestrict();
              short instanceParam = (short)(buffer[Util.getShort(clProtocolVar, (short)30)] & 0x00FF);
              if (restrictParam != (short)(restrictParam | instanceParam)) {
                  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
              }
          }
        }
        break;

        default:
                ISOException.throwIt(ISO7816.SW_WRONG_DATA);
              break;

        }  // switch
        valueOffset += (short)(len & (short)0xFF);
    }  // while
  } // braces

      if ( valueOffset != maxOffset){
          ISOException.throwIt(ISO7816.SW_WRONG_DATA);
      }
      return maxOffset;
  }
}
