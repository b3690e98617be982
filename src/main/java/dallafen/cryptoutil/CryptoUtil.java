/*
 * Declares native entry points, implemented by the platform, for elliptic-curve, key-derivation,
 * SHA-3 and AES-CCM/GCM operations; the Java side fixes only the argument lists. Within this
 * package, Sha3 drives updateSHA3 and doFinalSHA3 over its shared buffers. SignETH checks its
 * array ranges with checkArrayArgs and then calls point and ecdsa_signETH.
 */
package dallafen.cryptoutil;

public class CryptoUtil {

    /**
     * These are curve selectors passed as the mode argument of point. SignETH picks SECP256K1 when
     * the key's A coefficient is all zero and SECP256R1 otherwise.
     */
    public static final byte SECP256K1 = 1;
    public static final byte SECP256R1 = 2;

    /**
     * SignETH passes the private scalar at k_offset and has the output written into the same array
     * after it. It treats a return of 0x5A5A as success and throws any other value as a
     * CryptoException reason.
     */
    public static final native short point(
        byte[] k_input,
        short k_offset,
        byte[] output,
        short output_offset,
        byte mode
    );

    public static final native short modAdd(
        byte[] k_input,
        short k_offset,
        byte[] a_input,
        short a_offset,
        byte[] order,
        short order_offset,
        byte[] output,
        short output_offset,
        short output_len
    );

    public static final native void PBKDF2_HMAC_SHA512(
        byte[] pwd,
        short pwdOffs,
        short pwdLen,
        byte[] salt,
        short saltOffs,
        short saltLen,
        byte[] output,
        short output_offset,
        byte iterationCount
    );

    public static final native void mnemonic2seed(
        byte[] mnemonic,
        short mnOff,
        short mnLen,
        byte[] passphrase,
        short ppOff,
        short ppLen,
        byte[] output,
        short output_offset
    );

    public static final native void seed2masterkey(
        byte[] seed, 
        short seed_offset, 
        short seed_len, 
        byte[] key_output, 
        short key_output_offset,
        short key_output_len,
        byte[] chaincode_output,
        short chaincode_output_offset,
        byte mode
    );

    /**
     * SignETH passes the hash at offset 32 of the shared tempBuff, its signature bound of twice
     * the key byte length plus 8 as maxSigLen, and the key byte length as comparelen. It returns
     * the short result as the signature length.
     */
    public static final native short ecdsa_signETH(
        byte[]  buff,
        short   buff_offset,
        short   bufflen,
        byte[]  sigBuff,
        short   sigOffset,
        short   maxSigLen,
        short   comparelen
    );

    /**
     * Sha3 calls this with its three state arrays and its BIT_RATE and CAPACITY. doFinalSHA3 takes
     * the same arrays plus the output position and the padding byte.
     */
    public final static native void updateSHA3(
        byte[] remainedMessage,
        byte[] chainingVars,
        byte[] inBuff,
        short inOffset,
        short inLength,
        byte[] secBuff,
        short BIT_RATE,
        short CAPACITY
    );

    public final static native void doFinalSHA3(
        byte[] remainedMessage,
        byte[] chainingVars,
        byte[] inBuff,
        short inOffset,
        short inLength,
        byte[] outBuff,
        short outOffset,
        byte[] secBuff,
        short BIT_RATE,
        short CAPACITY,
        byte padding
    );

    public final static native void HKDF_SHA256(
        byte[] ikm,
        short ikm_offset,
        short ikm_len,
        byte[] salt,
        short salt_offset,
        short salt_len,
        byte[] info,
        short info_offset,
        short info_len,
        byte[] output,
        short output_offset,
        short output_len
    );

    public static native void aesccm_updateAAD(
        byte[] expkey, 
        short expOffs, 
        byte[] nonce,
        byte paramLen,
        short[] noncelen,  
        byte[] tempbuf,
        byte[] auxBuff,
        byte[] _mackey
    );

    public static native short aesccm_update(
        byte[] expOut,
        short out_offset,
        short output_len,
        byte[] inBuff,
        short inOffset,
        byte[] text,
        byte Flags,
        byte[] nonce,  
        short[] noncelen,    
        byte[] mac , 
        byte[] enccnt,
        byte ret, 
        byte tagLen
    );

    public static native short aesccm_dofinal(
        byte[] expOut,
        short out_offset,
        short output_len,
        byte[] inBuff, 
        short inOffset,
        byte[] text,
        byte Flags,
        byte[] nonce,  
        short[] noncelen, 
        byte[] mac , 
        byte[] enccnt,
        byte ret, 
        byte tagLen
    );

    public static native short aesgcm_GHASH(
        byte[] hash,
        byte[] AAD,
        short AADLen,
        short ghashLenBits,
        byte[] X, 
        byte[] tempbuf
    );

    public static native void aesgcm_updateAAD(
        byte[] expkey, 
        short expOffs, 
        short ivLen,
        byte[] iv,  
        byte[] nonce,
        short[] noncelen,  
        byte[] tempbuf   
    );

    public static native short aesgcm_update(
        byte[] expOut,
        short out_offset,
        short output_len,
        byte[] inBuff,
        short inOffset,
        byte[] plaintext,
        byte Flags,
        byte[] nonce,
        short[] noncelen,   
        byte[] mac , 
        byte[] enccnt,
        byte[] IV,
        byte A_len,
        byte C_len
    );

    public static native short aesgcm_dofinal(
        byte[] expOut,
        short out_offset,
        short output_len,
        byte[] inBuff, 
        short inOffset,
        byte[] plaintext,
        byte Flags,
        byte[] nonce,
        short[] noncelen,   
        byte[] mac , 
        byte[] enccnt,
        byte[] IV,
        byte A_len,
        byte C_len
    );

}
