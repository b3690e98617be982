/*
 * Backs the toolkit TLV view and edit handler interfaces by forwarding each call to
 * UICCNativeMethods together with TLVBufferIdentifier, the class's only state, which names the TLV
 * buffer the native layer reads or builds. Subclasses set the identifier in their constructors,
 * for example to TLV_BUFFER_FOR_PROACTIVE. Every method after setTLVBufferIdentifier passes it as
 * the first native argument. Until it is set, a fresh instance holds 0, which is none of the
 * identifiers declared here.
 */
package com.caltevio.uicc;

import uicc.toolkit.BERTLVEditHandler;
import uicc.toolkit.BERTLVViewHandler;
import uicc.toolkit.EditHandler;
import uicc.toolkit.ToolkitException;
import uicc.toolkit.ViewHandler;

public class TLVManager implements ViewHandler, EditHandler, BERTLVViewHandler,
		BERTLVEditHandler {
	/*
	 * Standard TLV buffer identifiers (reserved)
	 */
	public static final byte TLV_BUFFER_FOR_ENVELOPE = (byte)0x10;
	/**
	 * Buffer identifiers run from 0x10 to 0x16; ProactiveAgency and ProactiveResponseAgency use
	 * 0x12 and 0x13.
	 */
	public static final byte TLV_BUFFER_FOR_ENVELOPE_RESPONSE = (byte)0x11;
	public static final byte TLV_BUFFER_FOR_PROACTIVE = (byte)0x12;
	public static final byte TLV_BUFFER_FOR_PROACTIVE_RESPONSE = (byte)0x13;
	public static final byte TLV_BUFFER_FOR_INTERNAL_PROCESS = (byte)0x14;
	public static final byte TLV_BUFFER_FOR_HANDLER_BUILDER_EDIT = (byte)0x15;
	public static final byte TLV_BUFFER_FOR_HANDLER_BUILDER_BER_EDIT = (byte)0x16;
	
	/*
	 * Class identifiers for access to TLV Buffer (reserved)
	 */
	public static final byte EDIT_HANDLER = (byte)0x01;
	/**
	 * Handler class identifiers, separate from the buffer identifiers; this class does not use
	 * them itself.
	 */
	public static final byte BER_EDIT_HANDLER = (byte)0x02;
	
	/**
	 * Protected so subclasses can pass it to their own native calls, as ProactiveResponseAgency
	 * does; within this class only setTLVBufferIdentifier writes it.
	 */
	protected byte TLVBufferIdentifier;
	public void setTLVBufferIdentifier(byte bufferID) {
		this.TLVBufferIdentifier = bufferID;
	}

	
	/**
	 * getLength and getValueLength are separate native queries on the same buffer, each returned
	 * unchanged.
	 */
	public short getLength() throws ToolkitException {
		return UICCNativeMethods.getLength(this.TLVBufferIdentifier);
	}

	
	public short copy(byte[] buffer, short offset, short length)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		return UICCNativeMethods.copy(this.TLVBufferIdentifier, buffer, offset, length);
	}

	
	public short getValueLength() throws ToolkitException {
		return UICCNativeMethods.getValueLength(this.TLVBufferIdentifier);
	}

	
	/**
	 * occurance is passed along with tag to pick which instance to find; the native byte result is
	 * returned as is.
	 */
	public byte findTLV(byte tag, byte occurance) throws ToolkitException {
		return UICCNativeMethods.findTLV(this.TLVBufferIdentifier, tag, occurance);
	}

	
	public byte getValueByte(short offset) throws ToolkitException {
		return UICCNativeMethods.getValueByte(this.TLVBufferIdentifier, offset);
	}

	
	public short getValueShort(short offset) throws ToolkitException {
		return UICCNativeMethods.getValueShort(this.TLVBufferIdentifier, offset);
	}

	
	public short copyValue(short offset, byte[] buffer, short dstOffset,
			short dataLen) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		return UICCNativeMethods.copyValue(this.TLVBufferIdentifier, offset, buffer, dstOffset, dataLen);
	}

	
	public byte compareValue(short srcOffset, byte[] compareBuffer,
			short compOffset, short compLen) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		return UICCNativeMethods.compareValue(this.TLVBufferIdentifier, srcOffset, compareBuffer, compOffset, compLen);
	}

	
	/**
	 * The short overload passes tag, destination buffer and offset; the longer one also passes
	 * occurance, srcOffset and dataLen.
	 */
	public short findAndCopyValue(byte tag, byte[] buffer, short offset)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		return UICCNativeMethods.findAndCopyValue(this.TLVBufferIdentifier, tag, buffer, offset);
	}

	
	public short findAndCopyValue(byte tag, byte occurance, short srcOffset,
			byte[] buffer, short dstOffset, short dataLen)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		return UICCNativeMethods.findAndCopyValue(this.TLVBufferIdentifier, tag, occurance, srcOffset, buffer, dstOffset, dataLen);
	}

	
	/**
	 * Mirrors findAndCopyValue: the short overload passes tag, compare buffer and offset, and the
	 * longer one adds occurance, srcOffset and compDataLen.
	 */
	public byte findAndCompareValue(byte tag, byte[] compareBuffer,
			short compValueOffset) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		return UICCNativeMethods.findAndCompareValue(this.TLVBufferIdentifier, tag, compareBuffer, compValueOffset);
	}

	
	public byte findAndCompareValue(byte tag, byte occurance, short srcOffset,
			byte[] compareBuffer, short compValueOffset, short compDataLen)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		return UICCNativeMethods.findAndCompareValue(this.TLVBufferIdentifier, tag, occurance, srcOffset, compareBuffer, compValueOffset, compDataLen);
	}

	
	/**
	 * getCapacity, getTag and getSize each query native buffer state; getTag and getSize declare
	 * no ToolkitException.
	 */
	public short getCapacity() throws ToolkitException {
		return UICCNativeMethods.getCapacity(this.TLVBufferIdentifier);
	}

	
	public byte getTag() {
		return UICCNativeMethods.getTag(this.TLVBufferIdentifier);
	}

	
	public short getSize() {
		return UICCNativeMethods.getSize(this.TLVBufferIdentifier);
	}

	
	public void clear() throws ToolkitException {
		UICCNativeMethods.clear(this.TLVBufferIdentifier);
	}

	
	public void appendArray(byte[] srcBuffer, short srcOffset, short srcLength)
			throws NullPointerException, ArrayIndexOutOfBoundsException,
			ToolkitException {
		// Passes true as the last native argument; no method here passes any other value for it.
		UICCNativeMethods.appendArray(this.TLVBufferIdentifier, srcBuffer, srcOffset, srcLength, true);
	}

	
	public void appendTLV(byte tag, byte[] srcBuffer, short srcOffset,
			short srcLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		// The eight appendTLV overloads differ only in the value shape they pass: an array slice,
		// one byte, one short, two bytes, a byte and a short, two shorts, a byte before a slice,
		// or two slices. Each passes its arguments unchanged with the buffer identifier.
		UICCNativeMethods.appendTLV(this.TLVBufferIdentifier, tag, srcBuffer, srcOffset, srcLength);
	}

	
	public void appendTLV(byte tag, byte value) throws ToolkitException {
		UICCNativeMethods.appendTLV(this.TLVBufferIdentifier, tag, value);
	}

	
	public void appendTLV(byte tag, short value) throws ToolkitException {
		UICCNativeMethods.appendTLV(this.TLVBufferIdentifier, tag, value);
	}

	
	public void appendTLV(byte tag, byte value1, byte value2)
			throws ToolkitException {
		UICCNativeMethods.appendTLV(this.TLVBufferIdentifier, tag, value1, value2);
	}

	
	public void appendTLV(byte tag, byte value1, short value2)
			throws ToolkitException {
		UICCNativeMethods.appendTLV(this.TLVBufferIdentifier, tag, value1, value2);
	}

	
	public void appendTLV(byte tag, short value1, short value2)
			throws ToolkitException {
		UICCNativeMethods.appendTLV(this.TLVBufferIdentifier, tag, value1, value2);
	}

	
	public void appendTLV(byte tag, byte value1, byte[] srcBuffer,
			short srcOffset, short srcLength) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		UICCNativeMethods.appendTLV(this.TLVBufferIdentifier, tag, value1, srcBuffer, srcOffset, srcLength);
	}

	
	public void appendTLV(byte tag, byte[] srcBuffer1, short srcOffset1,
			short srcLength1, byte[] srcBuffer2, short srcOffset2,
			short srcLength2) throws NullPointerException,
			ArrayIndexOutOfBoundsException, ToolkitException {
		UICCNativeMethods.appendTLV(this.TLVBufferIdentifier, tag, srcBuffer1, srcOffset1, srcLength1,
				srcBuffer2, srcOffset2, srcLength2);
	}

	
	/**
	 * Sets the tag of the buffer named by TLVBufferIdentifier through native code.
	 */
	public void setTag(byte bBERTag) {
		UICCNativeMethods.setTag(this.TLVBufferIdentifier, bBERTag);
	}
}
