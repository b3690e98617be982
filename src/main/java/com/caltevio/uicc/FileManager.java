/*
 * Gives an applet file access through the uicc.access FileView interface by forwarding each
 * operation to UICCNativeMethods, wrapped in calls that hand this object's six-slot short array of
 * file context to the native layer. The array holds the current DF, EF and ADF indexes, two
 * pointer slots and the install tag; the constructor fills it, and rootContext keeps the starting
 * ADF index. Each select overload runs between a framework-targeted and a FileView-targeted
 * context update. Binary, status and (de)activation calls push the install tag and then the
 * framework context. Record, search and increase calls push the install tag and wrap the native
 * call in record-pointer updates.
 */
package com.caltevio.uicc;

import javacard.framework.JCSystem;
import javacard.framework.SystemException;

import uicc.access.FileView;
import uicc.access.UICCException;

/**
 *  For developers of uicc
 *
 * ETSI,UICC 
 * Class manages the file status information maintained directly by O/S
 * ISO 7816-4,-5
 */
public class FileManager implements FileView {
	/**
	 * For SELECT and STATUS
	 */
	public static final byte TAG_FOR_UICC_INSTALL_81 = (byte)0x81;
	
	/**
	 * For SELECT and STATUS
	 */
	public static final byte TAG_FOR_UICC_INSTALL_82 = (byte)0x82;
	
	/**
	 * Access Qualifier of FileView
	 */
	// The Applet can get ANY FileView
	public static final byte ACCESS_ALLOWED_ALWAYS = (byte)0x0;
	
	/**
	 * Access Qualifier of FileView
	 */
	// The Applet can only get the FileView under its ADF
	public static final byte ACCESS_ALLOWED_ONLY_UNDER_ADF= (byte)0x1;
	
	/**
	 * Access Qualifier of FileView
	 */
	// The Applet can only get the FileView under the MF
	public static final byte ACCESS_ALLOWED_ONLY_UNDER_MF= (byte)0x2;
	
	/**
	 * context information of FileView
	 */
	private short[] fileContext;
	/**
	 * One of the ACCESS_ALLOWED_* values; each native select here receives it, and
	 * updateFileContextOfFramework checks it before pushing the context.
	 */
	private byte AccessQualifier;
	/**
	 * Slot indexes into fileContext, with LEN_FILE_CONTEXT as the slot count; the non-shareable
	 * and record pointer slots are not written by this class.
	 */
	private static final short OFFSET_CURRENT_DF = (short)0x0;
	private static final short OFFSET_CURRENT_EF = (short)0x1;
	private static final short OFFSET_CURRENT_ADF = (short)0x2;	
	private static final short OFFSET_CURRENT_NON_SHAREABLE_POINTER = (short)0x3;
	private static final short OFFSET_CURRENT_RECORD_POINTER = (short)0x4;
	private static final short OFFSET_CURRENT_INSTALL_TAG = (short)0x5;
	private static final short LEN_FILE_CONTEXT = (short)0x6;
	/**
	 * ADF index given to the constructor; updateFileContextOfFramework puts DF and ADF back to it
	 * for an ADF-restricted view.
	 */
	private short rootContext; 
	
	/**
	 * MF index in file system
	 */
	public final static short MF_INDEX = (short)0x0;
	
	/**
	 * NULL`s index in file system
	 */
	public final static short NULL_INDEX = (short)0xFFFF;
	
	// targets of a file context update
	private static final boolean UPDATE_FRAMEWORK = true;
	/**
	 * Values for the first argument of the native updateFileContext and updateRecPointer calls:
	 * true targets the framework, false the FileView.
	 */
	private static final boolean UPDATE_FILEVIEW = false;
	
	/**
	 * Default constructor
	 */
	public FileManager() {
		
	}	
	
	/**
	 * FileManager constructor
	 * 
	 * @param event Global array or transient array
	 * @param qualifier FileManager access qualifier
	 * @param ADFIndex ADF context index in file system
	 * @param installTag Install context tag from install URI
	 */
	public FileManager(byte event, byte qualifier, short ADFIndex, byte installTag) {
		// Picks the array's storage from event: an ordinary persistent array, or a transient one
		// cleared on reset or deselect; any other value throws SystemException.ILLEGAL_VALUE
		// before any field is set.
		switch(event) {
		case JCSystem.MEMORY_TYPE_PERSISTENT:
			fileContext = new short[LEN_FILE_CONTEXT];
			break;
		case JCSystem.CLEAR_ON_RESET:
		case JCSystem.CLEAR_ON_DESELECT:
			fileContext = JCSystem.makeTransientShortArray(LEN_FILE_CONTEXT, event);
			break; 
		default:
			SystemException.throwIt(SystemException.ILLEGAL_VALUE);
		};
		this.AccessQualifier = qualifier;
		rootContext = ADFIndex;
		// A non-MF root makes that ADF both current DF and current ADF, e.g. ADFIndex 5 gives DF 5
		// and ADF 5; an MF root (0) gives DF 0 and ADF NULL_INDEX, since no ADF is current.
		if(ADFIndex != MF_INDEX){
			fileContext[OFFSET_CURRENT_DF] = fileContext[OFFSET_CURRENT_ADF] = ADFIndex;
		} else {
			fileContext[OFFSET_CURRENT_DF] = MF_INDEX;
			fileContext[OFFSET_CURRENT_ADF]= NULL_INDEX;
		}
		// No EF is current at start; the install tag byte is sign-extended into its short slot, so
		// 0x81 is stored as the short -127.
		fileContext[OFFSET_CURRENT_EF] = NULL_INDEX;
		fileContext[OFFSET_CURRENT_INSTALL_TAG] = installTag;
	}	
	
	/**
	 * This method updates Framework`s file status information
	 */
	public void updateFileContextOfFramework() {
		// For an ADF-restricted view whose ADF slot holds MF_INDEX, DF and ADF are reset to
		// rootContext, e.g. rootContext 5 turns ADF 0 into DF 5 and ADF 5; other qualifiers keep
		// the slots as they are.
		if((AccessQualifier == ACCESS_ALLOWED_ONLY_UNDER_ADF) && (fileContext[OFFSET_CURRENT_ADF] == MF_INDEX)) {
			fileContext[OFFSET_CURRENT_DF] = fileContext[OFFSET_CURRENT_ADF] = this.rootContext;
		}
		// An EF slot equal to MF_INDEX is replaced by NULL_INDEX before the array goes to the
		// native layer with the framework flag.
		if(fileContext[OFFSET_CURRENT_EF] == MF_INDEX) {
			fileContext[OFFSET_CURRENT_EF] = NULL_INDEX;
		}
		UICCNativeMethods.updateFileContext(UPDATE_FRAMEWORK, fileContext);
	}	
	
	/**
	 * This method updates FileView`s file status information
	 */
	public void updateFileContextOfFileView() {
		// Passes the same array with the FileView flag; each select overload calls this right
		// after its native select.
		UICCNativeMethods.updateFileContext(UPDATE_FILEVIEW, fileContext);		
	}
	
	/**
	 * Record, search and increase calls use this with the framework flag before the native
	 * operation and with the FileView flag after it, in place of a full context update.
	 */
	private void updateRecPointerOfFileContext(boolean isUpdate) {
		UICCNativeMethods.updateRecPointer(isUpdate, fileContext);
	}
	
	/**
	 * This method updates install context information
	 */
	public void updateFileContextOfInstallTag() {
		// Passes only the install tag slot, which is set in the constructor and not changed by
		// this class.
		UICCNativeMethods.updateInstallTag(this.fileContext[OFFSET_CURRENT_INSTALL_TAG]);
	}
	
	
	/**
	 * Pushes the framework context, selects with this view's access qualifier, then passes the
	 * context with the FileView flag before returning the native result; if the native select
	 * throws, the second update is skipped.
	 */
	public short select(short fileID, byte[] fci, short fciOffset,
			short fciLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, UICCException {
		this.updateFileContextOfFramework();
		short ret = UICCNativeMethods.select(fileID, fci, fciOffset, fciLength, AccessQualifier);
		this.updateFileContextOfFileView();
		return ret;
	}

	
	public void select(short path) throws UICCException {
		this.updateFileContextOfFramework();
		UICCNativeMethods.select(path, AccessQualifier);
		this.updateFileContextOfFileView();
	}

	
	public void select(byte path) throws UICCException {
		this.updateFileContextOfFramework();
		UICCNativeMethods.select(path, AccessQualifier);
		this.updateFileContextOfFileView();
	}
	
	
	/**
	 * Unlike select, status does no FileView update afterwards; only the install tag and the
	 * framework context are sent before the native call.
	 */
	public short status(byte[] fci, short fciOffset, short fciLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			UICCException {
		this.updateFileContextOfInstallTag();
		this.updateFileContextOfFramework();
		return UICCNativeMethods.status(fci, fciOffset, fciLength);
	}

	
	public short readBinary(short offset, byte[] resp, short dstOffset,
			short length) throws NullPointerException,
			ArrayIndexOutOfBoundsException, UICCException {
		this.updateFileContextOfInstallTag();
		this.updateFileContextOfFramework();
		return UICCNativeMethods.readBinary(offset, resp, dstOffset, length);
	}

	
	public void updateBinary(short offset, byte[] data, short dataOffset,
			short dataLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, UICCException {
		this.updateFileContextOfInstallTag();
		this.updateFileContextOfFramework();		
		UICCNativeMethods.updateBinary(offset, data, dataOffset, dataLength);
	}

	
	public short readRecord(short recNum, byte mode, short offset, byte[] resp,
			short dstOffset, short length) throws NullPointerException,
			ArrayIndexOutOfBoundsException, UICCException {
		this.updateFileContextOfInstallTag();
		this.updateRecPointerOfFileContext(UPDATE_FRAMEWORK);
		short ret = UICCNativeMethods.readRecord(recNum, mode, offset, resp, dstOffset, length);
		this.updateRecPointerOfFileContext(UPDATE_FILEVIEW);		
		return ret;
	}	
	
	
	public void updateRecord(short recNum, byte mode, short offset,
			byte[] data, short dataOffset, short dataLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			UICCException {
		this.updateFileContextOfInstallTag();
		this.updateRecPointerOfFileContext(UPDATE_FRAMEWORK);
		UICCNativeMethods.updateRecord(recNum, mode, offset, data, dataOffset, dataLength);		
		this.updateRecPointerOfFileContext(UPDATE_FILEVIEW);
	}	
	

	/**
	 * Only modes 0x04, 0x05 and 0x06 are passed on; any other mode throws UICCException with
	 * reason 10 before any context is sent. The native search gets 0x1 as its first argument,
	 * where SIMFileViewManager.seek passes 0x2.
	 */
	public short searchRecord(byte mode, short startingFrom, short recExtFlg,
			byte[] pattern, short patternOffset, short patternLength,
			short[] response, short dstOffset, short numRecord)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			UICCException {
		switch(mode) {
		case 0x04:
		case 0x05:
		case 0x06:
			break;
		default:
			UICCException.throwIt((short)10);
		}
		this.updateFileContextOfInstallTag();
		this.updateRecPointerOfFileContext(UPDATE_FRAMEWORK);
		short ret = UICCNativeMethods.searchRecord((byte)0x1, mode, startingFrom, recExtFlg, pattern, patternOffset, patternLength,
				response, dstOffset, numRecord);		
		this.updateRecPointerOfFileContext(UPDATE_FILEVIEW);
		return ret;
	}	

	
	public short increase(byte[] incr, short incrOffset, short incrLength,
			byte[] resp, short respOffset) throws NullPointerException,
			ArrayIndexOutOfBoundsException, UICCException {
		this.updateFileContextOfInstallTag();
		this.updateRecPointerOfFileContext(UPDATE_FRAMEWORK);
		short ret = UICCNativeMethods.increase(incr, incrOffset, incrLength, resp, respOffset);
		this.updateRecPointerOfFileContext(UPDATE_FILEVIEW);
		return ret;
	}
	
	
	/**
	 * deactivateFile and activateFile pass 0x1 to their native calls, whereas SIMFileViewManager
	 * passes 0x2 for invalidate and rehabilitate.
	 */
	public void deactivateFile() throws UICCException {
		this.updateFileContextOfInstallTag();
		this.updateFileContextOfFramework();		
		UICCNativeMethods.deactivateFile((byte)0x1);
	}

	
	public void activateFile() throws UICCException {
		this.updateFileContextOfInstallTag();
		this.updateFileContextOfFramework();		
		UICCNativeMethods.activateFile((byte)0x1);
	}

}
