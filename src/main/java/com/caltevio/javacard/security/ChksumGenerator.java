package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.Checksum;
import javacard.security.CryptoException;

/**
 * CRC16, CRC32 checksum engine backed by native routines.
 *
 */

public class ChksumGenerator extends  Checksum{
	/**
	 *  buffer to hold intermediate and final output. 6 bytes only. 
	 *  data is arranged as follows:
	 *  buff[ 0-3 ]  - CRC data for the input data which CRC is being generated.
	 *  buff[ 4-5 ] - total length of the input data which CRC is being generated.
	 */
	private byte[] varBuff;

	private byte alg;
	private static final byte CHECKSUM_OFFSET = 0;
	private static final byte TOTAL_LEN_OFFSET = 4;
	
	/**
	 * constructor.
	 * @param algorithm
	 * @param externalAccess	    true for a CLEAR_ON_RESET buffer, false for a CLEAR_ON_DESELECT buffer.
	 */
	public ChksumGenerator(byte algorithm, boolean externalAccess){
		// Six bytes: checksum in 0-3 and a two-byte running input length in 4-5. With
		// externalAccess false the buffer is CLEAR_ON_DESELECT, so a partial checksum is lost when
		// the applet is deselected.
		varBuff = JCSystem.makeTransientByteArray((short) 6, (byte)(externalAccess? JCSystem.CLEAR_ON_RESET: JCSystem.CLEAR_ON_DESELECT));
		alg = algorithm;
	}
	
	public void init(byte[] initBuff, short initOffset, short initLength)
			throws CryptoException {
		// The initial value must be exactly as wide as the checksum: 2 bytes for CRC16, 4 for
		// CRC32. Any other algorithm value throws ILLEGAL_VALUE even with a matching length.
		if (    ((alg == ALG_ISO3309_CRC16) && initLength == (short)2) ||
				((alg == ALG_ISO3309_CRC32) && initLength == (short)4)) {
			Util.arrayCopyNonAtomic(initBuff, initOffset,
					varBuff, CHECKSUM_OFFSET, initLength);
			Util.setShort(varBuff, TOTAL_LEN_OFFSET, (short)0); // clear total length
		} else { // unsupported algorithm or initial value length, throw exception.
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
	}
	
	public byte getAlgorithm() {
		return alg;
	}

	/**
	 * CRC16 output is the bitwise complement of the running CRC over the final input; if
	 * calcChecksum returns 0x1234, outBuff gets 0xEDCB.
	 */
	public short doFinal(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) {
		if (alg == ALG_ISO3309_CRC16) {
			/** do the final bitwise inversion of computed CRC16 result.
			 */
			
			Util.setShort(outBuff, outOffset, 
                    (short) ~(SecurityNM.calcChecksum(inBuff, inOffset, inLength, 
                    						      Util.getShort(varBuff, CHECKSUM_OFFSET))));
			
            /* reset the CRC16 data for next usage. */
            Util.arrayFillNonAtomic(varBuff, CHECKSUM_OFFSET, TOTAL_LEN_OFFSET, (byte)0x00);
            // Both paths zero the checksum and length afterwards, so a second doFinal without init
            // starts from an all-zero initial value.
            Util.setShort(varBuff, TOTAL_LEN_OFFSET, (short)0);
            
            return (short)2;			
		} else if (alg == ALG_ISO3309_CRC32) {
			/** calculate CRC32.
			 */
	        SecurityNM.calcChecksum32(inBuff, inOffset, inLength, varBuff, (byte)0x2);
	        
	        /** Finally, copy the final computed checksum (CRC32) 
	         *  data into the final output buffer
	         */
	        Util.setShort(outBuff, outOffset, Util.getShort(varBuff, (short)0));
	        // Copies bytes 0-3 of varBuff in order, so outBuff needs 4 free bytes at outOffset.
	        Util.setShort(outBuff, (short) (outOffset + 2), Util.getShort(varBuff, (short)2));
	        
	        /* reset the CRC32 data for next usage. */
	        Util.arrayFillNonAtomic(varBuff, CHECKSUM_OFFSET, TOTAL_LEN_OFFSET, (byte)0x00);
	        Util.setShort(varBuff, TOTAL_LEN_OFFSET, (short)0);
	        	        
	        return (short)4;	        
		} else {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
			return (short)0;
		}
	}

	public void update(byte[] inBuff, short inOffset, short inLength) {
		if (alg == ALG_ISO3309_CRC16) {
			Util.setShort(varBuff, CHECKSUM_OFFSET, 
                    SecurityNM.calcChecksum(inBuff, inOffset, inLength, 
    								Util.getShort(varBuff, CHECKSUM_OFFSET)));			
			// The length is a short and wraps past 32767 input bytes.
			Util.setShort(varBuff, TOTAL_LEN_OFFSET, 
					(short)(Util.getShort(varBuff, TOTAL_LEN_OFFSET) + inLength));
		} else if (alg == ALG_ISO3309_CRC32) {
			SecurityNM.calcChecksum32(inBuff, inOffset, inLength, varBuff, (byte)0x1);
			Util.setShort(varBuff, TOTAL_LEN_OFFSET, 
					(short)(Util.getShort(varBuff, TOTAL_LEN_OFFSET) + inLength));			
		} else {
			CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
		}
	}
	
}
