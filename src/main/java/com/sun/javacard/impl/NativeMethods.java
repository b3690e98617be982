/*
 * Declares static methods implemented outside Java, plus one Java wrapper, nativeTMoney, that
 * forwards to its native counterpart. The class has no fields, so any state shared between these
 * calls is kept on the native side, and nothing in this class enforces an order between calls.
 * Declarations without public are package-private and callable only from com.sun.javacard.impl.
 */
package com.sun.javacard.impl;

import javacard.framework.TransactionException;

public class NativeMethods {
	public static native byte[] t0InitAPDUBuffer();

	static native void clearTransientObjs(byte type, byte eventCode);

	static native void clearInvalidTransientReferences();

	static native boolean setChannelContext(byte status, byte channelFlags, boolean isCurrentContextSaved);

	public static native byte getChannelContext(byte channelFlags);

	public static native byte getCurrentContext();

	public static native byte getPreviousContext();

	public static native void checkPreviousContextAccess(Object opr);

	public static native void setJCREentry(Object elm, boolean createSubCmd);

	public static native void setObjectContext(Object opr, byte contextFlags);

	static native byte getChannelStatus(byte channelFlags);

	public static native byte getContextStatus(byte contextFlags);

	public static native byte getCurrentlySelectedChannel();

	static native byte getMaxPackageIdentifier();

	public static native int getPackageExportComponent(byte packageDomain);

	/**
	 * All three transaction calls declare TransactionException, so callers must expect it on
	 * begin, commit and abort alike.
	 */
	public static native void beginTransactionNative() throws TransactionException;

	public static native void commitTransactionNative() throws TransactionException;

	public static native void abortTransactionNative() throws TransactionException;

	/**
	 * Returns an int, the same type that the address-style parameters of the copy, read and write
	 * methods below take in place of a Java array.
	 */
	public static native int allocate(short buffer1);

	static native void freeHeap(int offset, short dataBuffer);

	public static native void E2P_AvailableEx(byte[] dest, short destOff, byte sizeInBytes);

	public static native short E2P_Available();

	public static native int E2P_Available_Int();

	public static native short dtr_Available();

	public static native short rtr_Available();

	public static native void availableEEPROM(short[] buffer, short bufferOffset);

	/**
	 * The three copy methods differ only in which ends are Java arrays. copyBytes goes from a
	 * byte[] to an int-typed destination, copyBytes2 goes from an int-typed source to a byte[],
	 * and copyBytes3 goes between two int-typed locations; each returns a short.
	 */
	public static native short copyBytes(byte[] src, short srcOffset, int dest, short destOffset, short length);

	public static native short copyBytes2(int src, short srcOffset, byte[] dest, short destOffset, short length);

	public static native short copyBytes3(int src, short srcOffset, int dest, short destOffset, short length);

	/**
	 * Reads through an int-typed array handle and a short index rather than a Java array
	 * reference, as readShort does.
	 */
	public static native byte readByte(int array, short index);

	/**
	 * Compares an int-typed buffer against a byte[] and gives the outcome as a byte rather than a
	 * boolean.
	 */
	public static native byte compareByteArray(int buffer, short bufferIndex, byte[] array, short arrayIndex,
			short length);

	public static native short readShort(int array, short index);

	public static native void addExcTable(byte exTableIndex);

	static native void callInstall(short atrLen, byte tokLen, byte[] tokAddr, short tokOffset, byte tokLenOffset,
			byte numactFlag);

	public static native void writeObjectReference(int tblAddr, short tblOff, Object obj);

	public static native void setCardInitialized();

	/**
	 * The collection steps from initializeGC to doGC return a boolean or a byte, so a caller can
	 * act on the outcome of each step; markStaticRoots also takes a lockTable flag.
	 */
	static native boolean initializeGC();

	static native byte markAppletRoots();

	static native boolean markStaticRoots(byte clyp, short clypLimit, boolean lockTable);

	static native boolean doGC();

	public static native byte initializeAppletDeletion(byte[] buffer, byte aidLength);

	/**
	 * removePackage1 to removePackage3 share a limitId argument; only the third also takes
	 * clearRefTables.
	 */
	static native void removePackage1(byte limitId);

	static native void removePackage2(byte limitId);

	static native void removePackage3(byte limitId, byte clearRefTables);

	static native void cleanupExportedObjectsArray(short[] buffer);

	public static native short getObjectID(Object obj);

	public static native void checkAccess(short id);

	public static native byte getPkgIDForAddress(int address);

	public static native void checkArrayArgs(byte[] array, short index, short length);

	public static native void setATRHistBytes(byte[] buffer, short bufoffset, byte bufferlen);

	/**
	 * Takes the same int handle and short index as readByte, plus the byte to store;
	 * writeShortNonAtomic does the same for a short.
	 */
	public static native void writeByteNonAtomic(int array, short index, byte val);

	public static native void writeShortNonAtomic(int array, short index, short val);

	public static native void getCPLCData(byte[] buf, short bufOff, short bufLen, short ret);

	public static native void writePersonalizerData(byte[] buffer, short length);

	public static native void writePrePersonalizerData(byte[] buffer, short length);

	public static native short updateTLVObj(byte[] buffer, short bufferLength, short TLVObjLength);

	public static native short getTLVObj(byte[] TLVData, short TLVlength, byte[] buffer, short Value, boolean update);

	/**
	 * addReferenceAddress returns a short index, and getReferenceAddress takes a short index and
	 * returns an int address.
	 */
	public static native short addReferenceAddress(int refTableAddr, byte refTableLen);

	public static native int getReferenceAddress(short index);

	public static native void setComponentInfoForPkg(byte pkgID, byte pkgMinVer, int dir, short compSize);

	public static native int getPackageComponentLocation(byte retCode, byte compNumber);

	public static native byte getSecurityDomainPackageID();

	public static native short getCardProfile(byte[] val, short type);

	public static native short readPrePersoData(byte reqCounter, byte[] destData, short destDataOffset, short len,
			short tag);

	public static native short writePrePersoData(byte multicastlistLen, byte[] writeBuffer, short destDataOffset,
			short len, short tag);

	public static native void addPatchCode(int classAddr, short methodAddr, short methodSize, byte[] patchAddr,
			short compData, short programCounter);

	public static native void removePatchCode(int patchAddr);

	public static native void addPatchExceptionCode(int classAddr, short methodAddr, short methodsize, byte[] buffer,
			short offset, short translen);

	public static native void removePatchExceptionCode(int patchAddr);

	public static native void setInstallFlag(boolean value);

	public static native boolean markNonRootObjects();

	public static native boolean regNativeProcess(byte[] code, short length, short config_run, short table);

	public static native boolean uiccFileImageLoading();

	/**
	 * Calls processNativeTMoney with the same arguments and drops its short result, so callers of
	 * this wrapper get no return value.
	 */
	public static void nativeTMoney(byte pkgid, byte[] apdu) {
		processNativeTMoney(pkgid, apdu);
	}

	public static native short processNativeTMoney(byte pkgid, byte[] apdu);

	public static native short nativePrePerso(byte[] apdu);

	public static native void ReferenceLocationComponent_init(int refObj, int refLocObj);

	public static native boolean ReferenceLocationComponent_process(short length, short regNum);

	public static native int comp_process(int data, short length, short implWhich);

	public static native short comp_getCompSize();

	public static native void comp_init();

	public static native int SFcomp_process(short offset, short end, int componentAddress, byte pkgContext);

	public static native void SFcomp_init();

	public static native short SFcomp_getReferenceCount();

	/**
	 * streamWriteReset and streamWriteFlush take no arguments, so any stream position that the
	 * streamWrite calls use is held natively.
	 */
	public static native void streamWriteReset();

	public static native void streamWriteFlush();

	public static native void streamWriteByteNonAtomic(int array, short Value, byte index);

	public static native void streamWriteShortNonAtomic(int array, short Value, short val);

	/**
	 * Several big-number methods below also take a byte[] named mathBuf.
	 */
	public static native void setMathBuffer(byte[] buffer);

	public static native short convertToHex(byte[] bcda, short bcda_offset, short bcda_len, byte[] hexa,
			short hexa_offset);

	public static native short convertToBCD(byte[] hexa, short hexa_offset, short hexa_len, byte[] bcda,
			short bcda_offset);

	public static native boolean isBCDFormat(byte[] hexa, short hexa_offset, short hexa_len);

	public static native void checkForValidBNSize(short size, short maxNLen_lp);

	/**
	 * The big-number methods describe operand A by its array, the offset of its most significant
	 * byte, its length and a mask for that top byte, and take B or the result as plain arrays.
	 */
	public static native void setMaxBNValue(byte[] bnA, short bnAlen, short bnAMostSigByteOffset,
			byte bnAMostSigByteMask, byte[] bnR, byte[] mathBuf);

	public static native void initBigNumber(byte[] bn1, short bn1MostSigByteOffset, short bn1Length, byte shft,
			byte[] bn2, byte[] mathBuf);

	public static native void addBigNumbers(byte[] bnA, short bnAMostSigByteOffset, short bnAlen,
			byte bnAMostSigByteMask, byte[] bnB, byte[] bnC);

	public static native void subtractBigNumbers(byte[] bnA, short bnAMostSigByteOffset, short bnAlen,
			byte bnAMostSigByteMask, byte[] bnB, byte[] bnR);

	public static native void multiplyBigNumbers(byte[] bnA, short bnAMostSigByteOffset, short bnAlen,
			byte bnAMostSigByteMask, byte[] bnB, byte[] bnR);

	/**
	 * Returns a byte instead of writing into a result array, unlike the add, subtract and multiply
	 * methods.
	 */
	public static native byte compareBigNumbers(byte[] bnA, short bnAMostSigByteOffset, short bnAlen,
			byte bnAMostSigByteMask, byte[] bnB);

	public static native void bigNumberToBytes(byte[] destination, short bnAMostSigByteOffset, short bnAlen,
			byte bnAMostSigByteMask, byte[] bn2b);

	public static native byte getBNByteLength(byte[] bnA, byte bnAMostSigByte);

	public static native boolean isWithinTransactionLogs(short offset);

	/**
	 * Turns a byte[] reference into an int, the type the address-style methods in this class
	 * accept.
	 */
	public static native int getBufferAddress(byte[] buffer);

	public static native byte getCurrentToolkitIndex();

	public static native void setCurrentToolkitIndex(byte value);

	public static native byte getImplicitSelectedAppIndex(byte implicitSelectAid, byte implicitSelectAidLen);

	public static native void setImplicitSelectWithCfTag(byte cplcData, short cfpkgId);

	public static native byte getImplicitSelectChnInfo(byte channelNum, short channel);

	public static native int getCalculatedInitialMemoryUsage();

	public static native void setCalculatingInitialMemoryUsage();

	public static native void setCumulativeMemorySizeLimit(int size);

	public static native byte getTotalContactChannels();

	public static native byte getTotalContactlessChannels();

	public static native void makeEventDeactivated(byte channelId, short hdrOff, byte len, byte paramlen);

	public static native void setKeyDerivationDataInitialized(byte[] data);

	public static native void setCurrentSpace(byte channel);

	public static native byte viewValue(byte index);

	public static native void setPkgDisableCurrLimitation(byte pkgIndex);
}
