/*
 * Declares one holder of static native entry points, through which Java code reaches file,
 * toolkit, menu, event, timer, over-the-air and key operations whose work is done outside Java by
 * the runtime. No method has a Java body and the class keeps no fields, so the Java side shares no
 * state and enforces no call order; any such ordering lives in the native implementation. The
 * throws clauses record which exception types an entry may raise. Methods that take an array with
 * an offset and length mostly list NullPointerException and ArrayIndexOutOfBoundsException
 * alongside the domain exceptions.
 */
package com.caltevio.uicc;

import javacard.framework.AID;
import javacard.framework.SystemException;
import javacard.framework.TransactionException;

import sim.access.SIMViewException;

import uicc.access.UICCException;
import uicc.access.fileadministration.AdminException;
import uicc.toolkit.ToolkitException;
import uicc.usim.suci.SUCICalculator;

/**
 * No constructor is declared, so Java supplies a public no-argument one, but every member is
 * static; an instance carries nothing, and calls go through the class name.
 */
public class UICCNativeMethods {
  /**
   * Of the three select overloads, only this one returns a short and takes a destination buffer
   * with offset and length, listing the two array exceptions besides UICCException and
   * SIMViewException.
   */
  public static native short select(short fileId, byte[] buffer, short offset, short length, byte flag)
          throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException, SIMViewException;
  /**
   * The overload is chosen at compile time by argument types. select(fid, (byte) 0) with a short
   * fid binds here, while select((byte) 0x3F, (byte) 0x00) binds to the two-byte form below. An
   * int literal as the first argument fits neither without a cast, because method invocation never
   * narrows int.
   */
  public static native void select(short fileId, byte flag)
          throws UICCException, SIMViewException;
  /**
   * Unlike the other two select forms, this one lists UICCException but not SIMViewException.
   */
  public static native void select(byte high, byte low)
          throws UICCException;
  /**
   * Takes only a buffer, offset and length, with no file id, and returns a short.
   */
  public static native short status(byte[] buffer, short offset, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException, SIMViewException;

  /**
   * readBinary and updateBinary share one parameter list, but only the read returns a short and
   * lists SIMViewException.
   */
  public static native short readBinary(short fileId, byte[] buffer, short offset, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException, SIMViewException;
  public static native void updateBinary(short fileId, byte[] buffer, short offset, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

  /**
   * readRecord and updateRecord put a byte flag and a short index between the file id and the
   * buffer triple; as with the binary pair, only the read returns a value and lists
   * SIMViewException.
   */
  public static native short readRecord(short fileId, byte flag, short index, byte[] buffer, short offset, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException, SIMViewException;
  public static native void updateRecord(short fileId, byte flag, short index, byte[] buffer, short offset, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

  /**
   * Takes a byte buffer with its own offset and length, plus a short array, pattern, with offset2
   * and length2. No throws clause appears, but runtime exceptions can propagate whether or not a
   * clause lists them.
   */
  public static native short searchRecord(byte target, byte flag, short offset, short length, byte[] buffer, short bufferOffset, short bufferLength, short[] pattern, short offset2, short length2);
  /**
   * No length is passed for eBuffer, only a start offset, so the caller must size that array from
   * knowledge outside this signature.
   */
  public static native short increase(byte[] buffer, short offset, short length, byte[] eBuffer, short eOffset)
          throws NullPointerException, ArrayIndexOutOfBoundsException, UICCException;

  /**
   * activateFile and deactivateFile take a byte, unlike the short file ids used by select,
   * readBinary and deleteFile, so passing a short id needs a cast that drops its high byte.
   */
  public static native void deactivateFile(byte fileId)
          throws UICCException;
  public static native void activateFile(byte fileId)
          throws UICCException;

  /**
   * deleteFile, createFile and resizeFile all list TransactionException. createFile and resizeFile
   * take a plain Object, so the compiler does not check what kind of object is passed.
   */
  public static native void deleteFile(short fileId)
          throws UICCException, TransactionException;
  public static native void createFile(Object file)
          throws NullPointerException, UICCException, AdminException, TransactionException;
  public static native void resizeFile(Object file)
          throws NullPointerException, UICCException, AdminException, TransactionException;

  /**
   * initHandlerBuffer and saveReferenceOfInternalTLVBuffer take no handler id, unlike the methods
   * that follow, which take a byte handler or handlerID first.
   */
  public static native void initHandlerBuffer(byte length);
  public static native void saveReferenceOfInternalTLVBuffer(byte[] buffer, short offset);
  /**
   * compareValue returns a byte, while the copy methods below return a short. Every method through
   * appendTLV lists ToolkitException, meaning the uicc.toolkit class imported above.
   */
  public static native byte compareValue(byte handlerID, short offset1, byte[] buffer, short offset2, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  /**
   * This copy(byte, ...) and copy(short, ...) further down differ only in their first parameter
   * type, so copy((byte) h, buf, off, len) binds here and copy(evt, buf, off, len) with a short
   * evt binds to the other.
   */
  public static native short copy(byte handlerID, byte[] buffer, short offset, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native short copyValue(byte handlerID, short offset1, byte[] buffer, short offset2, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native short copyToHandler(byte handlerID, short offset, byte[] buffer, short offset2, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  /**
   * copyToBuffer places a short named length before the buffer, then offset2 and length2 for the
   * buffer itself.
   */
  public static native short copyToBuffer(byte handlerID, short length, byte[] buffer, short offset2, short length2)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  /**
   * The overloads differ in count: four arguments bind here, seven bind to the next, and only this
   * form lists exceptions.
   */
  public static native short findAndCopyValue(byte handlerID, byte flag, byte[] buffer, short offset)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native short findAndCopyValue(byte handlerID, byte flag1, byte flag2, short offset1, byte[] buffer, short offset2, short length)
  ;
  /**
   * Same four- and seven-argument split as findAndCopyValue, returning a byte; here both forms
   * list the array and toolkit exceptions.
   */
  public static native byte findAndCompareValue(byte handlerID, byte flag, byte[] buffer, short offset)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native byte findAndCompareValue(byte handlerID, byte flag1, byte flag2, short offset1, byte[] buffer, short offset2, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native byte findTLV(byte handlerID, byte flag1, byte flag2)
          throws ToolkitException;
  /**
   * The second exception is written fully qualified because the simple name ToolkitException
   * already refers to the imported uicc.toolkit class; two distinct classes share that name.
   */
  public static native short getCapacity(byte handler)
          throws ToolkitException, sim.toolkit.ToolkitException;
  public static native short getLength(byte handler)
          throws ToolkitException;
  public static native byte getValueByte(byte handler, short offset)
          throws ToolkitException;
  public static native short getValueLength(byte handler)
          throws ToolkitException;
  public static native short getValueShort(byte handler, short offset)
          throws ToolkitException;
  public static native void clear(byte handler)
          throws ToolkitException;
  public static native void appendArray(byte handler, byte[] buffer, short offset, short length, boolean has16Bit)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  /**
   * The appendTLV overloads differ only in count and in byte versus short types, so casts decide
   * which native entry runs. With three byte arguments, appendTLV(h, a, b) binds here, but a short
   * third argument binds to the (byte, byte, short) form. Four bytes pick (byte, byte, byte,
   * byte); (byte, byte, short, short) and (byte, byte, byte, short) pick the next two.
   */
  public static native void appendTLV(byte handler, byte len, byte type)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native void appendTLV(byte handler, byte type, short length)
          throws ToolkitException;
  public static native void appendTLV(byte handler, byte arrayRef, byte offset, byte length)
          throws ToolkitException;
  public static native void appendTLV(byte handler, byte offset, short length, short len)
          throws ToolkitException;
  public static native void appendTLV(byte handler, byte type, byte length, short leng)
          throws ToolkitException;
  /**
   * Takes one buffer with an offset and a trailing short named flag rather than a length, and
   * lists only ToolkitException, unlike the two buffer forms after it.
   */
  public static native void appendTLV(byte handler, byte type, byte[] buffer, short offset, short flag)
          throws ToolkitException;
  public static native void appendTLV(byte handler, byte type, byte len, byte[] buffer, short offset, short lng)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  /**
   * Takes two separate buffer triples, each with its own offset and length.
   */
  public static native void appendTLV(byte handler, byte type, byte[] buffer, short offset, short lng, byte[] buffer2, short offset2, short lng2)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native void setTag(byte tag, byte param)
  ;
  public static native short getSize(byte eventID)
  ;
  public static native byte getTag(byte param)
  ;
  /**
   * Like getCapacity, getChannelIdentifier, getChannelStatus and getItemIdentifier list both the
   * uicc.toolkit and sim.toolkit ToolkitException types.
   */
  public static native byte getChannelIdentifier(byte flag)
          throws ToolkitException, sim.toolkit.ToolkitException;
  public static native short getChannelStatus(byte handlerID, byte channelIdentifier)
          throws ToolkitException, sim.toolkit.ToolkitException;
  public static native byte getItemIdentifier(byte handlerID)
          throws ToolkitException, sim.toolkit.ToolkitException;
  /**
   * post and postAsBERTLV differ by the extra byte tag; neither lists exceptions.
   */
  public static native void post(byte handler, boolean flag)
  ;
  public static native void postAsBERTLV(byte handler, boolean flag, byte tag)
  ;
  public static native void init(byte type, byte qualifier, byte device)
  ;
  public static native void initCloseChannel(byte channelIdentifier)
  ;
  /**
   * initDisplayText, initGetInkey and initGetInput share a qualifier byte, a dcs byte and a buffer
   * triple; initGetInput adds two response-length bounds.
   */
  public static native void initDisplayText(byte qualifier, byte dcs, byte[] buffer, short offset, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native void initGetInkey(byte qualifier, byte dcs, byte[] buffer, short offset, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native void initGetInput(byte qualifier, byte dcs, byte[] buffer, short offset, short length, short minRspLength, short maxRspLength)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native void initMoreTime()
  ;
  /**
   * send and the getters and copy methods after it take no handler argument, so nothing in the
   * call picks which data they act on.
   */
  public static native byte send()
          throws ToolkitException;
  public static native short getAdditionalInformationLength()
          throws ToolkitException;
  public static native short copyChannelData(byte[] buffer, short offset, short len)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  /**
   * copyTextString gets a buffer and offset but no length bound.
   */
  public static native short copyTextString(byte[] buffer, short offset)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native short copyAdditionalInformation(byte[] buffer, short offset, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native byte getGeneralResult()
          throws ToolkitException;
  public static native byte getTextStringCodingScheme()
          throws ToolkitException;
  public static native short getTextStringLength()
          throws ToolkitException;
  /**
   * From getEnvelopeTag through getShortMessageLength, each takes one byte argument, named eventID
   * for getSecuredDataLength and handlerID for the rest.
   */
  public static native byte getEnvelopeTag(byte handlerID)
  ;
  public static native short getSecuredDataLength(byte eventID)
          throws ToolkitException;
  public static native short getSecuredDataOffset(byte handlerID)
          throws ToolkitException;
  public static native short getTPUDLOffset(byte handlerID)
          throws ToolkitException;
  public static native short getUserDataLength(byte handlerID)
          throws ToolkitException;
  public static native short getShortMessageOffset(byte handlerID)
          throws ToolkitException;
  public static native short getShortMessageLength(byte handlerID)
          throws ToolkitException;
  /**
   * setEvent, clearEvent and isEventSet take a short; only the first two list
   * TransactionException.
   */
  public static native void setEvent(short flag)
          throws ToolkitException, TransactionException;
  /**
   * setEventList takes an Object plus two shorts and a boolean, so the object's type is not
   * checked at compile time.
   */
  public static native void setEventList(Object obj, short flag1, short flag2, boolean flag3)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException;
  public static native void clearEvent(short event)
          throws ToolkitException, TransactionException;
  public static native boolean isEventSet(short event)
  ;
  public static native void disableMenuEntry(byte fileId)
          throws ToolkitException, TransactionException;
  public static native void enableMenuEntry(byte fileId)
          throws ToolkitException, TransactionException;
  /**
   * initMenuEntry returns a byte. changeMenuEntry takes both fileId and fileID, two parameters
   * whose names differ only in case.
   */
  public static native byte initMenuEntry(byte[] buffer, short offset, short length, byte fileId, boolean flag, byte flag2, short param)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException;
  public static native void changeMenuEntry(byte fileId, byte[] buffer, short offset, short length, byte fileID, boolean flag, byte flag2, short param)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException;
  public static native void requestPollInterval(short flag)
          throws ToolkitException, TransactionException;
  public static native short getPollInterval()
  ;
  public static native void setMenuEntryTextAttribute(byte fileId, byte[] buffer, short offset, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException, TransactionException;
  /**
   * allocateTimer and allocateServiceIdentifier return a byte, while releaseTimer and
   * releaseServiceIdentifier each take one; all four list TransactionException.
   */
  public static native byte allocateTimer()
          throws ToolkitException, TransactionException;
  public static native void releaseTimer(byte param)
          throws ToolkitException, TransactionException;
  public static native byte allocateServiceIdentifier()
          throws ToolkitException, TransactionException;
  public static native void releaseServiceIdentifier(byte param)
          throws ToolkitException, TransactionException;
  /**
   * Eight arguments with two buffers bind here, and three arguments bind to the short form; only
   * this form lists SystemException.
   */
  public static native void registerFileEvent(boolean remove, short fileID, byte[] buffer, short offset, short length, byte[] buffer2, short offset2, byte flags)
          throws ToolkitException, NullPointerException, ArrayIndexOutOfBoundsException, TransactionException, SystemException;
  public static native void registerFileEvent(boolean remove, short fileID, boolean flag2)
          throws ToolkitException, NullPointerException, TransactionException;
  /**
   * check((byte) 2) binds to this form and check((short) 2) to the short one, while check(2) with
   * an int literal fails to compile because invocation never narrows; the buffer form is picked by
   * its three arguments.
   */
  public static native boolean check(byte handler)
          throws ToolkitException;
  public static native boolean check(byte[] buffer, short offset, short length)
          throws NullPointerException, ArrayIndexOutOfBoundsException, ToolkitException;
  public static native boolean check(short event)
          throws ToolkitException;
  public static native short getValue(short event, short offset)
          throws ToolkitException;
  public static native short copy(short event, byte[] buffer, short offset, short length)
          throws ArrayIndexOutOfBoundsException, NullPointerException, ToolkitException;

  /**
   * From here to the end, no method has a throws clause except PIN_process, which lists
   * UICCException.
   */
  public static native void setToolkitInterface(Object obj, byte flag1, byte flag2)
  ;
  public static native void registerToolkitApplet(byte appID, byte[] buffer, short offset, short length, byte flags)
  ;
  /**
   * setAdminPriviledge and resetAdminPriviledge take no arguments and return nothing, so whatever
   * they change is held outside Java.
   */
  public static native void setAdminPriviledge()
  ;
  public static native void resetAdminPriviledge()
  ;
  public static native boolean processUICCPrePersonalization()
  ;
  public static native void clearUICCTable()
  ;
  public static native byte getUICCAppletPackageIndex()
  ;
  public static native byte getUICCAppletIndex()
  ;
  public static native byte getRemoteAppletIndex()
  ;
  public static native short getMenuParametersOfApplet(boolean generic, byte handcle, byte[] buffer, short offset)
  ;
  public static native void checkCurrentlySelectedOrTriggeredContext()
  ;
  public static native void updateFileContext(boolean update, short[] adf)
  ;
  public static native void updateRecPointer(boolean update, short[] ef)
  ;
  public static native void updateInstallTag(short df)
  ;
  /**
   * Accepts a byte array with an offset and a byte; the overload below accepts an AID object
   * instead.
   */
  public static native short getADFIndex(byte[] buffer, short offset, byte aid)
  ;
  public static native short getADFIndex(AID aid)
  ;
  public static native boolean isToolkitApplet(byte context)
  ;
  public static native boolean handleToolkitRegistry(byte handcle, byte flags, byte param2, byte[] buffer, short offset)
  ;
  /**
   * The two OTA copy methods mirror each other's order: one takes the buffer triple first and a
   * lone offset last, the other takes the lone offset first.
   */
  public static native short copy_array_to_ota_buffer(byte[] buffer, short offset, short length, short offset2)
  ;
  public static native short copy_array_from_ota_buffer(short offset1, byte[] buffer, short offset2, short length)
  ;
  public static native short process_ota_command(byte[] buffer, byte handle, short offset, short length)
  ;
  /**
   * Returns a short despite the name.
   */
  public static native short getRandomByte()
  ;
  public static native byte verifySecureCommand(byte[] buffer, short offset, short length, byte handle)
  ;
  public static native short makeSecureResponse(byte handle, byte[] buffer, short offset, short length, byte[] buffer2, short offset2, short length2)
  ;
  /**
   * getAIDByTAR reads from a buffer triple, while getAIDByTAR_Http further down takes a whole
   * array with no offset.
   */
  public static native AID getAIDByTAR(byte[] buffer, short offset, short length)
  ;
  public static native byte getSecurityDomainContextByTAR(byte[] buffer, short offset, short length)
  ;
  public static native void callSendSystemProactiveCommand()
  ;
  /**
   * Takes a byte lc after the buffer, with no offset.
   */
  public static native short PIN_process(byte type, byte reference, byte[] buffer, byte lc)
	throws UICCException;
  public static native short getKID(byte keyVersion, byte[] buffer)
  ;
  public static native short makeSecureCmdPacket(byte[] buffer, short offset)
  ;
  public static native short verifySecureCmdPacket(byte[] buffer, short offset)
  ;
  public static native void sendDisplayText(byte[] buffer, short offset)
  ;
  public static native byte getWFRSStatus()
  ;
  public static native void setWFRSStatus(byte flag)
  ;
  /**
   * getTDESMAC8, TDESEncryption and TDESDecryption share one shape: a key byte, an array with no
   * offset or length, then two buffer triples, returning a short.
   */
  public static native short getTDESMAC8(byte kid, byte[] buffer, byte[] buffer2, short offset, short length, byte[] buffer3, short offset2, short length2)
  ;
  public static native short TDESEncryption(byte kic, byte[] buffer, byte[] buffer2, short offset, short length, byte[] buffer3, short offset2, short length2)
  ;
  public static native short TDESDecryption(byte kic, byte[] buffer, byte[] buffer2, short offset, short length, byte[] buffer3, short offset2, short length2)
  ;
  public static native AID getAIDByTAR_Http(byte[] buffer)
  ;
  public static native byte getAppIndexByTAR(byte[] buffer)
  ;
  public static native byte getOTAOperation(byte[] buffer)
  ;
  public static native void registerWithoutParam(byte index)
  ;
  /**
   * registerSUCICalculator and deregisterSUCICalculator each take one argument of the same
   * SUCICalculator type.
   */
  public static native void registerSUCICalculator(SUCICalculator sucicalculator)
  ;
  public static native void deregisterSUCICalculator(SUCICalculator sucicalculator)
  ;
}
