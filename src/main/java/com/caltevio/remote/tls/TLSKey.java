package com.caltevio.remote.tls;

import javacard.framework.Util;
import javacard.security.MessageDigest;

/** The class to keep the key version, the key identifier and
 * the key value of a ServerKey. */
public class TLSKey
{
    /** The key value of the ServerKey, prefixed by its length byte. */
    byte keyValue[];

    /** The key version of the ServerKey. */
    byte keyVersion;

    /** The key identifier of the ServerKey. */
    byte keyId;

    /** The length of the ServerKey. */
    short keyLength;
    public TLSKey(){
    	keyValue=new byte[65];
    	keyVersion=(byte)0x00;
    }

    /** Gets the key version of this object.
     * @return the key version of this object. */
    public byte getKeyVersion()
    {
        return this.keyVersion;
    }


    /** Sets the key version of this object
     * @param keyVersion  the key version
     */
    public void setKeyVersion(byte keyVersion)
    {
        this.keyVersion = keyVersion;
    }


    /** Gets the key identifier of this object.
     * @return the key identifier of this object. */
    public byte getKeyId()
    {
        return this.keyId;
    }


    /** Sets the key identifier of this object
     * @param keyId  the key identifier
     */
    public void setKeyId(byte keyId)
    {
        this.keyId = keyId;
    }


    /** Copies the key value of this object into destBuff.
     * @param destBuff  byte array in which to put the key
     * @param offset  the starting offset in destBuff
     * @return the stored length of the key
     */
    public short getKeyValue(byte[] destBuff, short offset){
    	Util.arrayCopyNonAtomic(keyValue, (short)1, destBuff, offset, (short)keyLength);
    	return (short)(keyValue[0]&0xFF);
    }


    /** Sets the key value of this object.
     * @param keyValue  byte array containing the key value
     * @param offset  the starting offset in keyValue
     * @param length  the length of the key value
     */
    public void setKeyValue(byte[] keyValue, short offset, short length){
    	Util.arrayCopyNonAtomic(keyValue, offset, this.keyValue, (short)1, length);
    	this.keyValue[0]=(byte)(length&0xFF);
    	keyLength = length;
    }

    /** Hashes the key and compares the first 3 bytes of the digest
     * with the key check value at apduKCV[apduOff]. */
    public boolean verifyKeyCheckValue_tls(byte[] apduKCV, short apduOff, byte[] bip, short bipOff, short len,MessageDigest hash){
    	if(hash==null)
    		hash = MessageDigest.getInstance(MessageDigest.ALG_SHA, false);
		hash.doFinal(bip, bipOff, len, apduKCV, (short)6);
		if((Util.arrayCompare(apduKCV, apduOff, apduKCV, (short) 6, (short) 3) == 0)){
			return true;
	    }
		return false;
    }
    
}
