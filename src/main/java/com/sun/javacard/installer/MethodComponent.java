package com.sun.javacard.installer;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

import javacard.framework.JCSystem;

class MethodComponent extends Component {
	void postProcess() {
		short m_offset = 0;
		// index 7 is the method component
		int m_compAddress = g_componentAddresses[7];
		// The handler count is one unsigned byte, masked to 0..255 so counts above 127 do not turn
		// negative.
		short m_handlerCount = (short)(NativeMethods.readByte(m_compAddress, m_offset)&0x000000FF);
		m_offset++;
		m_offset+=6; //Skip 6 bytes getting to the start of the first exception handler
		// Writes in the loop are buffered between this reset and the flush below.
		NativeMethods.streamWriteReset();
		for (short i=0; i < m_handlerCount; i++) {
	            /* If the catch_type_index is 0 set it to 0XFFFF
		     * to indicate that lookup for its archive offset should not be done.
		     */
			short catchTypeIndex = NativeMethods.readShort(m_compAddress, m_offset);
			if (catchTypeIndex == (short)0){
					NativeMethods.streamWriteShortNonAtomic(m_compAddress, m_offset, (short)0xFFFF);	
			}
			// Entries are 8 bytes apart, so this keeps the offset on the same field of the next
			// handler.
			m_offset+=8;
		}
		NativeMethods.streamWriteFlush();
		// The flush above must come first, so every 0xFFFF marker is written before the exception
		// table is built.
		if (m_handlerCount > 0) {
			// need atomicity for ExceptionTable
			JCSystem.beginTransaction(); 
			NativeMethods.addExcTable(PackageMgr.g_newPackageIdentifier);
			// need atomicity to keep exception table in sync
			JCSystem.commitTransaction();
		}		
		setComplete((short) 7);
	}
	/**
	 * If the high bit of byte 0 is set, the argument count is the whole byte at offset 2.
	 * Otherwise it is the upper nibble of byte 1, giving 0..15.
	 */
	static byte getNArgs(int methodAddr) {
		if ( (NativeMethods.readByte(methodAddr,(short)0) & 0x80) == 0x80){
			return	NativeMethods.readByte(methodAddr,(short)2);
        }else{
			// The mask undoes sign extension. A byte of 0x31 gives 3, and 0xF1 gives 15, not a
			// negative count.
			return (byte)((NativeMethods.readByte(methodAddr, (short)1) >> 4) & 0xf);
        }
	}	
}
