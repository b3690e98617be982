package com.sun.javacard.installer;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.sun.javacard.impl.AppletMgr;
import com.sun.javacard.impl.GarbageCollector;
import com.sun.javacard.impl.PackageEntry;
import com.sun.javacard.impl.PackageMgr;
import com.sun.javacard.impl.PrivAccess;
import com.sun.javacard.impl.Profile;
import com.sun.javacard.impl.SecurityDomain;
import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public class Installer extends Component {
  private byte[] privilege;
  private ISDInterface isd;

  private static byte[] currentSDContext;
  // Offsets and lengths of the parsed contactless protocol parameters in g_buffer,
  // read by clProtocolRegister and clProtocolTypeBRegister.
  public static byte[] clProtocolVar;
  private byte clpBitMask, pdBitMaskA, mmBitMaskA, pdBitMaskB, mmBitMaskB;
  private boolean has_Tag_Head_App;
  private byte headAppID;

  public void clProtocolTypeBRegister(byte index, byte typeABitMask, boolean isProtocolData)
  {
	byte initBit=1;
	
	for(byte count=0;count<5;count++)
	{
		byte maskedTag=(byte)(typeABitMask & (initBit<<count));
		if(maskedTag!=0)
		{
			switch(maskedTag)
			{
				case 0x01:
					if(isProtocolData)
						GlobalMgr.getGPREntry(index).setProtocolDataB((short)0,g_buffer,(short)(Util.getShort(clProtocolVar,(short)96)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)98)&(short)0xff));
					else
						GlobalMgr.getGPREntry(index).setManMaskB((short)0,g_buffer,(short)(Util.getShort(clProtocolVar,(short)118)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)116)&(short)0xff));
				break;
				case 0x02:
					if(isProtocolData)
						GlobalMgr.getGPREntry(index).setProtocolDataB((short)5,g_buffer,(short)(Util.getShort(clProtocolVar,(short)102)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)100)&(short)0xff));
					else
						GlobalMgr.getGPREntry(index).setManMaskB((short)5,g_buffer,(short)(Util.getShort(clProtocolVar,(short)122)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)120)&(short)0xff));
				break;
				case 0x04:
					if(isProtocolData)
						GlobalMgr.getGPREntry(index).setProtocolDataB((short)6,g_buffer,(short)(Util.getShort(clProtocolVar,(short)106)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)104)&(short)0xff));
					else
						GlobalMgr.getGPREntry(index).setManMaskB((short)6,g_buffer,(short)(Util.getShort(clProtocolVar,(short)126)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)124)&(short)0xff));
				break;
				case 0x08:
					if(isProtocolData)
						GlobalMgr.getGPREntry(index).setProtocolDataB((short)10,g_buffer,(short)(Util.getShort(clProtocolVar,(short)110)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)108)&(short)0xff));
					else
						GlobalMgr.getGPREntry(index).setManMaskB((short)10,g_buffer,(short)(Util.getShort(clProtocolVar,(short)130)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)128)&(short)0xff));
				break;
				case 0x10:
					if(isProtocolData)
						GlobalMgr.getGPREntry(index).setProtocolDataB((short)27,g_buffer,(short)(Util.getShort(clProtocolVar,(short)114)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)112)&(short)0xff));
					else
						GlobalMgr.getGPREntry(index).setManMaskB((short)27,g_buffer,(short)(Util.getShort(clProtocolVar,(short)134)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)132)&(short)0xff));
				break;
			}
		}
	}
  }

  public void clProtocolRegister(byte appIndex,boolean isInsForRegCommand)
  {
	boolean isRoot=false;
	boolean sameIndex=false;
	boolean isSDUpdate=false;
	boolean isISD=false;
	byte notInHierarchy=0;

	if(isInsForRegCommand)
	{
		notInHierarchy = (byte)(AppletMgr.isInHierarchy(getSDIndex(), appIndex) & 0xFF);
		sameIndex = (appIndex == getSDIndex());
		isRoot = (AppletMgr.getSecurityDomain(appIndex) == appIndex);
		AppletMgr.getPrivilege(appIndex, AppletMgr.privilege);
		isSDUpdate = ((AppletMgr.privilege[0] & (byte) 0x80) == (byte) 0x80);
		isISD = (getSDIndex() == (byte) 1);

		if(isSDUpdate)
		{
			if(!isISD) /* Only ISD can update SDs */
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			if(notInHierarchy==0 && !isRoot) /* Only parent can update children */
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		}
		else if(notInHierarchy==0) /* Non SD Update can call either SD itself or child */
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

		if(sameIndex && !isISD) /* Only ISD can update itself */
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);

		commInterfaceAccessConfig(appIndex,isInsForRegCommand);
	}
		 
		 //Now checking for CL assigned protocol tag
		if(((byte)(clpBitMask & 0x01)) == (byte)0x01)
		{
			if((Util.getShort(clProtocolVar,(short)0) & (short)0xff)!=0)
			  GlobalMgr.getRegistryEntry(appIndex).setAssignedProtocol(g_buffer,(short)(Util.getShort(clProtocolVar,(short)2)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)0)&(short)0xff));
		}
		if(((byte)(clpBitMask & 0x08)) == (byte)0x08)
		{
			if((Util.getShort(clProtocolVar,(short)12)& (short)0xff)==1)
			{
				short offset=(short)(Util.getShort(clProtocolVar,(short)14)& (short)0xff);
				byte value=(byte)g_buffer[offset];
				GlobalMgr.getRegistryEntry(appIndex).setContinousProcess(value);
			}
		}
		  else if (!isInsForRegCommand) {
			GlobalMgr.getRegistryEntry(appIndex).setContinousProcess((byte)1);
		  }
		//Now checking for Recognition algorithm tag
		if(((byte)(clpBitMask & 0x04)) == (byte)0x04)
		{
			GlobalMgr.getRegistryEntry(appIndex).setRecognitionAlgo(g_buffer,(short)(Util.getShort(clProtocolVar,(short)10)&(short)0xff),(short)(Util.getShort(clProtocolVar,(short)8)&(short)0xff));
	  }

	  // Without parsed type A/B data outside a register command, the data comes from
	  // the head application or from the current protocol parameters.
	  if(((byte)(clpBitMask & 0x20)) == (byte)0x20)
	  {
		  clProtocolTypeARegister(appIndex,pdBitMaskA,true);
		  clProtocolTypeARegister(appIndex,mmBitMaskA,false);
		  if(isInsForRegCommand)
			GlobalMgr.currenProtocolCompAppUpdate(appIndex,(byte)0x01);
	  }
	  else if (!isInsForRegCommand) {
	  	if(has_Tag_Head_App && (headAppID!=(byte)0xff) && ((byte)(GlobalMgr.getGPREntry(appIndex).getAssignedProtocol() & (byte)0x01)==(byte)0x81))
	  	{
	  	  GlobalMgr.getGPREntry(appIndex).setProtocolDataA((short)0,GlobalMgr.getRegistryEntry(headAppID).getProtocolDataA(),(short)0,(short)36);
	  	  GlobalMgr.getGPREntry(appIndex).setManMaskA((short)0,GlobalMgr.getRegistryEntry(headAppID).getManMaskA(),(short)0,(short)36);
	  	}
		else
		  AppletMgr.getCurrentProtocolParameter((byte) 1, GlobalMgr.getCLRegistryEntry(appIndex).CL_PDA, (short)0, GlobalMgr.getCLRegistryEntry(appIndex).CL_MMA, (short)0);
	  }

	  if(((byte)(clpBitMask & 0x40)) == (byte)0x40)
	  {
		  clProtocolTypeBRegister(appIndex,pdBitMaskB,true);
		  clProtocolTypeBRegister(appIndex,mmBitMaskB,false);
		  if(isInsForRegCommand)
			GlobalMgr.currenProtocolCompAppUpdate(appIndex,(byte)0x02);
	  }
	  else if (!isInsForRegCommand) {
	  	if(has_Tag_Head_App && (headAppID!=(byte)0xff) && ((byte)(GlobalMgr.getGPREntry(appIndex).getAssignedProtocol() & (byte)0x02)==(byte)0x82))
	  	{
	  	  GlobalMgr.getGPREntry(appIndex).setProtocolDataB((short)0,GlobalMgr.getRegistryEntry(headAppID).getProtocolDataB(),(short)0,(short)30);
	  	  GlobalMgr.getGPREntry(appIndex).setManMaskB((short)0,GlobalMgr.getRegistryEntry(headAppID).getManMaskB(),(short)0,(short)30);
	  	}
		else
		  AppletMgr.getCurrentProtocolParameter((byte) 2, GlobalMgr.getCLRegistryEntry(appIndex).CL_PDB, (short)0, GlobalMgr.getCLRegistryEntry(appIndex).CL_MMB, (short)0);
	  }

	  setActivationState(isISD,sameIndex,appIndex,isInsForRegCommand);
 }

 private void verifyPrivilege(byte[] privilege, byte foundPkgID, boolean makeSelectable) {
	// b7 of byte 1 without b8 of byte 1 is rejected
	if((privilege[0] & (byte)0xC0) == (byte)0x40) {
	  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	}
	  if(((privilege[0] & (byte)0x04) == (byte)0x04))
	  {
		  if(!makeSelectable) //Applet must be selectable.
		  {
			  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		  }
		  if(!AppletMgr.checkDefaultSelectedPriv())
		  {
			  ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		  }
	  }


	  if((privilege[0] & (byte)0x01) == (byte)0x01)
	  {
		  if((privilege[0] & (byte)0x80) != (byte)0x80) // if b1 is "1", b8 must be "1"
		  {
			  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		  }
	  }
	  // Only the ISD can grant these privileges
	  if((getSDIndex() != (byte)1) &&
			  (((privilege[0] & (byte)0x01) == (byte)0x01) || ((privilege[1] & (byte)0x5C) != (byte)0x00)) // (d & b1 == '1') || (d & b3b4b5b7 != b00)
		  )
	  {
		  ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	  }

	  if(((privilege[1] & (byte)0x20) == (byte)0x20) || ((privilege[2] & (byte)0x80) == (byte)0x80)) //if b6 of Privilege Byte 2 or b8 of Privilege Byte 3 is "1"
	  {
			if((privilege[1] & (byte)0x40) != (byte)0x40) //b7 of Privilege Byte 2 must be "1"
			{
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
	  }

	// these privileges need the Security Domain privilege (b8 of byte 1)
	if((privilege[0] & (byte)0x80) != -128) {
	  if((privilege[0] & (byte)0x20) != (byte)0 ||
		  (privilege[1] & (byte)0x70) != (byte)0 ||
		  (privilege[2] & (byte)0xC0) != (byte)0) {
		  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	  }
	}

	  if(((byte)(privilege[2] & (byte)0x20) == (byte)0x20) && AppletMgr.hasCRSApplication) // b6 of Priv Byte 3 is refused while a CRS application exists
	  {
		  ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	  }

	  // b2 of Priv Byte 2 is only granted while the ISD is the final application
	  if(((privilege[1] & (byte)0x02)== (byte)0x02) && (isd.getFinalAppIndex() != 1))
	  {
		  ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	  }

	  // b8 of Priv Byte 3 needs the ISD as receipt generator
	  if(((privilege[2] & (byte)0x80) == -128) && (getReceiptGenIndex() != 1)) {
		ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
	  }
  } // end of verifyPrivilege()

  private static void checkNestedLength(byte length, short headerLen, byte available) {
	if (length < 0 || (short)(headerLen + length) > available) {
	  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	}
  }

  /* buffer offset 5+:
   * '4F' <AID length> <AID> [delete parameters]
   * delete parameters: '9E' delete token, 'B6' control reference template
   **/

  public short processDelete(APDU apdu) {

	  // Confirm DELETE is available
	  if(!checkInstallFuncAvailable((byte) 1))
	  {
		  ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
	  }
	  byte currentSDIndex =1;
	  boolean hasDeleteParam = false;
	  if(getSDIndex()!=1) {
		currentSDIndex =getSDIndex();
		AppletMgr.getPrivilege(currentSDIndex, AppletMgr.privilege);
		if((AppletMgr.privilege[1] & (byte) 0x40) != (byte) 0x40) { // without "Authorized Management"
		  hasDeleteParam = ((apdu==null)?(currentSDContext[0]):(currentSDIndex))!=1; // is delegated management
		}
	  } else {
		hasDeleteParam = ((apdu==null)?(currentSDContext[0]):(getSDIndex()))!=1;
	  }

	  byte[] buffer = (apdu==null)?g_buffer:apdu.getBuffer();
	  byte temp_tag;
	  short g_max;
	  short paramOffset;
	  byte aidLen;
	  byte associatedSDIndex;
	  byte acceptDelete;
	  boolean acceptable=false;
	  boolean deleteRelatedObject = false;
	  boolean deleteCumulativeObject = false;
	  boolean isPackage = false;
	  byte objId;
	  byte index;
	  byte deleteParamLen;
	  short remained_delParam_len;

	  // P1 must be "00"
	  if(buffer[2] != (byte)0x00) {
		ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
	  }

	  // P2
	  // 00	no specific processing requested
	  // 80	deletion of object(s) related to the specified object must also be deleted(related delete)
	  // 40	the object and TLV objects related to it must be deleted only if it does not contains any other Executable Load File (cumulative delete)
	  // Other	RFU
	  switch(buffer[3]) {
		case (byte)0x00: // no specific processing requested
		  deleteRelatedObject = false;
		  deleteCumulativeObject = false;
		  break;
		case (byte)0x80: // related delete
		  deleteRelatedObject = true;
		  deleteCumulativeObject = false;
		  break;
		case (byte)0x40: // cumulative delete
		  // Confirm DELETE_CUMULATIVE is available
		  if(currentSDIndex != 1 && (AppletMgr.privilege[1] & (byte)0x10) != (byte)0x10)
		  {
		  	ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		  }
		  deleteRelatedObject = false;
		  deleteCumulativeObject = true;
		  break;
		default: // RFU
		  ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
	  } // end of P2

	  // Lc
	  g_max = (short) (buffer[4]&(short)0xFF);
	  g_max += (short) 5; // APDU Header 5bytes

	  // AID Tag
	  if(buffer[5] != (byte)0x4F) {
		ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	  }

	  // AID Length
	  aidLen = buffer[6];

	  if(!((aidLen >= 5) && (aidLen <= 16)) || (g_max < (short)(7 + aidLen))) {
		ISOException.throwIt(ISO7816.SW_WRONG_DATA);
	  }

	  // find Applet matches to AID
	  objId = AppletMgr.findApplet(buffer,(short)7,aidLen);

	  // confirm cumulative delete command is sent to SecurityDomain
	  if(deleteCumulativeObject && (objId==-1 || AppletMgr.getSecurityDomain(objId)!=objId)) {
	    ISOException.throwIt((short) 0x6A88);
	  }

	  /* Find DeleteParam TAG */
	  paramOffset = (short)(7 + aidLen);

	  //buffer[4] = Lc , 2 = AID TAG(1byte) + AID Length(1byte)
	  remained_delParam_len = (short) ((short) (buffer[4] & 0xFF) - (short) 2 - aidLen);

	  byte crtParamTag = 0;
	  byte crtTokenParamLen = 0;
	  short delTokenLen = 0;
	  byte lenOfTokenLenAndTag = 0;
	  short iin_offset = 0;
	  short cin_offset = 0;

	while(remained_delParam_len > 0) {
		temp_tag = buffer[paramOffset++];

		switch (temp_tag) {
			case (byte) 0x9E: // delete token
				// paramOffset stays at the token value, which is passed on for verification
				delTokenLen = (short) (buffer[paramOffset++] & 0xFF);
				if (delTokenLen < 128) {
					remained_delParam_len -= (2 + delTokenLen);
					lenOfTokenLenAndTag = 2;
				} else if (delTokenLen == 129) {
					delTokenLen = (short) (buffer[paramOffset++] & 0xFF);
					remained_delParam_len -= (3 + delTokenLen);
					lenOfTokenLenAndTag = 3;
				} else {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				if (remained_delParam_len < 0) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				break;

			case (byte) 0xB6: // control reference template
				crtTokenParamLen = buffer[paramOffset++];
				if (crtTokenParamLen < 0) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				remained_delParam_len -= (2 + crtTokenParamLen);
				if (remained_delParam_len < 0) {
					ISOException.throwIt(ISO7816.SW_WRONG_DATA);
				}
				while(crtTokenParamLen > 0) { // the template holds its own TLVs, so another parser is needed.
					crtParamTag = buffer[paramOffset++];
					switch (crtParamTag) {
						//Tok IIN Sq
						case 0x42:
							iin_offset = paramOffset;
							deleteParamLen = buffer[paramOffset++];
							checkNestedLength(deleteParamLen, (short) 2, crtTokenParamLen);
							paramOffset += deleteParamLen;
							crtTokenParamLen -= (2 + deleteParamLen);
							break;
						//Tok CIN Sq
						case 0x45:
							cin_offset = paramOffset;
							deleteParamLen = buffer[paramOffset++];
							checkNestedLength(deleteParamLen, (short) 2, crtTokenParamLen);
							paramOffset += deleteParamLen;
							crtTokenParamLen -= (2 + deleteParamLen);
							break ;
						//Token ID
						case (byte)0x93:
							deleteParamLen = buffer[paramOffset++];
							checkNestedLength(deleteParamLen, (short) 2, crtTokenParamLen);
							paramOffset += deleteParamLen;
							crtTokenParamLen -= (2 + deleteParamLen);
							break ;
						default:
							if (Util.getShort(buffer, paramOffset) == (short) 0x5F02) {
								deleteParamLen = buffer[paramOffset++];
								checkNestedLength(deleteParamLen, (short) 3, crtTokenParamLen);
								paramOffset += deleteParamLen;
								crtTokenParamLen -= (3 + deleteParamLen);
							} else {
								ISOException.throwIt(ISO7816.SW_WRONG_DATA);
							}
							break;
					}
				}
				break;
			default:
				ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		}
	} // end of Delete Params

	  // delegated management: the delete token has to be verified
	  if(hasDeleteParam) {
		requestTokenVerification(buffer,paramOffset,delTokenLen,lenOfTokenLenAndTag,iin_offset,cin_offset);
	  }

	  if(deleteCumulativeObject) {
		processCumulativeDelete(buffer, objId);
	  }
	  else {
		// copy the AID with its length prefix to offset 100 for the receipt
		if(currentSDIndex != 1 && (AppletMgr.privilege[1] & (byte)0x40) != (byte)0x40 && Profile.SUPPORT_RECEIPT && hasDeleteParam) {
		  Util.arrayCopyNonAtomic(buffer, (short)7, buffer,(short)101, aidLen);
		  buffer[100] = aidLen;
		}

		acceptable=false;
		if(objId==-1) {  // not an applet, look for a package
		  objId = PackageMgr.findPkgID(buffer,(short)7,aidLen);

		  if(objId < 1) {
			ISOException.throwIt((short) 0x6A88); // AID is not found in PackageDB or AppletDB
		  }

		  associatedSDIndex = PackageMgr.getSecurityDomain(objId);
		  isPackage=true;
		} else {
		  if(objId==(byte)1) {	// ISD selected
			ISOException.throwIt((short) 0x6A88);
		  }

		  associatedSDIndex = AppletMgr.getSecurityDomain(objId);
		}
		// confirm if it is available to delete
		acceptDelete = (byte) (AppletMgr.getAcceptDelete(associatedSDIndex) & 0xFF);
		if(associatedSDIndex!=currentSDIndex) {
		  AppletMgr.getPrivilege(currentSDIndex,AppletMgr.privilege);
		  if((AppletMgr.privilege[1] & (byte)0x10) == (byte)0x10) { // privilege can delete by force
			acceptable = true;
		  }
		  else {
			acceptable= checkOperationAvailable(acceptDelete,associatedSDIndex,currentSDIndex);
		  }

		  if(!acceptable) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		  }
		} // end if(associatedSDIndex!=currentSDIndex)
		AppletMgr.setDeleteFlag(true);

		if(isPackage) {
		  PackageEntry[] f_pkgTable = PackageMgr.getPackageEntry();
		  byte referecedELF = f_pkgTable[objId].getReferenceELFIndex();
		  boolean deleteReferencedELF = false;

		  if(referecedELF != -1) {
			deleteReferencedELF = true;
		  }
		  handlePackageDeletion(buffer, objId, deleteRelatedObject, false);
		  if(deleteReferencedELF) {
			if(f_pkgTable[referecedELF] != null && f_pkgTable[referecedELF].isLogicallyDeleted()) {
			  handlePackageDeletion(buffer, referecedELF, false, false);
			} else {
			  ISOException.throwIt(ISO7816.SW_WRONG_DATA);
			}
		  }
		} else {
		  if(deleteRelatedObject) {
			ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
		  }

		  AppletMgr.getPrivilege(objId,AppletMgr.privilege);
		  if((AppletMgr.privilege[0] & (byte)0x01) == (byte)0x01) {
			ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		  }

		  if((AppletMgr.privilege[1] & (byte)0x02) == (byte)0x02) {
			AppletMgr.setFinalApplication((byte) 0x01); // FinalApp goes back to the ISD
			isd.setFinalAppIndex((byte)0x01);
		  } // end of confirming FinalApp privilege checking

		  /* Confirm whether deleted applet is SecurityDomain */
		  if((AppletMgr.privilege[0] & (byte)0x80) == (byte)0x80) {
			PackageEntry[] f_pkgTable = PackageMgr.getPackageEntry();
			for(short i =0 ; i<127;i++) {
			  if(f_pkgTable[i] != null && objId == f_pkgTable[i].getSDIndex()) {
				ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
			  }
			}

			byte count = AppletMgr.getLastIndexOfInstalledApplets();

			if(objId == associatedSDIndex) {	// self delete
			  for (index = (byte)0; index <= count; index++) {
				if(!AppletMgr.isNullEntry(index) && index!=(byte)1 && objId!=index) { // avoid ISD, null entry, selected Applet itself
				  if(objId == GlobalMgr.getRegistryEntry(index).getRootIndex()) {
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
				  }
				}
			  }
			} else {
			  for(index = (byte)0; index<=count ; index++) {
				if(!AppletMgr.isNullEntry(index) && index!=(byte)1 && objId!=index) { // avoid ISD, null entry, selected Applet itself
				  if(AppletMgr.isAncestor(objId,index,count)) {
					ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
				  }
				}
			  }
			}
		  } // end of confirming SecurityDomain privilege checking

		  handleAppletDeletion(buffer,objId, false);
		}

		if (Profile.POSTPONE_GC) {
		  PrivAccess.setGCRequestedFlag((byte)1);
		} else {
		  GarbageCollector.doGC();
		  if(!GarbageCollector.markObjects(false))
		  {
		     ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
		  }
		  GarbageCollector.doGC();
		}
	  }
	  AppletMgr.setDeleteFlag(false);

	  if(Profile.SUPPORT_RECEIPT && hasDeleteParam) {
		return (((SecurityDomain)AppletMgr.getAppletInstance(getReceiptGenIndex())).constructConfirmationStructure(buffer,(short)100, (short)(aidLen+1)));
	  } else {
		buffer[5] = (byte)0;
		if(apdu==null) {
		  buffer[3] = (byte) 0;
		}
		return 1;
	  }
  }
}
