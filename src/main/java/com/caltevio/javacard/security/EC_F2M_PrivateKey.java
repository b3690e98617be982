package com.caltevio.javacard.security;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.CryptoException;
import javacard.security.ECPrivateKey;
import javacard.security.KeyBuilder;

/**
 * Implementation of ECPrivateKey for F2M elliptic curves
 */
public class EC_F2M_PrivateKey implements ECPrivateKey {
    
    /**
     * Bit flags kept in offBuff[FLAG_OFFSET]. Each setter ORs in its own bit, and each getter
     * refuses to run while its bit is clear.
     */
    static final short INIT_A=0x0001; /*00000001*/
    static final short INIT_B=0x0002; /*00000010*/
    static final short INIT_R=0x0004; /*00000100*/
    static final short INIT_F=0x0008; /*000001000*/
    static final short INIT_G=0x0010; /*000010000*/
    /**
     * INIT_DOMAIN_PARAMS is 0x1F. The domain checksum is written only when the flag word contains
     * all of these bits.
     */
    static final short INIT_DOMAIN_PARAMS=(short)(INIT_A|INIT_B|INIT_R|INIT_F|INIT_G);
    static final short INIT_K=0x0020; /*00000100000*/
    static final short INIT_S=0x0040; /*00001000000*/
    /**
     * INIT_ALL is 0x5F (domain parameters plus S, without K). isInitialized requires the flag word
     * to contain all of its bits.
     */
    static final short INIT_ALL=(short)(INIT_S|INIT_DOMAIN_PARAMS);
    
    /**
     * Indices into lenBuff and offBuff.
     */
    private final static short A_OFFSET=0;
    private final static short B_OFFSET=1;
    private final static short R_OFFSET=2;
    private final static short F_OFFSET=3;
    private final static short G_OFFSET=4;
    private final static short K_OFFSET=5;
    private final static short S_OFFSET=6;
    
    /**
     * S always starts at offset 0 of key, so offBuff needs no S offset, and that slot holds the
     * flags instead.
     */
    private final static short FLAG_OFFSET=S_OFFSET;
    
    // type of key
    byte type;
    
    // Private key data -> the array is composed as such: 
    // ENCRYPTED_PRIVATE_KEY||CHECKSUM
    // ENCRYPTED_PRIVATE_KEY is the output of applying an XOR between the 
    // parameter value and the ENCRYPTION_MASK
    byte[] key;
    
    // Domain parameters data -> the array is composed as such :
    // ENCRYPTED_DOMAIN_PARAMETERS||CHECKSUM
    // ENCRYPTED_DOMAIN_PARAMETERS is the output of applying an XOR between
    // the parameter value and the ENCRYPTION_MASK
    byte[] domainParams;
    
    // random mask used to encrypt the key and the domain parameters
    byte[] RndMask;
    
    // Length of each stored parameter, indexed by the *_OFFSET constants
    short[] lenBuff;
    
    // Array with the offsets of the domain parameter
    // of the domainParams array; FLAG_OFFSET holds the INIT_* flags
    short[] offBuff; 
    
    // Length in bytes of the key and domain parameters
    short paramLengthInBytes;
    
    // Field length in bits
    short paramLengthInBits;

    /**
     * Sizes follow L = ceil(keyLength/8). For 163 bits, L = 21, key is 2L+2 = 44 bytes with its
     * checksum at 42, and domainParams is 7L+2 = 149 bytes with its checksum at 147.
     */
    public EC_F2M_PrivateKey(byte keyType, short keyLength){
        paramLengthInBits=keyLength;
        paramLengthInBytes=(short)((short)(keyLength>>3)+((short)(keyLength%8==0?0:1)));
        type=keyType;
        RndMask=new byte[10];
        
        short keySize=(short)((paramLengthInBytes*2)+2);
        short domainSize=(short)((paramLengthInBytes*7)+2);
        
        // A persistent key keeps its flags and lengths with its bytes. For a transient key these
        // arrays are cleared on reset: the flags read 0, so the key reports uninitialized and the
        // next setter draws a fresh mask.
        if (type == KeyBuilder.TYPE_EC_F2M_PRIVATE) {
            lenBuff= new short[8];
            offBuff= new short[7];
        } else {
            lenBuff= JCSystem.makeTransientShortArray((short) 8, JCSystem.CLEAR_ON_RESET);
            offBuff= JCSystem.makeTransientShortArray((short) 7, JCSystem.CLEAR_ON_RESET);
        }
        
         switch (type) {
        case KeyBuilder.TYPE_EC_F2M_PRIVATE:          
            this.key = new byte [keySize];
            this.domainParams = new byte [domainSize];
          break;
        case KeyBuilder.TYPE_EC_F2M_PRIVATE_TRANSIENT_RESET:
            this.key = JCSystem.makeTransientByteArray(keySize, 
                    JCSystem.CLEAR_ON_RESET);
            this.domainParams = JCSystem.makeTransientByteArray(domainSize,
                    JCSystem.CLEAR_ON_RESET);
          break;
        case KeyBuilder.TYPE_EC_F2M_PRIVATE_TRANSIENT_DESELECT:
            this.key = JCSystem.makeTransientByteArray(keySize, 
                    JCSystem.CLEAR_ON_DESELECT);
            this.domainParams = JCSystem.makeTransientByteArray(domainSize,
                    JCSystem.CLEAR_ON_DESELECT);
          break;
        default:
            // An unsupported type throws here, before any offsets are written.
            CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
         }
         
        // Domain layout is A at 0, B at L, R at 2L, F at 3L, G at 4L (0x04 and two coordinates)
        // and K at 6L+1. With L = 21 that is 0, 21, 42, 63, 84 and 127.
        offBuff[FLAG_OFFSET]=(short)0x000;
        restoreOffsets();
    }
    
    // Sets the offsets; a transient key's offsets read 0 after a card reset and are set again here.
    private void restoreOffsets() {
        if(offBuff[B_OFFSET]!=0) return;
        offBuff[A_OFFSET]=(short)0;
        offBuff[B_OFFSET]=(short)(paramLengthInBytes);
        offBuff[R_OFFSET]=(short)(paramLengthInBytes*2);
        offBuff[F_OFFSET]=(short)(paramLengthInBytes*3);
        offBuff[G_OFFSET]=(short)(paramLengthInBytes*4);
        offBuff[K_OFFSET]=(short)(paramLengthInBytes*6+1);
    }
    
    @Override
    public void setA(byte[] buffer, short offset, short length) 
                                            throws CryptoException {
        // Values shorter than L are accepted, and the actual length is remembered in lenBuff. getA
        // later returns exactly that many bytes.
        if (length > paramLengthInBytes) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        // A transaction is opened only if none is active, so mask, ciphertext, flag and checksum
        // are updated together.
        boolean in_transaction = false;
        if (JCSystem.getTransactionDepth() == (short) 0x0) {
            JCSystem.beginTransaction();
            in_transaction =true;
        }
        
        short cs;
        
        // A mask is drawn only while no parameter has been set yet. Every stored value is XORed
        // with this same RndMask, so replacing it later would break the values already stored.
        if(offBuff[FLAG_OFFSET]==0)
            // GENERATE NEW MASK
            SecurityNM.generateMask(RndMask, (short) 0);
        
        lenBuff[A_OFFSET]=length;
        restoreOffsets();
                
        // ENCRYPT DOMAIN PARAM AND COMPUTE FLAG
        if(SecurityNM.encryptDomainParameterEX(RndMask, buffer, offset, 
               domainParams, offBuff[A_OFFSET], length)!=length) 
            SecurityNM.faultAlert();
        
        // The checksum covers the 7L bytes from offset 0 and is stored at offset 7L. It is written
        // only once the flag word contains all INIT_DOMAIN_PARAMS bits.
        offBuff[FLAG_OFFSET]|=INIT_A;
        if((offBuff[FLAG_OFFSET]&INIT_DOMAIN_PARAMS)==INIT_DOMAIN_PARAMS)
        {
            // COMPUTE CS OF CONCATENATION OF DOMAIN PARAMETERS
            // TOTAL LENGTH IS PARAMLENGTHINBYTES*7
            cs=(short)(paramLengthInBytes*7);
            Util.setShort(domainParams, 
                cs, 
                SecurityNM.calcChecksum(domainParams, (short)0x00, cs, (short)0x0000));
        }
        if (in_transaction) JCSystem.commitTransaction();
    }
    
    @Override
    public void setB(byte[] buffer, short offset, short length) 
                                            throws CryptoException {
        // Same sequence as setA, applied to the B slot at offset L.
        if(length>paramLengthInBytes)
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        
        boolean in_transaction = false;
        if (JCSystem.getTransactionDepth() == (short) 0x0) {
            JCSystem.beginTransaction();
            in_transaction =true;
        }
        
        short cs;
        
        if(offBuff[FLAG_OFFSET]==0)
            // GENERATE NEW MASK
            SecurityNM.generateMask(RndMask, (short) 0);
        
        lenBuff[B_OFFSET]=length;
        restoreOffsets();
                
        // ENCRYPT DOMAIN PARAM AND COMPUTE FLAG
        if(SecurityNM.encryptDomainParameterEX(RndMask, buffer, offset, 
                    domainParams, offBuff[B_OFFSET], length)!=length) 
            SecurityNM.faultAlert();
        
        offBuff[FLAG_OFFSET]|=INIT_B;
        if((offBuff[FLAG_OFFSET]&INIT_DOMAIN_PARAMS)==INIT_DOMAIN_PARAMS)
        {
            // COMPUTE CS OF CONCATENATION OF DOMAIN PARAMETERS
            // TOTAL LENGTH IS PARAMLENGTHINBYTES*7
            cs=(short)(paramLengthInBytes*7);
            Util.setShort(domainParams, 
                cs, 
                SecurityNM.calcChecksum(domainParams, (short)0x00, cs, (short)0x0000));
        }
        if (in_transaction) JCSystem.commitTransaction();
    }

    @Override
    public void setR(byte[] buffer, short offset, short length) 
                                            throws CryptoException {
        // Same sequence as setA, applied to the R slot at offset 2L.
        if(length>paramLengthInBytes)
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        
        boolean in_transaction = false;
        if (JCSystem.getTransactionDepth() == (short) 0x0) {
            JCSystem.beginTransaction();
            in_transaction =true;
        }
        
        short cs;
        
        if(offBuff[FLAG_OFFSET]==0)
            // GENERATE NEW MASK
            SecurityNM.generateMask(RndMask, (short) 0);
        
        lenBuff[R_OFFSET]=length;
        restoreOffsets();
                
        // ENCRYPT DOMAIN PARAM AND COMPUTE FLAG
        if(SecurityNM.encryptDomainParameterEX(RndMask, buffer, offset, 
                domainParams, offBuff[R_OFFSET], length)!=length) 
            SecurityNM.faultAlert();
        
        offBuff[FLAG_OFFSET]|=INIT_R;
        if((offBuff[FLAG_OFFSET]&INIT_DOMAIN_PARAMS)==INIT_DOMAIN_PARAMS)
        {
            // COMPUTE CS OF CONCATENATION OF DOMAIN PARAMETERS
            // TOTAL LENGTH IS PARAMLENGTHINBYTES*7
            cs=(short)(paramLengthInBytes*7);
            Util.setShort(domainParams, 
                cs, 
                SecurityNM.calcChecksum(domainParams, (short)0x00, cs, (short)0x0000));
        }
        if (in_transaction) JCSystem.commitTransaction();
    }
    
    @Override
    public void setFieldF2M(short e) throws CryptoException {
        // The exponent must lie in 1..m-1, where m is paramLengthInBits.
        if(e<=0||e>=paramLengthInBits)
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        
        short cs;
        
        storeField(e, (short)0, (short)0);
        offBuff[FLAG_OFFSET]|=INIT_F;
        if((offBuff[FLAG_OFFSET]&INIT_DOMAIN_PARAMS)==INIT_DOMAIN_PARAMS)
        {
            // COMPUTE CS OF CONCATENATION OF DOMAIN PARAMETERS
            // TOTAL LENGTH IS PARAMLENGTHINBYTES*7
            cs=(short)(paramLengthInBytes*7);
            Util.setShort(domainParams, 
                cs, 
                SecurityNM.calcChecksum(domainParams, (short)0x00, cs, (short)0x0000));
        }
    }

    @Override
    public void setFieldF2M(short e1, short e2, short e3) 
                                            throws CryptoException {        
        // Requires 0 < e3 <= e2 <= e1 < m.
        if(e3<=0||e3>e2||e2>e1||e1>=paramLengthInBits)
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        
        short cs;
        
        storeField(e1, e2, e3);
        offBuff[FLAG_OFFSET]|=INIT_F;
        if((offBuff[FLAG_OFFSET]&INIT_DOMAIN_PARAMS)==INIT_DOMAIN_PARAMS)
        {
            // COMPUTE CS OF CONCATENATION OF DOMAIN PARAMETERS
            // TOTAL LENGTH IS PARAMLENGTHINBYTES*7
            cs=(short)(paramLengthInBytes*7);
            Util.setShort(domainParams, 
                cs, 
                SecurityNM.calcChecksum(domainParams, (short)0x00, cs, (short)0x0000));
        }
    }
    
    // Stores the field at F as the reduction polynomial x^m + x^e1 + x^e2 + x^e3 + 1 (e2 and e3
    // 0 for a trinomial), one bit set for each term, in L bytes big-endian.
    private void storeField(short e1, short e2, short e3) {
        if(offBuff[FLAG_OFFSET]==0)
            // GENERATE NEW MASK
            SecurityNM.generateMask(RndMask, (short) 0);
        lenBuff[F_OFFSET]=paramLengthInBytes;
        restoreOffsets();
        Util.arrayFillNonAtomic(SecurityBuffer.tempBuff2, (short)0, paramLengthInBytes, (byte)0);
        setFieldBit(paramLengthInBits);
        setFieldBit(e1);
        setFieldBit(e2);
        setFieldBit(e3);
        setFieldBit((short)0);
        if(SecurityNM.encryptDomainParameterEX(RndMask, SecurityBuffer.tempBuff2, (short)0, 
                domainParams, offBuff[F_OFFSET], paramLengthInBytes)!=paramLengthInBytes) 
            SecurityNM.faultAlert();
    }
    
    private void setFieldBit(short bit) {
        SecurityBuffer.tempBuff2[(short)(paramLengthInBytes-1-(bit>>3))]|=(byte)(1<<(bit&7));
    }
    
    /**
     * G must start with 0x04 and be at most 2L+1 bytes, which is 43 for L = 21. The length is
     * tested before buffer[offset] is read.
     */
    @Override
    public void setG(byte[] buffer, short offset, short length) 
                                            throws CryptoException {
        // G is an uncompressed point: 0x04||X||Y
        if(length>(short)(paramLengthInBytes*2+1)||buffer[offset]!=4)
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        
        boolean in_transaction = false;
        if (JCSystem.getTransactionDepth() == (short) 0x0) {
            in_transaction =true;
            JCSystem.beginTransaction();
        }
        
        short cs;
        
        if(offBuff[FLAG_OFFSET]==0)
            // GENERATE NEW MASK
            SecurityNM.generateMask(RndMask, (short) 0);
        
        lenBuff[G_OFFSET]=length;
        restoreOffsets();
                
        // ENCRYPT DOMAIN PARAM AND COMPUTE FLAG
        if(SecurityNM.encryptDomainParameterEX(RndMask, buffer, offset, 
                domainParams, offBuff[G_OFFSET], length)!=length) 
            SecurityNM.faultAlert();
        
        offBuff[FLAG_OFFSET]|=INIT_G;
        if((offBuff[FLAG_OFFSET]&INIT_DOMAIN_PARAMS)==INIT_DOMAIN_PARAMS)
        {
            // COMPUTE CS OF CONCATENATION OF DOMAIN PARAMETERS
            // TOTAL LENGTH IS PARAMLENGTHINBYTES*7
            cs=(short)(paramLengthInBytes*7);
            Util.setShort(domainParams, 
                cs, 
                SecurityNM.calcChecksum(domainParams, (short)0x00, cs, (short)0x0000));
        }
        if (in_transaction) JCSystem.commitTransaction();
    }
    
    @Override
    public void setFieldFP(byte[] buffer, short offset, short length) 
                                            throws CryptoException {
        CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);        
    }
    
    @Override
    public short getA(byte[] buffer, short offset) 
                                            throws CryptoException {
        // The domain checksum is verified before anything is decrypted, and a mismatch goes to
        // faultAlert. The return value is the stored length, which may be less than L.
        if(((offBuff[FLAG_OFFSET]&INIT_A)!=INIT_A))
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        
        short cs;
        // PERFORM CHECKSUM.............
        cs=(short)(paramLengthInBytes*7);
        if(Util.getShort(domainParams, cs) != 
                SecurityNM.calcChecksum(domainParams, (short) 0, cs, (short)0))
                // FAULT ATTACK
                SecurityNM.faultAlert();
            
        // PARAMETERS ARE OK
        // RETRIEVE PARAMETER A
        if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, 
            offBuff[A_OFFSET], buffer, offset, lenBuff[A_OFFSET])!=
                lenBuff[A_OFFSET])
            SecurityNM.faultAlert();
   
        return lenBuff[A_OFFSET];
    }
    
    @Override
    public short getB(byte[] buffer, short offset) 
                                            throws CryptoException {
        // Same checks as getA, reading from the B slot.
        if(((offBuff[FLAG_OFFSET]&INIT_B)!=INIT_B))
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        
        short cs;
        // PERFORM CHECKSUM.............
        cs=(short)(paramLengthInBytes*7);
        if(Util.getShort(domainParams, cs) != 
            SecurityNM.calcChecksum(domainParams, 
            (short) 0, cs, (short)0))
            // FAULT ATTACK
            SecurityNM.faultAlert();
            
        // PARAMETERS ARE OK
        // RETRIEVE PARAMETER B
        if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, 
                offBuff[B_OFFSET], buffer, offset, lenBuff[B_OFFSET])!=
                lenBuff[B_OFFSET])
            SecurityNM.faultAlert();
   
        return lenBuff[B_OFFSET];
    }
    
    @Override
    public short getR(byte[] buffer, short offset) 
                                            throws CryptoException {
        // Same checks as getA, reading from the R slot.
        if(((offBuff[FLAG_OFFSET]&INIT_R)!=INIT_R))
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        
        short cs;
        // PERFORM CHECKSUM.............
        cs=(short)(paramLengthInBytes*7);
        if(Util.getShort(domainParams, cs) != 
            SecurityNM.calcChecksum(domainParams, (short) 0, cs, (short)0))
            // FAULT ATTACK
            SecurityNM.faultAlert();
            
        // PARAMETERS ARE OK
        // RETRIEVE PARAMETER R
        if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, 
                offBuff[R_OFFSET], buffer, offset, lenBuff[R_OFFSET])!=
                lenBuff[R_OFFSET])
            SecurityNM.faultAlert();
   
        return lenBuff[R_OFFSET];
    }
   
    
    @Override
    public short getField(byte[] buffer, short offset) 
                                            throws CryptoException{
        if(((offBuff[FLAG_OFFSET]&INIT_F)!=INIT_F))
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        
        short cs;
        // PERFORM CHECKSUM.............
        cs=(short)(paramLengthInBytes*7);
        if(Util.getShort(domainParams, cs) != 
            SecurityNM.calcChecksum(domainParams, (short) 0, cs, (short)0))
            // FAULT ATTACK
            SecurityNM.faultAlert();
            
        // PARAMETERS ARE OK
        // RETRIEVE FIELD
        if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, 
                offBuff[F_OFFSET], buffer, offset, lenBuff[F_OFFSET])!=
                lenBuff[F_OFFSET])
            SecurityNM.faultAlert();
   
        return lenBuff[F_OFFSET];
    }

    @Override
    public short getG(byte[] buffer, short offset) 
                                            throws CryptoException {
        // Same checks as getA, reading from the G slot.
        if(((offBuff[FLAG_OFFSET]&INIT_G)!=INIT_G))
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        
        short cs;
        // PERFORM CHECKSUM.............
        cs=(short)(paramLengthInBytes*7);
        if(Util.getShort(domainParams, cs) != 
            SecurityNM.calcChecksum(domainParams, (short) 0, cs, (short)0))
            // FAULT ATTACK
            SecurityNM.faultAlert();
            
        // PARAMETERS ARE OK
        // RETRIEVE PARAMETER G
        if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, 
                offBuff[G_OFFSET], buffer, offset, lenBuff[G_OFFSET])!=
                        lenBuff[G_OFFSET])
            SecurityNM.faultAlert();
   
        return lenBuff[G_OFFSET];
    }

    @Override
    public short getS(byte[] buffer, short offset) {
        // The key checksum is checked over the first 2L bytes of key and read from offset 2L.
        if(((offBuff[FLAG_OFFSET]&INIT_S)!=INIT_S))
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        
        short cs;
        // PERFORM CHECKSUM.............
        cs=(short)(paramLengthInBytes*2);
        if(Util.getShort(key, cs) != 
            SecurityNM.calcChecksum(key, (short) 0, cs, (short)0))
            // FAULT ATTACK
            SecurityNM.faultAlert();
            
        // KEY IS OK
        // RETRIEVE PRIVATE KEY S
        if(SecurityNM.decryptECCKeyEX(RndMask, key, 
              (short) 0, buffer, offset, lenBuff[S_OFFSET], type, lenBuff)!=
                        lenBuff[S_OFFSET])
            SecurityNM.faultAlert();
   
        return lenBuff[S_OFFSET];
    }

    @Override
    public short getK() throws CryptoException {
        // K is decrypted through the shared tempBuff2 and read back big-endian, matching how setK
        // stores it.
        if(((offBuff[FLAG_OFFSET]&INIT_K)!=INIT_K))
            CryptoException.throwIt(CryptoException.UNINITIALIZED_KEY);
        
        short cs;
        // PERFORM CHECKSUM.............
        cs=(short)(paramLengthInBytes*7);
        if(Util.getShort(domainParams, cs) != 
            SecurityNM.calcChecksum(domainParams, (short) 0, cs, (short)0))
            // FAULT ATTACK
            SecurityNM.faultAlert();
            
        // PARAMETERS ARE OK
        // RETRIEVE PARAMETER K
        if(SecurityNM.decryptDomainParameterEX(RndMask, domainParams, 
                offBuff[K_OFFSET], SecurityBuffer.tempBuff2, (short) 0,
                    lenBuff[K_OFFSET])!=lenBuff[K_OFFSET])
            SecurityNM.faultAlert();
   
        return Util.getShort(SecurityBuffer.tempBuff2, (short)0);
    }
    
    @Override
    public void setK(short K) {
        boolean in_transaction = false;
        if (JCSystem.getTransactionDepth() == (short) 0x0) {
            JCSystem.beginTransaction();
            in_transaction =true;
        }
        
        short cs;
        
        if(offBuff[FLAG_OFFSET]==0)
            // GENERATE NEW MASK
            SecurityNM.generateMask(RndMask, (short) 0);
        
        // K is always stored as 2 bytes, big-endian, as written by Util.setShort.
        lenBuff[K_OFFSET]=(short)2;
        restoreOffsets();
                
        // ENCRYPT DOMAIN PARAM
        Util.setShort(SecurityBuffer.tempBuff2, (short)0, K);
        if(SecurityNM.encryptDomainParameterEX(RndMask, 
                SecurityBuffer.tempBuff2, (short) 0, domainParams, 
                offBuff[K_OFFSET], (short)2)!=2) 
            SecurityNM.faultAlert();
        
        offBuff[FLAG_OFFSET]|=INIT_K;
        if((offBuff[FLAG_OFFSET]&INIT_DOMAIN_PARAMS)==INIT_DOMAIN_PARAMS)
        {
            // COMPUTE CS OF CONCATENATION OF DOMAIN PARAMETERS
            // TOTAL LENGTH IS PARAMLENGTHINBYTES*7
            cs=(short)(paramLengthInBytes*7);
            Util.setShort(domainParams, 
                cs, 
                SecurityNM.calcChecksum(domainParams, (short)0x00, cs, (short)0x0000));
        }
        if (in_transaction) JCSystem.commitTransaction();
    }
        
    @Override
    public void setS(byte[] buffer, short offset, short length) 
                                            throws CryptoException {
       // S may be shorter than L, and its actual length goes into lenBuff[S_OFFSET].
       if (length > paramLengthInBytes) {
            CryptoException.throwIt(CryptoException.ILLEGAL_VALUE);
        }

        boolean in_transaction = false;
        if (JCSystem.getTransactionDepth() == (short) 0x0) {
            in_transaction = true;
            JCSystem.beginTransaction();
        }
        
        short cs;
        
        if(offBuff[FLAG_OFFSET]==0)
            // GENERATE NEW MASK
            SecurityNM.generateMask(RndMask, (short) 0);
        
        lenBuff[S_OFFSET]=length;
                
        // ENCRYPT PRIVATE KEY AND COMPUTE FLAG
        if(SecurityNM.encryptECCKeyEX(RndMask, buffer, offset, 
              key, (short) 0, length, type, lenBuff)!=length) 
            SecurityNM.faultAlert();
        
        // Unlike the domain checksum, the key checksum is recomputed on every setS.
        offBuff[FLAG_OFFSET]|=INIT_S;
        // COMPUTE CS OF THE PRIVATE KEY
        // TOTAL LENGTH IS PARAMLENGTHINBYTES*2
        cs=(short)(paramLengthInBytes*2);
        Util.setShort(key, 
            cs, 
            SecurityNM.calcChecksum(key, (short)0x00, cs, (short)0x0000));
       
        if (in_transaction) JCSystem.commitTransaction();
    }
    
    @Override
    public boolean isInitialized() {
        // Returns true only when the flag word contains every INIT_ALL bit.
        if ((short) (offBuff[FLAG_OFFSET] & INIT_ALL) == (short) (INIT_ALL)) return true;
        return false;
    }

    @Override
    public void clearKey() {
        // The flags and the masked private key are cleared. The stored domain ciphertext remains,
        // but the getters refuse to read it, and the next setter draws a new mask.
        Util.arrayFillNonAtomic(key, (short) 0, (short) key.length, (byte) 0);
        offBuff[FLAG_OFFSET] = (short) 0x0000;
    }

    @Override
    public byte getType() {
        return type;
    }

    @Override
    public short getSize() {
        // Returns bits, not bytes. For example, a 163-bit key reports 163.
        return paramLengthInBits;
    }
}
