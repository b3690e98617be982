/*
 * Gives SIM-view file access by forwarding each call to UICCNativeMethods, with no state of its
 * own. Unlike FileManager, it sends no file context, install tag or record pointer around a call,
 * and both select overloads pass FileManager.ACCESS_ALLOWED_ALWAYS. Record access and seek check
 * their mode here before calling native code.
 */
package com.caltevio.uicc;

import sim.access.SIMView;
import sim.access.SIMViewException;

public class SIMFileViewManager implements SIMView {

	public short select(short fileID, byte[] fci, short fciOffset,
			short fciLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, SIMViewException {
		return UICCNativeMethods.select(fileID, fci, fciOffset,
				fciLength, FileManager.ACCESS_ALLOWED_ALWAYS);
	}

	
	public void select(short path) throws SIMViewException {
		UICCNativeMethods.select(path, FileManager.ACCESS_ALLOWED_ALWAYS);
	}

	
	public short status(byte[] fci, short fciOffset, short fciLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			SIMViewException {
		return UICCNativeMethods.status(fci, fciOffset, fciLength);
	}

	
	public short readBinary(short offset, byte[] resp, short dstOffset,
			short length) throws NullPointerException,
			ArrayIndexOutOfBoundsException, SIMViewException {
		return UICCNativeMethods.readBinary(offset, resp, dstOffset, length);
	}

	
	public void updateBinary(short offset, byte[] data, short dataOffset,
			short dataLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, SIMViewException {
		UICCNativeMethods.updateBinary(offset, data, dataOffset, dataLength);		
	}

	
	public short readRecord(short recNum, byte mode, short offset, byte[] resp,
			short dstOffset, short length) throws NullPointerException,
			ArrayIndexOutOfBoundsException, SIMViewException {
		// Modes 0x02, 0x03 and 0x04 pass; any other mode throws SIMViewException with reason 10
		// before the native read.
		if(mode == (byte)0x02 || mode == (byte)0x03 || mode == (byte)0x04 ) {
		} else {
			SIMViewException.throwIt((short)10);
		}
		return UICCNativeMethods.readRecord(recNum, mode, offset, resp, dstOffset, length);
	}

	
	public void updateRecord(short recNum, byte mode, short offset,
			byte[] data, short dataOffset, short dataLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			SIMViewException {
		// Same mode check as readRecord, applied before the native write.
		if(mode == (byte)0x02 || mode == (byte)0x03 || mode == (byte)0x04 ) {
		} else {
			SIMViewException.throwIt((short)10);
		}
		UICCNativeMethods.updateRecord(recNum, mode, offset, data, dataOffset, dataLength);
	}

	
	public short seek(byte mode, byte[] pattern, short patternOffset,
			short patternLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, SIMViewException {
		// Seek accepts only modes 0x00 to 0x03; others throw SIMViewException with reason 10.
		switch(mode) {
		case 0x00:
		case 0x01:
		case 0x02:
		case 0x03:
			break;
		default:
			SIMViewException.throwIt((short)10);
		}
		final short startNumber = (short)0x00;
		// Reuses the native searchRecord with 0x2 as first argument, start 0, recExtFlg 0 and no
		// response array (null, offset 0, count 0), returning its result.
		return UICCNativeMethods.searchRecord((byte)0x2, mode, startNumber, (short)0, pattern, patternOffset, patternLength, null, 
				(short)0, (short)0);
	}

	
	public short increase(byte[] incr, short incrOffset, byte[] resp,
			short respOffset) throws NullPointerException,
			ArrayIndexOutOfBoundsException, SIMViewException {
		// The increase value is the 3 bytes at incrOffset, as INCREASE takes them.
		return UICCNativeMethods.increase(incr, incrOffset, (short)3, resp, respOffset);
	}

	
	public void invalidate() throws SIMViewException {
		// Passes 0x2 to the native deactivateFile; rehabilitate passes 0x2 to activateFile.
		UICCNativeMethods.deactivateFile((byte)0x2);
	}

	// Re-validation the file.
	
	public void rehabilitate() throws SIMViewException {
		UICCNativeMethods.activateFile((byte)0x2);
	}

}
