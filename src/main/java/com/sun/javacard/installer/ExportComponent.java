/*
 * Rewrites a loaded export component in place so that each stored offset becomes a global
 * reference. postProcess walks the class entries with a running address. resolveAndAddReference
 * registers each offset and stages the returned reference through writeShortTemporarily.
 * commitTemporaryWriting then writes the staged bytes for one entry, so every entry must be fully
 * staged before its commit. getReference later reads this rewritten layout to fetch one reference
 * by class token and member token.
 */
package com.sun.javacard.installer;

import com.sun.javacard.impl.NativeMethods;
import com.sun.javacard.impl.PackageMgr;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * The ExportComponent component as described in the CAP file format.
 */
class ExportComponent extends Component {
    void postProcess() {

        // The component starts with one unsigned class-count byte, followed by one entry per
        // class: a 2-byte class offset, a field-count byte, a method-count byte, then 2 bytes per
        // static field and 2 per static method.
        int m_runningAddr = g_componentAddresses[10];
        short m_classCount = (short)(NativeMethods.
                                     readByte(m_runningAddr++, (short)0) & 0xFF);
        short m_tempOffset;
        short m_staticFieldCount,m_staticMethodCount;

        for (short i=0; i < m_classCount; i++) {
            // m_tempOffset is the position within the current entry, and its final value is also
            // the number of bytes committed for that entry.
            m_tempOffset = 0;
            // resolve class offset
            
            resolveAndAddReference(m_runningAddr, (byte)0x06,
                                   m_tempOffset);
            m_tempOffset += 2;

            // resolve static count
            
            m_staticFieldCount =(short)(NativeMethods.
                                        readByte(m_runningAddr, (short)2) & 0xFF);
            m_staticMethodCount =(short)(NativeMethods.
                                         readByte(m_runningAddr, (short)3) & 0xFF);

            // write the counts

            writeShortTemporarily(m_tempOffset,
                                  Util.makeShort((byte)m_staticFieldCount,
                                  (byte)m_staticMethodCount));
            
            m_tempOffset += 2;
            
            // resolve the static field offsets

            for (short j=0; j < m_staticFieldCount; j++) {
		resolveAndAddReference(m_runningAddr, (byte)0x08,
                                       m_tempOffset);
                m_tempOffset += 2;
            }

            // resolve the static method offsets
            
            for (short j=0; j < m_staticMethodCount; j++) {
                resolveAndAddReference(m_runningAddr, (byte)0x07,
                                       m_tempOffset);
                m_tempOffset += 2;
            }

            // commit the changes 
            
            commitTemporaryWriting(m_runningAddr, m_tempOffset);
            // Moves to the next entry, whose start is 4 + 2*(fields+methods) bytes further on; for
            // example, 2 fields and 1 method give 10 bytes.
            m_runningAddr += m_tempOffset;
        }
        
        setComplete((short)10);
    }

    void resolveAndAddReference(int addr, byte componentTag, 
                                        short tempOffset) {
        
        int ref;
        // The stored value is an offset into the component with the given tag, so adding that
        // component's base address gives the absolute address that is registered.
        addr += tempOffset;
        ref = NativeMethods.readShort(addr, (short)0) & 0xFFFF;
        
	short grtReference = NativeMethods.
                        addReferenceAddress(ref + g_componentAddresses[componentTag], 
				PackageMgr.g_newPackageIdentifier); 
        
        // A zero result means no reference could be added, so installation stops with
        // SW_FILE_FULL.
        if (grtReference == 0) {
		ISOException.throwIt(ISO7816.SW_FILE_FULL);
        }
        
        // The reference is staged at the same offset it was read from, so the commit replaces the
        // original offset.
        writeShortTemporarily(tempOffset, grtReference);
    }

    private static native void writeShortTemporarily(short offset, short value);

    private static native void commitTemporaryWriting(int address, short length);

    static short getReference(int exportAddr, short classToken, short token,
                            byte mode) {
        
        short m_offset = 0;
        
        // check class token
        
        short classCount = (short)(NativeMethods.readByte(exportAddr,
                                                          m_offset) & 0xFF);

        // Class tokens are zero-based indexes into the entries.
        if (classToken >= classCount) {
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
        
        m_offset++;
        
        short m_fieldCount,m_methodCount;
        
        // Skips the earlier entries; for example, class 0 with 1 field and 2 methods takes 4+6=10
        // bytes, so class 1 starts at offset 11.
        for (short i=0; i < classToken; i++) {
            m_fieldCount = (short)(NativeMethods.readByte(exportAddr,
                                                          (short)(m_offset+2)) & 0xFF);
            m_methodCount = (short)(NativeMethods.readByte(exportAddr,
                                                           (short)(m_offset+3)) & 0xFF);
            
            short size = (short)(m_fieldCount+m_methodCount);
            size *= 2; // ref is short
            size += 4; // class offset + field count + method count
            m_offset += size;
        }
            
        // Mode 2 selects a static field and mode 3 a static method; any other mode leaves m_offset
        // at the entry start and returns the class reference.
        if (mode == 2) {
            // static field
            m_offset += (short)(4 + (token * 2));
        }
        else if (mode == 3) {
            // static method, after the static fields
            m_fieldCount = (short)(NativeMethods.readByte(exportAddr,
                                                          (short)(m_offset+2)) & 0xFF);
            // For example, with 3 static fields, method token 1 lies 4+6+2=12 bytes into the
            // entry.
            m_offset += (short)(4 + (m_fieldCount * 2) + (token * 2));
        }
            
        return NativeMethods.readShort(exportAddr, m_offset);
    }
    
}
