/*
 * Shared engine for the digests: update and doFinal pass data, a 5-byte transient length counter
 * and two work buffers to native SecurityNM hash routines, while each subclass supplies the
 * algorithm, the output length and the buffer size checks. The work buffers come from setBuffer,
 * or from the shared SecurityBuffer arrays while none are set. After the native final hash doFinal
 * clears both work buffers, and it clears the counter whether or not the hash succeeds; a failed
 * update also clears the counter.
 */
package com.caltevio.javacard.security;

import com.caltevio.uicc.MessageDigestExt;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;

public abstract class MessageDigestCommon extends MsgDigest implements MessageDigestExt{
	/**
	 * Five bytes read by the native routines; subclasses read bytes 1 to 4 as the running input
	 * length.
	 */
	protected byte[] varBuff;
	protected byte[] chainingVars;
	protected byte[] tempBuff;
	protected final static short REMAINLEN_OFFSET = 0;// remain block len offset
	protected final static short TOTALLEN_OFFSET = 1;// total plain data len offset
	protected final static short VARBUFF_LEN = 5;//used length of varBuff.
	public MessageDigestCommon(byte event){
		this.varBuff = JCSystem.makeTransientByteArray(VARBUFF_LEN, event);
		this.chainingVars = null;
		this.tempBuff = null;
	}
	public void setBuffer(byte[] chaingVar, byte[] tempBuf) {
		// The subclass check runs first, so an undersized buffer throws before either reference
		// changes.
		this.checkBufferLen(chaingVar, tempBuf);
		boolean in_transaction = false;
		if ( JCSystem.getTransactionDepth() == 0) {
			in_transaction = true;
			JCSystem.beginTransaction();
		}
		this.chainingVars = chaingVar;
		// Both references are written in one transaction (opened only when none is active), so
		// they never change apart.
		this.tempBuff = tempBuf;
		if( in_transaction ) JCSystem.commitTransaction();
	}

	public void reset() {
		Util.arrayFillNonAtomic(this.varBuff, (short) 0, VARBUFF_LEN, (byte)0);
	}

	protected void addLen(short inLength) {
		SecurityNM.addLen(varBuff, inLength);
	}	

	public short getResult(byte[] outBuf, short offset) {
		byte[] chainingVars = this.chainingVars;
		byte[] tempBuf = this.tempBuff;
		final short len = this.getLength();
		// A null buffer means none was set through setBuffer, so the shared ones are used.
		if( chainingVars == null) chainingVars = SecurityBuffer.chainingVars2;
		if( tempBuf == null) tempBuf = SecurityBuffer.tempBuff2;;
		SecurityNM.getHashResult(tempBuf,chainingVars,outBuf, offset, this.varBuff, len,this.getAlgorithm());
		return len;
	}
	public short doFinal(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) {
		try{
			byte[] tempBuff = this.tempBuff;
			byte[] chainingVars = this.chainingVars;
			if(tempBuff == null) tempBuff = SecurityBuffer.tempBuff2 ;
			if( chainingVars == null ) chainingVars = SecurityBuffer.chainingVars2;
			// Once the native final hash returns, both work buffers are wiped, and the finally
			// block clears the counter even when the hash throws.
			SecurityNM.doFinalHash(tempBuff, chainingVars,inBuff, inOffset, inLength,outBuff, outOffset,this.varBuff,this.getLength(),this.getAlgorithm());
			//clear data even when chainingVars or tempBuff is transient!!
            Util.arrayFillNonAtomic(tempBuff, (short) 0, (short)tempBuff.length, (byte)0);
            Util.arrayFillNonAtomic(chainingVars, (short) 0, (short)chainingVars.length, (byte)0);
			return this.getLength();
		}finally{
			this.reset();
		}
	}

	public void update(byte[] inBuff, short inOffset, short inLength) {
		byte[] tempBuff = this.tempBuff;
		byte[] chainingVars = this.chainingVars;
		if( tempBuff == null) tempBuff = SecurityBuffer.tempBuff2 ; 
		if( chainingVars == null) chainingVars = SecurityBuffer.chainingVars2;
		try {
			SecurityNM.updateHash(tempBuff, chainingVars, inBuff, inOffset, inLength,this.varBuff,this.getLength(),this.getAlgorithm());
		} catch (Exception e) {
			this.reset();
			throw (RuntimeException) e;
		}
	}
	
	protected abstract void checkBufferLen(byte[] chainingVar, byte[] tempBuf) throws CryptoException ;
}
