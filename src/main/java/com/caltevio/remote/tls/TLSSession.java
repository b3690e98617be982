/*
 * Implements the client side of a TLS 1.0 to 1.2 pre-shared-key handshake, plus the record layer
 * that frames, MACs, pads and encrypts data and passes it through the send and receive calls
 * inherited from Bip. processHandShake runs a state machine kept in the transient connVars array,
 * calling the send and receive steps in turn until it must wait for the server or the handshake is
 * done. Keys, ciphers, MACs, handshake digests, the session id and the two buffers handed in by
 * setTlsBuffer are static, so every instance shares them. recvSrvHello picks the cipher suite and
 * sets the per-suite lengths that calcKeyBlock, setCipher, sendRecord and recvRecord then depend
 * on.
 */
package com.caltevio.remote.tls;

import com.caltevio.javacard.globalmgr.GlobalMgr;
import com.caltevio.javacard.security.PSKTLSKey;
import com.caltevio.javacard.security.SecurityNM;
import com.caltevio.javacard.security.SignHmac;
import com.caltevio.uicc.MessageDigestExt;
import com.sun.javacard.impl.KeyManager;
import com.sun.javacard.impl.NativeMethods;

import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.CryptoException;
import javacard.security.DESKey;
import javacard.security.HMACKey;
import javacard.security.KeyBuilder;
import javacard.security.MessageDigest;
import javacard.security.RandomData;
import javacard.security.Signature;

import lorvozo.crypto.Cipher;

/**
 * TLS-PSK client session.
 * Hand Shake Protocol: Client Hello, Server Hello, Server Hello Done, Client Key Exchange, Change Cipher Spec
 * Alert Protocol
 * Record Protocol
 */
public class TLSSession extends Bip
{
    // PSK cipher suites
    private final static short TLS_PSK_WITH_3DES_EDE_CBC_SHA    = (short)0x8B;
    /**
     * Cipher suite codes written into the Client Hello and matched against the server's choice in
     * recvSrvHello; the two NULL suites are offered and accepted only while ultest is set.
     */
    private final static short TLS_PSK_WITH_AES_128_CBC_SHA 	= (short)0x8C;
    private final static short TLS_PSK_WITH_NULL_SHA    		= (short)0x2C;
    
    /**
     * The SHA-256 suites are offered only when the Client Hello carries version 0x0303.
     */
    private final static short TLS_PSK_WITH_AES_128_CBC_SHA256 	= (short)0xAE;
    private final static short TLS_PSK_WITH_NULL_SHA256    		= (short)0xB0;
    
    /**
     * Static, so all sessions share it. getTLSVersion sets it before the Client Hello, and
     * recvRecord overwrites it from the header of every received record. It selects the PRF, the
     * handshake digests and whether records carry an explicit IV.
     */
    private static short TLS_VERSION;
    private final static short TLS_VERSION_1_0 					= (short)0x0301;
    private final static short TLS_VERSION_1_1 					= (short)0x0302;
    private final static short TLS_VERSION_1_2 					= (short)0x0303;
    
    
    /**
     * Holds one flag per version, indexed by the low version byte minus one, so 0x0301 maps to 0
     * and 0x0303 maps to 2. getTLSVersion sets the flags, STATE_INITIAL clears all three, and
     * recvRecord rejects a record whose version flag is zero.
     */
    private static byte[] TLS_VERSION_AVAILABILITY;
    private final static short OFFSET_TLS_VERSION_1_0			= (short)0;
    private final static short OFFSET_TLS_VERSION_1_1			= (short)1;
    private final static short OFFSET_TLS_VERSION_1_2			= (short)2;
    
    private final static byte TLS_COMPRESSION_NONE 				= 0;
    private final static byte TLS_COMPRESSION_LEN 				= 1;
    
    // Handshake Protocol
    public final static byte HSK_TYPE_NONE           	= (byte)-1;
    /**
     * Handshake message types. setHandShakeHeader writes them, and recvRecord and recvSrvHello
     * compare the first fragment byte against them.
     */
    private final static byte HSK_TYPE_CLIENT_HELLO  	= (byte)1;
    private final static byte HSK_TYPE_SERVER_HELLO  	= (byte)2;
    private final static byte HSK_TYPE_SERVER_HELLO_DONE  	= (byte)14;
    private final static byte HSK_TYPE_CLIENT_KEY_EXCHANGE  	= (byte)16;
    private final static byte HSK_TYPE_FINISHED            	= (byte)20;
    
    private final static byte CONTENT_TYPE_CHANGE_CIPHER_SPEC 	= (byte)20;
    private final static byte CONTENT_TYPE_ALERT       	= (byte)21;
    private final static byte CONTENT_TYPE_HANDSHAKE   	= (byte)22;
    public final static byte CONTENT_TYPE_APP_DATA    	= (byte)23;
    
    /**
     * States stored in connVars[VAR_OFFSET_STATE]. processHandShake returns on values 1 to 5,
     * where a server message must be waited for, and on STATE_HANDSHAKE_DONE. It keeps looping on
     * every other value from 6 upward. The NO_WAIT states share a handler with their waiting twins
     * but sit above 6, so their data is handled in the same call.
     */
    private final static byte STATE_RECV_SERVER_HELLO           = 1;
    private final static byte STATE_RECV_SERVER_HELLO_DONE           = 2;
    private final static byte STATE_RECV_CHANGE_CIPHER_SPEC     = 3;
    private final static byte STATE_RECV_FINISHED               = 4;
    private final static byte STATE_RECV_TLS_CLOSE          = 5;
    private final static byte STATE_SEND_CLIENT_HELLO           = 6;
    
    private final static byte STATE_SEND_CLIENT_KEY_EXCHANGE           = 11;
    private final static byte STATE_SEND_CHANGE_CIPHER_SPEC           = 12;
    private final static byte STATE_SEND_FINISHED           = 13;
    public final static byte STATE_HANDSHAKE_DONE      = 14;
    private final static byte STATE_RECV_CHANGE_CIPHER_SPEC_NO_WAIT 	= 15;
    private final static byte STATE_RECV_SERVER_HELLO_DONE_NO_WAIT = 16;
    private final static byte STATE_INITIAL                     = 17;
    
    private final static short RECORD_HEADER_SIZE    = 5;
    private final static short HANDSHAKE_HEADER_SIZE = 4;
    private final static short HSK_OFFSET_MSG_TYPE   = 0;
    /**
     * Offsets inside a Server Hello once recvRecord has moved its fragment to offset 0: type at 0,
     * three length bytes, version at 4, random at 6 and the session id length at 38.
     */
    private final static short HSK_OFFSET_SRV_HELLO_RANDOM 	= 6;
    private final static short HSK_OFFSET_SRV_HELLO_SESSIONID_LEN = 38;

    // Record Protocol

    private final static short REC_OFFSET_CONTENT_TYPE   = 0;
    /**
     * A record header is one content type byte, two version bytes and two length bytes, with the
     * fragment starting at 5.
     */
    private final static short REC_OFFSET_VERSION 		 = 1;
    private final static short REC_OFFSET_LEN            = 3;
    private final static short REC_OFFSET_FRAGMENT       = 5;
    
    /**
     * Per-suite sizes set only in recvSrvHello. Until a Server Hello has been parsed they are zero
     * or left over from the previous handshake. sendRecord, recvRecord, calcKeyBlock and setCipher
     * all read them.
     */
    private short LENGTH_CIPHER_SECRET_KEY;
    private short LENGTH_CIPHER_BLOCK;
    private short LENGTH_IV;
    private short LENGTH_HMAC;
    private short LENGTH_HMAC_KEY;
    private short KEY_BLOCK_LENGTH;
    
    private final static short LENGTH_MASTER_SECRET_KEY 	= (short)48;
    private final static short LENGTH_CIPHER_SECRET_KEY_AES = (short)16;
    private final static short LENGTH_CIPHER_SECRET_KEY_3DES = (short)24;
    
    private final static short LENGTH_HMAC_KEY_SHA1 				= (short)20;
    private final static short LENGTH_HMAC_KEY_SHA256 				= (short)32;
    private final static short LENGTH_CIPHER_IV_AES 				= (short)16;
    private final static short LENGTH_CIPHER_IV_3DES 				= (short)8;
    
    private final static short LENGTH_RANDOM 						= (short)32;
    
    private final static short LENGTH_AES_BLOCK							= (short)16;
    private final static short LENGTH_3DES_BLOCK						= (short)8;
    
    private final static short LENGTH_HMAC_SHA1 					= (short)20;
    private final static short LENGTH_HMAC_SHA256 					= (short)32;
    private final static short LENGTH_HMAC_MD5 						= (short)16;
    
    /**
     * keyBuff holds the 48-byte master secret at 0, and calcKeyBlock builds the premaster secret
     * right after it. tempBuf holds the server random at 0 and the client random at 32; the PRF
     * seed starts at 64, with the PRF output after the seed.
     */
    private final static short OFFSET_MASTER_KEY 		= (short)0;
    private final static short OFFSET_TEMP_KEY			= (short)LENGTH_MASTER_SECRET_KEY;
    private final static short OFFSET_SERVER_RANDOM 	= (short)0;
    private final static short OFFSET_CLIENT_RANDOM 	= (short)LENGTH_RANDOM;
    private final static short OFFSET_SEED2_INPUT 		= (short)(LENGTH_RANDOM + LENGTH_RANDOM);
    
    /**
     * Every cryptoPRF call takes its seed length and output position from these statics rather
     * than from parameters. Each caller must set both first, or the call reuses the previous
     * call's values.
     */
    private static short SEED2_LENGTH;
    private static short OFFSET_PRF_OUTPUT;
    
    private final byte[] LABEL_KEY_EXPANSION ={(byte)0x6B,(byte)0x65,(byte)0x79,(byte)0x20,(byte)0x65,(byte)0x78,(byte)0x70,(byte)0x61,(byte)0x6E,(byte)0x73,(byte)0x69,(byte)0x6F,(byte)0x6E}; //"key expansion"
    private final byte[] LABEL_CLIENT_FINISHED = {(byte)0x63,(byte)0x6C,(byte)0x69,(byte)0x65,(byte)0x6E,(byte)0x74,(byte)0x20,(byte)0x66,(byte)0x69,(byte)0x6E,(byte)0x69,(byte)0x73,(byte)0x68,(byte)0x65,(byte)0x64}; //"client finished"
    private final byte[] LABEL_MASTER_SECRET   = {(byte)0x6D,(byte)0x61,(byte)0x73,(byte)0x74,(byte)0x65,(byte)0x72,(byte)0x20,(byte)0x73,(byte)0x65,(byte)0x63,(byte)0x72,(byte)0x65,(byte)0x74}; //"master secret"
    private final byte[] LABEL_SERVER_FINISHED = {(byte)0x73,(byte)0x65,(byte)0x72,(byte)0x76,(byte)0x65,(byte)0x72,(byte)0x20,(byte)0x66,(byte)0x69,(byte)0x6E,(byte)0x69,(byte)0x73,(byte)0x68,(byte)0x65,(byte)0x64}; //"server finished"
    
    private static final short EXT_MAX_FRAGMENT_512 		= (short)0x01;
    private static final short EXT_MAX_FRAGMENT_1024 		= (short)0x02;
    private static final short EXT_MAX_FRAGMENT_2048 		= (short)0x03;
    private static final short EXT_TYPE_MAX_FRAGMENT_LENGTH = (short)0x01;
    
    // shared record buffers
    private static byte[] eepBuffer;
    /**
     * eepBuffer is laid out in regions: records are assembled and received from 0; Client Hello
     * and client Finished are built at 100; the alert body and the derived key block sit at 300;
     * the Change Cipher Spec byte and Client Key Exchange sit at 400. sendRecord also parks the
     * tail of a split record at tempBuf[0], the same place the randoms are kept.
     */
    private static byte[] tempBuf;
    
    // key manager
    private KeyManager theKeyManager;
   
    /**
     * Set once the matching Change Cipher Spec has been sent or received. While a flag is false,
     * records in that direction go out or come in with no MAC and no encryption. Both flags are
     * cleared in STATE_INITIAL.
     */
    private static boolean cliCipherActive;
    private static boolean srvCipherAcitve;
    
    /**
     * 248 transient bytes: the master secret at 0 and the premaster secret from 48.
     */
    private static byte[] keyBuff;
    
    private static AESKey cliKey_AES;
	private static AESKey  srvKey_AES;
	private static DESKey  cliKey_3DES;
	private static DESKey  srvKey_3DES;
    
	private final static byte CIPHER_TYPE_AES128  		= (byte)1;
    private final static byte CIPHER_TYPE_3DES   			= (byte)2;
    private final static byte CIPHER_TYPE_NULL 			= (byte)3;
    
    // by default is aes
    private static byte CipherType = CIPHER_TYPE_AES128;
    
    private static Cipher cliCipher_AES128;
    private static Cipher cliCipher_3DES;
    private static Cipher srvCipher_AES128;
    private static Cipher srvCipher_3DES;
    
    /**
     * Point at the AES or 3DES cipher instances, chosen by recvSrvHello. The NULL suites leave
     * them as they were, and CIPHER_TYPE_NULL keeps them from being used.
     */
    private Cipher cliCipher;
    private Cipher srvCipher;
    
    /**
     * Running digests over the handshake messages. sendHello feeds all three, and updateHskMsg
     * afterwards feeds SHA-256 for version 0x0303 or MD5 and SHA-1 otherwise. sendFinished and
     * verifySrvFinished read the result that matches the version.
     */
    public static MessageDigestExt hskMd5;
    public static MessageDigestExt hskSha1;
    public static MessageDigestExt hskSha256;
    
    private static SignHmac cliMac_SHA;
    private static SignHmac srvMac_SHA;
    private static SignHmac cliMac_SHA256;
    private static SignHmac srvMac_SHA256;
    
    /**
     * Alias the SHA-1 or SHA-256 MAC engines picked by recvSrvHello for the negotiated suite.
     */
    private static SignHmac currentCliMac;
    private static SignHmac currentSrvMac;
    
    private static HMACKey cliMAC_SHA1_Key;
    private static HMACKey srvMAC_SHA1_Key;
    private static HMACKey cliMAC_SHA256_Key;
    private static HMACKey srvMAC_SHA256_Key;
    
    /**
     * Alias the SHA-1 or SHA-256 HMAC keys picked by recvSrvHello; setCipher loads them from the
     * key block.
     */
    private static HMACKey currentCliMAC_Key;
    private static HMACKey currentSrvMAC_Key;
    
	/**
	 * cryptoPrfKey11 holds the whole PRF secret for version 0x0303 and is sized 384 bits, which
	 * equals the 48-byte master secret. cryptoPrfKey12 holds one half of the secret for earlier
	 * versions and is sized 192 bits, which equals 24 bytes.
	 */
	private static HMACKey cryptoPrfKey11;
	private static HMACKey cryptoPrfKey12;
	

	/**
	 * HMAC engines used only inside cryptoPHASH, one per hash that the PRF may need.
	 */
	private static Signature md5Mac;
	private static Signature shaMac;
	private static Signature sha256Mac;
	
	/**
	 * A transient array cleared on reset. It holds the state, an init-cipher flag, the 2-byte send
	 * and receive sequence numbers, the channel, the session id length and the resume flag. After
	 * a card reset the state byte reads 0, which processHandShake returns at once unless
	 * bStartOver is true.
	 */
	private static byte[] connVars;
	private final static short VAR_OFFSET_STATE             = 0;
    private final static short VAR_OFFSET_INIT_CIPHER		= 1;
    private final static short VAR_OFFSET_SEND_SEQ          = 2;
    private final static short VAR_OFFSET_RECV_SEQ          = 4;
    private final static short VAR_OFFSET_CHANNEL        	= 6;
    
    private final static short VAR_OFFSET_SESSION_ID_LEN  	= 7;
    private final static short VAR_OFFSET_SESSION_RESUME  	= 8;
    
    private final static short VAR_LENGTH         		 = 9;
    
    private final static short TRUE         = 1;
    private final static short FALSE        = 0;
    
    /**
     * The 8-byte sequence number fed to the record MACs. Only bytes 6 and 7 are ever written, so
     * the upper six stay zero and the counter is 16 bits.
     */
    private static byte[] seqNumInHash;
    /**
     * 32 transient bytes. recvRecord uses them for the 5-byte MAC header and then the computed
     * MAC; verifySrvFinished uses them for the expected server verify data.
     */
    private static byte[] scratchBuf;
    
    private static byte[] hashMD5ChainingVar;
    private static byte[] hashMD5TempVar;
    
    private static byte[] hashSHA1ChainingVar;
    private static byte[] hashSHA1TempVar;
    
    private static byte[] hashSHA256ChainingVar;
    private static byte[] hashSHA256TempVar;
    
    private static byte[] sessionId;
    
    private static RandomData random;
    
    /**
     * Current CBC IVs loaded from the key block or from a received record. Each is 16 bytes, but
     * 3DES uses only the first 8.
     */
    private static byte[] cliIV;
    private static byte[] srvIV;
    
    /**
     * Modes for handlePerRecordIV: load the client IV and start encryption, load the server IV and
     * start decryption, or copy the client IV out.
     */
    private final static byte EXPLICIT_IV_CLIENT_IMPORT         = 1;
    private final static byte EXPLICIT_IV_SERVER_IMPORT     = 2;
    private final static byte EXPLICIT_IV_CLIENT_EXPORT     = 3;
    
    /**
     * Security domain index used by getTLSVersion and setTLSBuffer. A value of 0 makes
     * setTLSBuffer read registry entry 1.
     */
    private byte sdIndex = 0;
    /**
     * Byte 0 is the value length of tag 0x85. The value starts at 1 with the PSK identity length,
     * and the identity follows from 2. calcKeyBlock reads the key version at 3 plus the identity
     * length and the key id one byte after that.
     */
    private static byte[] securityParam;
    
    /**
     * Once set, later constructions skip the allocation in init, so all instances share one set of
     * objects.
     */
    private static boolean m_isInitialized = false;
    
    /**
     * When true, the Client Hello also offers the NULL suites and recvSrvHello accepts them; when
     * false, the server choosing either one raises handshake_failure.
     */
    public static boolean ultest = false;
    
    /**
     * sendRecord puts at most this many plaintext bytes into its first record.
     */
    public final static short SEND_RECORD_MAX_LENGTH = 2048;
    
    /**
     * init allocates the shared objects only on the first construction. setTlsBuffer must still be
     * called before any record is sent or received.
     */
    public TLSSession(KeyManager theKeyManager)
    {
    	this.theKeyManager=theKeyManager;
        init();
        sdIndex = 0;
    }

    /**
     * Both arrays must be set before the first handshake. Every record, PRF computation and split
     * send writes into them, so no other user may rely on their contents while a session is
     * active.
     */
    public static void setTlsBuffer(byte[] e2pbuffer, byte[] tempBuffer)
    {
    	eepBuffer = e2pbuffer;
    	tempBuf = tempBuffer;
    }
    
    /**
     * Scans the BER-TLV list in buffer from offset up to the end index total_len for tag 0x85. It
     * copies that tag's value into securityParam, stores the length in byte 0 and returns the
     * length. If the tag is absent it returns 0 and leaves securityParam as it was. For example,
     * the bytes 85 03 x y z give securityParam = 03 x y z and a return of 3.
     */
    public short setSecurityParam(byte[] buffer, short offset, short total_len)
    {
    	short len = 0;
    	short tag = 0;
    	short final_len = 0;

    		while(offset < total_len)
	    	{
    			// The tag and length bytes are sign-extended, which is why they are compared with
    			// (short)(byte) constants; 0x85 becomes -123 on both sides.
    			tag = (short)buffer[offset++];
	    		len = (short)buffer[offset++];
	    		// Long-form lengths: 0x81 means one length byte follows and 0x82 means two bytes
	    		// follow. Any other value is used as the length itself.
	    		if(len == (short)(byte)0x81)
	    		{
	    			len = (short)buffer[offset++];
	    		}
	    		else if(len == (short)(byte)0x82)
	    		{
	    			len = Util.getShort(buffer, offset);
	    			offset = (short)(offset + 2);
	    		}
	    		if(tag == (byte)0x85)
	    		{
	    			securityParam[0] = (byte)len;
	    			Util.arrayCopy(buffer, offset, securityParam, (short)1, len);
	    			final_len = len;
	    			break;
	    		}
	    		// Any tag other than 0x85 is skipped by its length.
	    		offset = (short)(offset + len);
	    	}
    	return final_len;
    }
    
    /**
     * Takes the PSK identity, key version and key identifier of the session from tag 85 of the
     * administration session parameters: those of the triggering parameters
     * transport[tranOffset..tranOffset+tranSize) if they hold it, else those of the registry entry
     * of the security domain sdIndex (the issuer security domain's while none is set).
     */
    public void setTLSBuffer(byte[] transport, short tranOffset, short tranSize)
    {
    	if(transport != null && tranOffset >= 0
    			&& setSecurityParam(transport, tranOffset, (short)(tranOffset + tranSize)) != 0)
    		return;
    	// Registry parameters begin with their own length byte, so the scan covers bytes 1 up to 1
    	// plus param[0].
    	byte[] param = GlobalMgr.getRegistryEntry(sdIndex == 0 ? (byte)1 : sdIndex).getAdminSessionParam();
    	if(param != null)
    		setSecurityParam(param, (short)1, (short)(1 + (param[0] & 0xFF)));
    }
    
    public byte[] getSecurityParam()
    {
    	return securityParam;
    }
        
    /*
     * TLS PRF(secret, label, seed) into out[offset..offset+length).
     * TLS 1.0/1.1: P_MD5 over the first half of the secret XOR P_SHA1 over the second half.
     * TLS 1.2: P_SHA256 over the whole secret.
     * The seed is read from tempBuf at 64 (SEED2_LENGTH bytes), output is built at OFFSET_PRF_OUTPUT.
     */
    public void cryptoPRF(byte[] key, short keyOffset, short keyLength, byte[] seed1, byte[] out, short offset, short length)
    {
        // The secret is split into two halves of ceil(keyLength/2) bytes each. For 48 bytes, len
        // is 24 and the halves are [0,24) and [24,48). For 37 bytes, len is 19 and the second half
        // starts at 18, so the halves share the middle byte.
        short adjust = (short)(keyLength & 1);
        short len = (short)((keyLength >> 1) + adjust);
        short i;

        if (TLS_VERSION != TLS_VERSION_1_2)
        {
            // The MD5 stream is built at OFFSET_PRF_OUTPUT and the SHA-1 stream right after it, at
            // OFFSET_PRF_OUTPUT + length. tempBuf must hold both streams plus the block overshoot.
            // For length 104 and output at 128, the SHA-1 pass writes up to byte 372.
            cryptoPHASH(MessageDigest.ALG_MD5, key, keyOffset, len, seed1, (short)0, (short)seed1.length, tempBuf, (short)64, SEED2_LENGTH, tempBuf, OFFSET_PRF_OUTPUT, length);
            cryptoPHASH(MessageDigest.ALG_SHA, key, (short)(keyOffset + len - adjust), len, seed1, (short)0, (short)seed1.length, tempBuf, (short)64, SEED2_LENGTH, tempBuf, (short)(OFFSET_PRF_OUTPUT + length), length);
            // XORs the two streams byte by byte into the caller's output.
            for(i = 0; i<length; i++)
                out[(short)(offset + i)] = (byte)(tempBuf[(short)(OFFSET_PRF_OUTPUT + i)]^ tempBuf[(short)(OFFSET_PRF_OUTPUT + length + i)]);
        } else {
            // Version 0x0303 runs P_SHA256 over the whole secret with no split and no XOR.
            cryptoPHASH(MessageDigest.ALG_SHA_256, key, keyOffset, keyLength, seed1, (short)0, (short)seed1.length, tempBuf, (short)64, SEED2_LENGTH, tempBuf, OFFSET_PRF_OUTPUT, length);
            Util.arrayCopyNonAtomic(tempBuf, OFFSET_PRF_OUTPUT, out, offset, length);
        }
    }
    
    // P_hash(secret, label + seed):
    // A(1) = HMAC(secret, label + seed), A(n) = HMAC(secret, A(n-1))
    // out = HMAC(secret, A(1) + label + seed) || HMAC(secret, A(2) + label + seed) || ...
    // A(n) is kept at outOffset, the output blocks follow it and are moved to outOffset at the end.
    private void cryptoPHASH(byte algo, byte[] key, short keyOffset, short keyLength, byte[] label, short labelOffset, short labelLength, 
    		byte[] seed, short seedOffset, short seedLength, byte[] out, short outOffset, short length)
    {   
        short i, mac_len = 0;
        Signature cryptoPrfMac;

        // Any other algorithm code falls back to HMAC-MD5.
        switch(algo)
        {
            case MessageDigest.ALG_SHA:
                cryptoPrfMac = shaMac;
                mac_len = LENGTH_HMAC_SHA1;
                break;
			case MessageDigest.ALG_MD5:
			   	cryptoPrfMac = md5Mac;
			    mac_len = LENGTH_HMAC_MD5;
			    break;
            case MessageDigest.ALG_SHA_256:
                cryptoPrfMac = sha256Mac;
                mac_len = LENGTH_HMAC_SHA256;
                break;
            default:
            	cryptoPrfMac = md5Mac;
                mac_len = LENGTH_HMAC_MD5;
				break;
            
        }

        // The key object depends on the version, not on the algorithm: the whole-secret key for
        // 0x0303 and the half-secret key otherwise.
        if(TLS_VERSION == TLS_VERSION_1_2)
        {
	        cryptoPrfKey11.setKey(key, keyOffset, keyLength);
	        cryptoPrfMac.init(cryptoPrfKey11, Signature.MODE_SIGN);
        }
        else
        {
        cryptoPrfKey12.setKey(key, keyOffset, keyLength);
        cryptoPrfMac.init(cryptoPrfKey12, Signature.MODE_SIGN);
        }
        cryptoPrfMac.update(label, labelOffset, labelLength); 
        i = 0;
        // Computes A(1) over the label followed by the seed and stores it at outOffset.
        cryptoPrfMac.sign(seed, seedOffset, seedLength, out, outOffset); //A1
        // Each pass appends a whole mac_len block after A(n), and i counts the bytes produced. The
        // output can therefore run up to mac_len - 1 bytes past length. For example, 12 bytes from
        // SHA-256 produce one 32-byte block.
        while(i < length)
        {
            cryptoPrfMac.update(out, outOffset, mac_len);
            cryptoPrfMac.update(label, labelOffset, labelLength); 
            i += cryptoPrfMac.sign(seed, seedOffset, seedLength, out, (short)(outOffset + mac_len + i));
            // A(n+1) = HMAC(A(n)) overwrites A(n) in place; it must come after the output block,
            // which still needs A(n).
            cryptoPrfMac.sign(out, outOffset, mac_len, out, outOffset); //next An
        }
        // Drops A(n) by moving the first length output bytes down to outOffset.
        Util.arrayCopyNonAtomic(out, (short)(outOffset + mac_len), out, outOffset, length);
    }
    
    /**
     * Allocates every shared key, cipher, MAC, digest and buffer once, guarded by m_isInitialized
     * and a null check on each field. The transient arrays and keys are cleared on reset, but
     * their references stay valid, so a reset does not repeat this work.
     */
    public void init() throws CryptoException
    {
        if(m_isInitialized == false)
        {
        	super.init();
        	
        	if(seqNumInHash == null)
        	{
        		seqNumInHash = new byte[8];
        		NativeMethods.setJCREentry(seqNumInHash,false);
        	}
        	
        	if(scratchBuf == null)
        	{
        		scratchBuf = JCSystem.makeTransientByteArray((short)32, JCSystem.CLEAR_ON_RESET);
        		NativeMethods.setJCREentry(scratchBuf,false);
        	}
        	
        	if(cliKey_AES == null)
        	{
        		cliKey_AES = (AESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_AES_TRANSIENT_RESET, KeyBuilder.LENGTH_AES_128, false);
        		NativeMethods.setJCREentry(cliKey_AES,false);
        	}
        	
        	if(srvKey_AES == null)
        	{
        		srvKey_AES = (AESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_AES_TRANSIENT_RESET, KeyBuilder.LENGTH_AES_128, false);
        		NativeMethods.setJCREentry(srvKey_AES,false);
        	}
        	
        	if(cliKey_3DES == null)
        	{
        		cliKey_3DES = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_RESET, KeyBuilder.LENGTH_DES3_3KEY, false);
        		NativeMethods.setJCREentry(cliKey_3DES,false);
        	}
       	
        	if(srvKey_3DES == null)
        	{
        		srvKey_3DES = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_RESET, KeyBuilder.LENGTH_DES3_3KEY, false);
        		NativeMethods.setJCREentry(srvKey_3DES,false);
        	}
        	
        	if(cliCipher_AES128 == null)
        	{
        		cliCipher_AES128 = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, true);
        		NativeMethods.setJCREentry(cliCipher_AES128,false);
        	}
        	
        	if(cliCipher_3DES == null)
        	{
        		cliCipher_3DES = Cipher.getInstance(Cipher.ALG_DES_CBC_NOPAD, true);
        		NativeMethods.setJCREentry(cliCipher_3DES,false);
        	}
        	
        	if(srvCipher_AES128 == null)
        	{
        		srvCipher_AES128 = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, true);
        		NativeMethods.setJCREentry(srvCipher_AES128,false);
        	}
        	
        	if(srvCipher_3DES == null)
        	{
        		srvCipher_3DES = Cipher.getInstance(Cipher.ALG_DES_CBC_NOPAD, true);
        		NativeMethods.setJCREentry(srvCipher_3DES,false);
        	}
        	
        	if(keyBuff == null)
        	{
        		keyBuff = JCSystem.makeTransientByteArray((short)248, JCSystem.CLEAR_ON_RESET);
        		NativeMethods.setJCREentry(keyBuff,false);
        	}
        	
        	if(connVars == null)
        	{
	        	connVars = JCSystem.makeTransientByteArray(VAR_LENGTH, JCSystem.CLEAR_ON_RESET); 
	        	// The state byte starts as STATE_INITIAL only on first allocation; after a reset
	        	// it reads 0.
	        	connVars[VAR_OFFSET_STATE] = STATE_INITIAL; 
	        	NativeMethods.setJCREentry(connVars,false);
        	}
        	
        	if(hashMD5ChainingVar == null)
        	{
	        	// 33 bytes, twice the MD5 length plus one, given to the extended digest as its
	        	// chaining buffer. The SHA buffers below use the same size.
	        	hashMD5ChainingVar = JCSystem.makeTransientByteArray((short)((MessageDigest.LENGTH_MD5<<1)+1), JCSystem.CLEAR_ON_RESET);
	        	NativeMethods.setJCREentry(hashMD5ChainingVar,false);
        	}
        	
        	if(hashMD5TempVar == null)
        	{
	        	hashMD5TempVar = JCSystem.makeTransientByteArray((short)64, JCSystem.CLEAR_ON_RESET);
	        	NativeMethods.setJCREentry(hashMD5TempVar,false);
        	}
        	
        	if(hashSHA1ChainingVar == null)
        	{
	    		hashSHA1ChainingVar = JCSystem.makeTransientByteArray((short)33, JCSystem.CLEAR_ON_RESET);
	    		NativeMethods.setJCREentry(hashSHA1ChainingVar,false);
        	}
        	
        	if(hashSHA1TempVar == null)
        	{
	    		hashSHA1TempVar = JCSystem.makeTransientByteArray((short)64, JCSystem.CLEAR_ON_RESET);
	    		NativeMethods.setJCREentry(hashSHA1TempVar,false);
        	}
        	
        	if(hashSHA256ChainingVar == null)
        	{
	    		hashSHA256ChainingVar = JCSystem.makeTransientByteArray((short)33, JCSystem.CLEAR_ON_RESET);
	    		NativeMethods.setJCREentry(hashSHA256ChainingVar,false);
        	}
        	
        	if(hashSHA256TempVar == null)
        	{
	    		hashSHA256TempVar = JCSystem.makeTransientByteArray((short)64, JCSystem.CLEAR_ON_RESET);
	    		NativeMethods.setJCREentry(hashSHA256TempVar,false);
        	}
        	
        	if(hskMd5 == null)
        	{
	    		hskMd5 = (MessageDigestExt)MessageDigest.getInstance(MessageDigest.ALG_MD5, true);
	    		// The digest objects are created here and joined to their working buffers; reset
	    		// in STATE_INITIAL clears them between handshakes.
	    		hskMd5.setBuffer(hashMD5ChainingVar, hashMD5TempVar);
	    		NativeMethods.setJCREentry(hskMd5,false);
        	}
	    		
        	if(hskSha1 == null)
        	{
	    		hskSha1 = (MessageDigestExt)MessageDigest.getInstance(MessageDigest.ALG_SHA, true);
	    		hskSha1.setBuffer(hashSHA1ChainingVar, hashSHA1TempVar);
	    		NativeMethods.setJCREentry(hskSha1,false);
        	}
        	
        	if(hskSha256 == null)
        	{
	    		hskSha256 = (MessageDigestExt)MessageDigest.getInstance(MessageDigest.ALG_SHA_256, true);
	    		hskSha256.setBuffer(hashSHA256ChainingVar, hashSHA256TempVar);
	    		NativeMethods.setJCREentry(hskSha256,false);
        	}
        	
        	if(cliIV == null)
        	{
	    		cliIV = new byte[16];
	    		NativeMethods.setJCREentry(cliIV,false);
        	}
        	
        	if(srvIV == null)
        	{
	    		srvIV = new byte[16];
	    		NativeMethods.setJCREentry(srvIV,false);
        	}
        	
        	
        	if(TLS_VERSION_AVAILABILITY == null)
        	{
        		TLS_VERSION_AVAILABILITY = new byte[3];
        		NativeMethods.setJCREentry(TLS_VERSION_AVAILABILITY,false);
        	}
        	
        	if(cliMac_SHA == null)
        	{
	    		cliMac_SHA = (SignHmac)Signature.getInstance(Signature.ALG_HMAC_SHA1, true);
	    		NativeMethods.setJCREentry(cliMac_SHA,false);
        	}
        	
        	if(srvMac_SHA == null)
        	{
	    		srvMac_SHA = (SignHmac)Signature.getInstance(Signature.ALG_HMAC_SHA1, true);
	    		NativeMethods.setJCREentry(srvMac_SHA,false);
        	}
        	
        	if(cliMac_SHA256 == null)
        	{
	    		cliMac_SHA256 = (SignHmac)Signature.getInstance(Signature.ALG_HMAC_SHA_256, true);
	    		NativeMethods.setJCREentry(cliMac_SHA256,false);
        	}
        	
        	if(srvMac_SHA256 == null)
        	{
	    		srvMac_SHA256 = (SignHmac)Signature.getInstance(Signature.ALG_HMAC_SHA_256, true);
	    		NativeMethods.setJCREentry(srvMac_SHA256,false);
        	}
        	
        	if(cliMAC_SHA1_Key == null)
        	{
	    		cliMAC_SHA1_Key = (HMACKey)KeyBuilder.buildKey(KeyBuilder.TYPE_HMAC_TRANSIENT_RESET, (short)64, false);
	    		NativeMethods.setJCREentry(cliMAC_SHA1_Key,false);
        	}
	    	
        	if(srvMAC_SHA1_Key == null)
        	{
	    		srvMAC_SHA1_Key = (HMACKey)KeyBuilder.buildKey(KeyBuilder.TYPE_HMAC_TRANSIENT_RESET, (short)64, false);
	    		NativeMethods.setJCREentry(srvMAC_SHA1_Key,false);
        	}
        	
        	if(cliMAC_SHA256_Key == null)
        	{
	    		cliMAC_SHA256_Key = (HMACKey)KeyBuilder.buildKey(KeyBuilder.TYPE_HMAC_TRANSIENT_RESET, (short)64, false);
	    		NativeMethods.setJCREentry(cliMAC_SHA256_Key,false);
        	}
        	
        	if(srvMAC_SHA256_Key == null)
        	{
	    		srvMAC_SHA256_Key = (HMACKey)KeyBuilder.buildKey(KeyBuilder.TYPE_HMAC_TRANSIENT_RESET, (short)64, false);
	    		NativeMethods.setJCREentry(srvMAC_SHA256_Key,false);
        	}
        	
        	if(md5Mac == null)
        	{
        		md5Mac = Signature.getInstance(Signature.ALG_HMAC_MD5, true); 
        		NativeMethods.setJCREentry(md5Mac,false);
        	}
	    		
        	if(shaMac == null)
        	{
        		shaMac = Signature.getInstance(Signature.ALG_HMAC_SHA1, true);  
        		NativeMethods.setJCREentry(shaMac,false);
        	}
	    	
        	if(sha256Mac == null)
        	{
        		sha256Mac = Signature.getInstance(Signature.ALG_HMAC_SHA_256, true);
        		NativeMethods.setJCREentry(sha256Mac,false);
        	}
        	
        	if(cryptoPrfKey11 == null)
        	{
        		cryptoPrfKey11 =  (HMACKey)KeyBuilder.buildKey(KeyBuilder.TYPE_HMAC_TRANSIENT_RESET, (short)(512-128), false);
        		NativeMethods.setJCREentry(cryptoPrfKey11,false);
        	}
        	
        	if(cryptoPrfKey12 == null)
        	{
        		cryptoPrfKey12 =  (HMACKey)KeyBuilder.buildKey(KeyBuilder.TYPE_HMAC_TRANSIENT_RESET, (short)(256-64), false);
        		NativeMethods.setJCREentry(cryptoPrfKey12,false);
        	}
	    	
        	if(random == null)
        	{
        		// The same generator supplies the client random, the bytes that overwrite used key
        		// material and the filler put into scratchBuf before a MAC is computed.
        		random = RandomData.getInstance(RandomData.ALG_PSEUDO_RANDOM);
        		NativeMethods.setJCREentry(random,false);
	    		
        	}
	    	
        	if(securityParam == null)
        	{
        		securityParam = new byte[40];
        		NativeMethods.setJCREentry(securityParam,false);
        	}
        	
        	if(sessionId == null)
        	{
	    		sessionId = new byte[32];
	    		NativeMethods.setJCREentry(sessionId,false);
        	}
        	
    		m_isInitialized = true;
        }
    }
    /*
     * Loads an explicit IV into the client or server cipher, or exports the client IV into the buffer.
     */
    private void handlePerRecordIV(byte[] buffer, short offset, byte mode)
    {
        switch (mode) {
        case EXPLICIT_IV_CLIENT_IMPORT:
        	Util.arrayCopyNonAtomic(buffer, offset, cliIV, (short)0, LENGTH_IV);
            // For CIPHER_TYPE_NULL the IV is copied but no cipher is initialised.
            if(CipherType==CIPHER_TYPE_3DES)
            	cliCipher.init(cliKey_3DES, Cipher.MODE_ENCRYPT,cliIV,(short)0,LENGTH_IV);
            else if(CipherType==CIPHER_TYPE_AES128)
            	cliCipher.init(cliKey_AES, Cipher.MODE_ENCRYPT,cliIV,(short)0,LENGTH_IV);
            break;
        case EXPLICIT_IV_SERVER_IMPORT:
            Util.arrayCopyNonAtomic(buffer, offset, srvIV, (short)0, LENGTH_IV);
            if(CipherType==CIPHER_TYPE_3DES)
            	srvCipher.init(srvKey_3DES, Cipher.MODE_DECRYPT,srvIV,(short)0,LENGTH_IV);
            else if(CipherType==CIPHER_TYPE_AES128)
            	srvCipher.init(srvKey_AES, Cipher.MODE_DECRYPT,srvIV,(short)0,LENGTH_IV);
            break;
        case EXPLICIT_IV_CLIENT_EXPORT:
            Util.arrayCopyNonAtomic(cliIV, (short)0, buffer, offset, LENGTH_IV);
            break;
        }
        
    }

    /**
     * Writes the type byte and a 3-byte length whose high byte is always zero, so the length must
     * fit a non-negative short. For example, a 12-byte Finished at offset 100 gives the bytes 20
     * 00 00 0C.
     */
    private static void setHandShakeHeader(byte[] buffer, byte hskType, short offset, short length)
    {
        short pos = offset;
        buffer[pos++] = hskType;
        buffer[pos++] = 0;
        Util.setShort(buffer, pos, (short)length);
    }

    public void setChannel(byte channel)
    {
    	connVars[VAR_OFFSET_CHANNEL] = channel;
    }
    
    /**
     * The body is level then description, staged at eepBuffer[300]. A fatal level 2 also calls
     * resetCipherState, so the next processHandShake starts a new handshake.
     */
    public void sendAlert(byte alert, byte level)
    {
    	eepBuffer[300]= level;
    	eepBuffer[300+1]= alert;
        sendRecord(CONTENT_TYPE_ALERT, HSK_TYPE_NONE, eepBuffer, (short)300, (short)2);
        if(level == 2)
        	resetCipherState();
    }
    
    /**
     * Sends body[offset..offset+length) as records of the given content type; hskType is not used
     * here. A body longer than SEND_RECORD_MAX_LENGTH goes out as two records: the first with 2048
     * bytes, the second with all the remaining bytes, which are held in tempBuf between the two.
     * Each record is assembled at eepBuffer[0], MACed and encrypted once cliCipherActive is set,
     * and the send sequence number is then incremented.
     */
    public void sendRecord(byte contentType, byte hskType, byte[] body, short offset, short length) 
    {
        byte channel = connVars[VAR_OFFSET_CHANNEL];
        boolean splitResponse=false;
        short splitLen=0;
        short len=0;
        while(length > 0)
        {
        	short distant = RECORD_HEADER_SIZE;
	    	if(!splitResponse)
	    	{
	    		if (length > SEND_RECORD_MAX_LENGTH) {
	    		len = SEND_RECORD_MAX_LENGTH;
	    		splitLen = (short) (length - SEND_RECORD_MAX_LENGTH);
	    		// The tail is saved before the first record is built, because the fragment copy
	    		// overwrites eepBuffer from offset 5.
	    		Util.arrayCopyNonAtomic(body, (short) (offset + (short) SEND_RECORD_MAX_LENGTH), tempBuf, (short) 0, splitLen);
	    		splitResponse = true;
	    		
	    	} else {
	    		len = length;
	    	}
	    	    Util.arrayCopyNonAtomic(body, offset, eepBuffer, distant, len);
	    	
	    	}
	    	else
	    	{
	    		len = splitLen;
	    		Util.arrayCopyNonAtomic(tempBuf, (short) 0, eepBuffer, distant, len);
	            splitResponse = false;
	            splitLen = 0;
	    	}
            // Fill Record Header	    	
	        eepBuffer[0] = contentType;
	        if (CONTENT_TYPE_ALERT == contentType){
	        	
	        	// An alert can be sent after STATE_INITIAL has cleared the version flags. In that
	        	// case the flags and TLS_VERSION are reloaded before the header is written.
	        	if(TLS_VERSION_AVAILABILITY[(short)((byte)(TLS_VERSION & (short)0x7FFF) - (byte)1)] == 0)
	        		getTLSVersion();
	        }
	        Util.setShort(eepBuffer, REC_OFFSET_VERSION, TLS_VERSION);
	        Util.setShort(eepBuffer, REC_OFFSET_LEN, len);
	        
	        length = (short)(length - len);
            offset = (short)(offset + len);
            distant = (short)(distant + len);
            
            // The MAC covers the 8-byte sequence number, the 5-byte header (still holding the
            // plaintext length) and the fragment, and is appended right after the fragment.
            short sendSeq = Util.getShort(connVars, VAR_OFFSET_SEND_SEQ);
            if (cliCipherActive) 
            {
            	currentCliMac.reset();
           		Util.setShort(seqNumInHash, (short)6, sendSeq);
        		currentCliMac.update(seqNumInHash, (short)0, (short)8);
        		// Calculate Mac Data
        		distant += currentCliMac.doFinal(eepBuffer, (short)0, distant, eepBuffer, distant);
	            // Padding for Block Cipher
	            if (LENGTH_CIPHER_BLOCK != 0) {
	                // Pads the plaintext plus MAC up to a whole block, with each pad byte equal to
	                // padLen - 1. For AES with SHA-1 and 16 data bytes, 36 % 16 = 4 gives padLen
	                // 12, making 48 bytes in total, each pad byte 11.
	                short padLen = (short)(LENGTH_CIPHER_BLOCK - ((len + (short)LENGTH_HMAC) % LENGTH_CIPHER_BLOCK));
	                distant = Util.arrayFillNonAtomic(eepBuffer, distant, padLen, (byte) (padLen - 1));
	            }
	            if (CipherType != CIPHER_TYPE_NULL) {
	                // From version 0x0302 the fragment is shifted up by LENGTH_IV and the current
	                // client IV is written in front, so the IV block is encrypted along with the
	                // data.
	                if (TLS_VERSION >= TLS_VERSION_1_1) {
	                    distant = (short) (distant + LENGTH_IV);
	                    Util.arrayCopyNonAtomic(eepBuffer, (short) REC_OFFSET_FRAGMENT, eepBuffer, (short) (REC_OFFSET_FRAGMENT + LENGTH_IV), (short) (distant - REC_OFFSET_FRAGMENT));
	                    handlePerRecordIV(eepBuffer, (short) REC_OFFSET_FRAGMENT, EXPLICIT_IV_CLIENT_EXPORT);
	                }
	                
	                cliCipher.update(eepBuffer, (short) REC_OFFSET_FRAGMENT, (short)(distant - REC_OFFSET_FRAGMENT), eepBuffer, REC_OFFSET_FRAGMENT);
	            }
	            // Rewrites the header length to cover the IV, data, MAC and padding that are
	            // actually sent.
	            Util.setShort(eepBuffer, REC_OFFSET_LEN, (short)(distant - RECORD_HEADER_SIZE));
        	}
            // Every record advances the counter, including records sent in the clear;
            // sendChangeCipherSpec resets it to 0 after its own record.
            Util.setShort(connVars, VAR_OFFSET_SEND_SEQ, ++sendSeq);
	        send(channel, eepBuffer, (short)0, distant);
        }
    }
    
    /**
     * recvRecord reads transVar[0]: when it is zero, no fragment is read from the channel, and for
     * a Finished record no header is read either, so the data must already sit in eepBuffer.
     */
    public void prepareDataAvailable(byte rxRemain)
    {
    	transVar[0]=rxRemain;
    }
    /*
     * return recv length;
     */
    public short recvRecord(byte content, byte hskType, byte[] buffer, short offset) throws TLSException, BipException 
    {
        byte channel = connVars[VAR_OFFSET_CHANNEL];
        short len = 0;
        // transVar bytes 1 and 2 receive the total byte count this call read; recvChangeCipherSpec
        // uses it to find data that belongs to the next record.
        Util.setShort(transVar, (short)1, (short)0);
        
        short total_len = 0;
        // Reads the 5-byte header into eepBuffer at offset, except for a Finished record when
        // transVar[0] is zero; that record was already moved to offset 0 by recvChangeCipherSpec.
        if(hskType != HSK_TYPE_FINISHED || transVar[0] != 0x00)
        {
        	total_len = receive(channel, eepBuffer, offset, RECORD_HEADER_SIZE, true);
        } 

        // 10: unexpected_message
        if(content != eepBuffer[(offset + REC_OFFSET_CONTENT_TYPE) & 0x7fff]&& eepBuffer[(offset + REC_OFFSET_CONTENT_TYPE) & 0x7fff] != CONTENT_TYPE_ALERT)
        	TLSException.throwIt((short)10); 
    	// Offsets are masked with 0x7fff to keep them non-negative shorts. The received version
    	// replaces TLS_VERSION for the rest of the session.
    	TLS_VERSION = Util.getShort(eepBuffer, (short) ((offset + REC_OFFSET_VERSION)&0x7fff));
        // 70: protocol_version
        if(TLS_VERSION >= TLS_VERSION_1_0 && TLS_VERSION <= TLS_VERSION_1_2)
        {
        	// Only versions 0x0301 to 0x0303 whose flag getTLSVersion set are accepted; anything
        	// else raises protocol_version.
        	if(TLS_VERSION_AVAILABILITY[(short)((byte)(TLS_VERSION & (short)0x7FFF) - (byte)1)] == 0)
        		TLSException.throwIt((short)70);
        }
        else
        {
        	TLSException.throwIt((short)70);
        }
        // The header length covers the whole protected fragment: IV, data, MAC and padding.
        len = Util.getShort(eepBuffer, (short) ((offset + REC_OFFSET_LEN)&0x7fff));
               
        if(transVar[0] != 0x00)
        {
        	total_len += receive(channel, eepBuffer, (short) ((offset + REC_OFFSET_FRAGMENT)&0x7fff), len, true);
        } 
        Util.setShort(transVar, (short)1, total_len);
        short recvSeq = Util.getShort(connVars, VAR_OFFSET_RECV_SEQ);
        // Decrypts in place, drops the explicit IV, strips MAC and padding, then checks the MAC
        // over the sequence number, the rebuilt header and the plaintext.
        if (srvCipherAcitve) 
        {
        	currentSrvMac.reset();
            if (CipherType != CIPHER_TYPE_NULL) 
	        {
	            srvCipher.update(eepBuffer, (short) ((offset + REC_OFFSET_FRAGMENT)&0x7fff), len, eepBuffer, (short) ((offset + REC_OFFSET_FRAGMENT)&0x7fff));
	            if (TLS_VERSION >= TLS_VERSION_1_1) {
	                // The first LENGTH_IV decrypted bytes become the new srvIV, srvCipher is
	                // re-initialised with them, and the data is moved down over them.
	                len -= LENGTH_IV;
	                handlePerRecordIV(eepBuffer, (short) ((offset + REC_OFFSET_FRAGMENT)&0x7fff), EXPLICIT_IV_SERVER_IMPORT);
	                Util.arrayCopyNonAtomic(eepBuffer, (short) ((offset + REC_OFFSET_FRAGMENT + LENGTH_IV)&0x7fff), eepBuffer, (short) ((offset + REC_OFFSET_FRAGMENT)&0x7fff), len);
	            }
	        }
	        Util.setShort(seqNumInHash, (short)6, recvSeq);
	        currentSrvMac.update(seqNumInHash, (short)0, (short)8);
	        // Offset of Record Data 5; Offset of MessageDigest: 5 + len   
	        short trailer = LENGTH_HMAC;
	        // The last plaintext byte gives the pad length. For AES with SHA-1, 48 bytes ending in
	        // 11 give a trailer of 20 + 12 = 32, leaving 16 data bytes.
	        if (LENGTH_CIPHER_BLOCK != 0) 
	            trailer += (short) ((eepBuffer[(short) ((offset + REC_OFFSET_FRAGMENT + len - 1)&0x7fff)] & 0xFF) + 1);
	        // 20: bad_record_mac
	        if (len < trailer)
	            TLSException.throwIt((short)20);
	        len -= trailer;
	
	        // The MAC header uses the plaintext length computed above, not the length received on
	        // the wire.
	        scratchBuf[0] = eepBuffer[(offset + REC_OFFSET_CONTENT_TYPE) & 0x7fff];
	        Util.setShort(scratchBuf, (short)1, TLS_VERSION);
	        Util.setShort(scratchBuf, (short)3, len);
	        currentSrvMac.update(scratchBuf, (short)0, (short)5);
	        // Fills scratchBuf with random bytes before the computed MAC is written over its
	        // start.
	        random.generateData(scratchBuf, (short)0, (short)scratchBuf.length);
	        currentSrvMac.doFinal(eepBuffer, (short) ((offset + REC_OFFSET_FRAGMENT)&0x7fff), len, scratchBuf, (short)0);
	        // A compare result of 0x5555 raises bad_record_mac.
	        short result = SecurityNM.arrayCompare_Securely(scratchBuf, (short)0, eepBuffer, (short) ((offset + REC_OFFSET_FRAGMENT + len)&0x7fff), LENGTH_HMAC); 
	        // 20: bad_record_mac
	        if(result == (short)0x5555)
	        	TLSException.throwIt((short)20);
        }
        // Handle Alert Protocol
        if (content != CONTENT_TYPE_ALERT && eepBuffer[(offset + REC_OFFSET_CONTENT_TYPE) & 0x7fff] == CONTENT_TYPE_ALERT)
            TLSException.throwIt(eepBuffer[(offset + REC_OFFSET_FRAGMENT + 1) & 0x7fff]);

        // Verify Handshake Data
        if (content == CONTENT_TYPE_HANDSHAKE && hskType != HSK_TYPE_NONE && (0xff & Util.getShort(eepBuffer, (short) ((offset + REC_OFFSET_FRAGMENT + HSK_OFFSET_MSG_TYPE - 1)&0x7fff))) != hskType)
            TLSException.throwIt((short)10);

        // Copy data
    	if(buffer != null)
        Util.arrayCopyNonAtomic(eepBuffer, (short) ((offset + REC_OFFSET_FRAGMENT)&0x7fff), buffer, offset, len);

        // Only a record that passed every check advances the receive counter. The returned length
        // is the plaintext fragment size, copied to buffer[offset..] when buffer is not null.
        Util.setShort(connVars, VAR_OFFSET_RECV_SEQ, ++recvSeq);
        return len;
    }

    /*
     * Close TLS Channel:
     * sends close_notify when starting the close, a fatal bad_record_mac alert on a security error,
     * otherwise waits for the peer's alert.
     */
    public void closeTls(boolean start, boolean isSecurityError)
    {
    	if(start && !isSecurityError)
    	{
    		// close_notify at warning level.
    		sendAlert((byte)0,(byte)1);
        	connVars[VAR_OFFSET_STATE] = STATE_RECV_TLS_CLOSE;
    	}
    	else   
    	if(!start && isSecurityError)
    	{
    		// Fatal alert with description 0x14 (20 decimal). The state set below replaces the
    		// STATE_INITIAL that sendAlert left behind.
    		sendAlert((byte)0x14,(byte)2);
        	connVars[VAR_OFFSET_STATE] = STATE_RECV_TLS_CLOSE;
    	}
    	else
    	{
	    	// Waits for the peer's alert, which recvRecord raises as a TLSException carrying the
	    	// alert description.
	    	recvRecord(CONTENT_TYPE_ALERT, HSK_TYPE_NONE, eepBuffer, (short) 0);
    	}
    }
    
    /**
     * Forces the next processHandShake to start over with a full handshake; the cipher flags are
     * cleared only when STATE_INITIAL runs.
     */
    public void resetCipherState(){
    	connVars[VAR_OFFSET_STATE] = STATE_INITIAL;
    	connVars[VAR_OFFSET_SESSION_RESUME] = 0;
    }
    
    /**
     * Returns the state it stopped on. A full handshake runs as: call 1 sends Client Hello and
     * returns 1. Later calls receive Server Hello (plus Server Hello Done when both arrive
     * together), send Client Key Exchange, Change Cipher Spec and Finished, and stop at 3. The
     * last call receives the server's Change Cipher Spec and Finished and returns 14. On
     * resumption the server's Change Cipher Spec and Finished come first, then the client's, with
     * no Key Exchange. The sdIndex argument is stored by sendHello.
     */
    public short processHandShake(boolean bStartOver, byte sdIndex) throws TLSException 
    { 
    	if (bStartOver) { 
			connVars[VAR_OFFSET_STATE] = STATE_INITIAL;
	    }
	    do 
	    {
	        switch (connVars[VAR_OFFSET_STATE]) 
	        {
	            case STATE_SEND_CLIENT_HELLO:
	                sendHello(sdIndex);
	                break;
	            case STATE_SEND_CLIENT_KEY_EXCHANGE:
	                sendClientKeyExchange();
	                break;
	            case STATE_SEND_CHANGE_CIPHER_SPEC:
	                sendChangeCipherSpec();
	                break;
	            case STATE_SEND_FINISHED:	   
	                sendFinished();
	                break;
	            case STATE_RECV_SERVER_HELLO:
	                recvSrvHello();
	                break;
	            case STATE_RECV_SERVER_HELLO_DONE:
	            case STATE_RECV_SERVER_HELLO_DONE_NO_WAIT:
	                recvSrvHelloDone();
	                break;
	            case STATE_RECV_CHANGE_CIPHER_SPEC:
	            case STATE_RECV_CHANGE_CIPHER_SPEC_NO_WAIT:
	                recvChangeCipherSpec();
	                break;
	            // Clears the cipher flags, digests and MACs, the init-cipher flag and the version
	            // flags, then falls through. The loop goes on to send the Client Hello in the same
	            // call.
	            case STATE_INITIAL:
                    cliCipherActive = false;
                    srvCipherAcitve = false;
                    hskMd5.reset();
                    hskSha1.reset();
                    hskSha256.reset();
                    cliMac_SHA.reset();
                    srvMac_SHA.reset();
                    cliMac_SHA256.reset();
                    srvMac_SHA256.reset();
                    connVars[VAR_OFFSET_STATE] = STATE_SEND_CLIENT_HELLO;
                    connVars[VAR_OFFSET_INIT_CIPHER] = 0;
                    Util.arrayFillNonAtomic(TLS_VERSION_AVAILABILITY, (short)0, (short)3, (byte)0);
	            default:
	            	break;
	        }
	        
	    } while (connVars[VAR_OFFSET_STATE] >= STATE_SEND_CLIENT_HELLO && connVars[VAR_OFFSET_STATE] != STATE_RECV_SERVER_HELLO_DONE && connVars[VAR_OFFSET_STATE] != STATE_HANDSHAKE_DONE); 
	    // The caller compares this with STATE_HANDSHAKE_DONE, or with a waiting state to know that
	    // it must call again after more data arrives.
	    return connVars[VAR_OFFSET_STATE];
	}
    
    /**
     * Adds a handshake message to the digests the negotiated version will use for Finished.
     */
    private void updateHskMsg(byte[] buffer,short offset, short length)
    {
    	if(TLS_VERSION == TLS_VERSION_1_2)
        	hskSha256.update(buffer, offset, length);
        else
        {
        	hskMd5.update(buffer, offset, length);
        	hskSha1.update(buffer, offset, length);
        }
    }
    
    /**
     * Handles the server's Change Cipher Spec and then its Finished in one step. The Finished is
     * the first record read with srvCipherAcitve set, so it is decrypted and MAC-checked.
     */
    private void recvChangeCipherSpec()
    {
    	short len = recvRecord(CONTENT_TYPE_CHANGE_CIPHER_SPEC, HSK_TYPE_NONE, eepBuffer, (short)0);
    	srvCipherAcitve = true;
        Util.setShort(connVars, VAR_OFFSET_RECV_SEQ, (short)0);
        // During resumption this is the first point where keys are needed, so the key block is
        // derived here from the stored master secret.
        prepareCipher();
        connVars[VAR_OFFSET_STATE] = STATE_RECV_FINISHED;
        // If the reads returned more than the 5-byte header plus the 1-byte body, the surplus is
        // the start of the Finished record. It is moved to offset 0 so recvRecord can parse it in
        // place. For example, a total of 59 moves 53 bytes from offset 6.
        short total_len = (short)(Util.getShort(transVar, (short)1) - 5);
        if(total_len > 1)
        	Util.arrayCopy(eepBuffer, (short) 6, eepBuffer, (short) 0, (short)(total_len - 1));
        len = recvRecord(CONTENT_TYPE_HANDSHAKE, HSK_TYPE_FINISHED, eepBuffer, (short)0);
        // Verification must come before the server's Finished is added to the digests, because its
        // verify data covers only the earlier messages.
        verifySrvFinished(len);
        updateHskMsg(eepBuffer, (short)0, len);
        // On resumption the client still owes its own Change Cipher Spec and Finished.
        if(connVars[VAR_OFFSET_SESSION_RESUME] == 1)
        	connVars[VAR_OFFSET_STATE] = STATE_SEND_CHANGE_CIPHER_SPEC;    	
        else
        	connVars[VAR_OFFSET_STATE] = STATE_HANDSHAKE_DONE;  
    }
    
    /**
     * Recomputes the server's 12-byte verify data and compares it with the received message, which
     * must be exactly the 4-byte header plus 12 bytes.
     */
    private void verifySrvFinished(short len)
    {
        if(TLS_VERSION == TLS_VERSION_1_2)
        {
            hskSha256.getResult(tempBuf, (short) 64);
            SEED2_LENGTH = (short)(MessageDigest.LENGTH_SHA_256);
        }
        else
        {
            hskMd5.getResult(tempBuf, (short) 64);
            hskSha1.getResult(tempBuf, (short) 80);
            SEED2_LENGTH = (short)(MessageDigest.LENGTH_MD5 + MessageDigest.LENGTH_SHA);
        }
        OFFSET_PRF_OUTPUT = (short)(OFFSET_SEED2_INPUT + SEED2_LENGTH);
        // The seed is the digest result written at tempBuf[64]: 32 bytes of SHA-256, or 16 bytes
        // of MD5 followed by 20 of SHA-1.
        cryptoPRF(keyBuff, OFFSET_MASTER_KEY, LENGTH_MASTER_SECRET_KEY, LABEL_SERVER_FINISHED, scratchBuf, (short)0, LENGTH_CLIENT_FINISHED);
        // 51: decrypt_error
        if(len != (short)(LENGTH_CLIENT_FINISHED + HANDSHAKE_HEADER_SIZE)
                || SecurityNM.arrayCompare_Securely(scratchBuf, (short)0, eepBuffer, HANDSHAKE_HEADER_SIZE, LENGTH_CLIENT_FINISHED) == (short)0x5555)
            TLSException.throwIt((short)51);
    }
    
    /**
     * Derives the key block into buffer[offset..]. For a new session it first computes the master
     * secret from the PSK, the randoms and the master secret label. A resumed session reuses the
     * master secret still held in keyBuff.
     */
    private void calcKeyBlock(byte[] buffer, short offset)
    {
        boolean resume = connVars[VAR_OFFSET_SESSION_RESUME] == 1;
        // Holds two MAC keys, two cipher keys and two IVs. AES or 3DES with SHA-1 gives
        // (16+20+16)*2 = 104 or (24+20+8)*2 = 104 bytes; AES with SHA-256 gives (16+32+16)*2 =
        // 128.
        KEY_BLOCK_LENGTH = (short)((LENGTH_CIPHER_SECRET_KEY + LENGTH_HMAC_KEY + LENGTH_IV) << 1); 
        if (!resume) {
            // PSK key version and id follow the PSK identity in securityParam
            byte keyVer = securityParam[2+securityParam[1]+1];
            byte keyId = securityParam[2+securityParam[1]+1+1];
            // This needs theKeyManager, so releaseKeyManager must not run before a full handshake
            // has derived its keys.
            PSKTLSKey pskKey = (PSKTLSKey) theKeyManager.findKeySet(keyVer).getTlsKey(keyId);
            
            // premaster secret: len(2) || zeros(len) || len(2) || psk
            short len = (short)(pskKey.getSize() >>> 3);
            // Builds a 2-byte length, that many zero bytes, the length again, then the PSK. A
            // 16-byte PSK gives 36 bytes at keyBuff[48..84).
            short i = Util.setShort(keyBuff, OFFSET_TEMP_KEY, (short)len);
            i = Util.arrayFillNonAtomic(keyBuff, i, len, (byte)0);
            i = Util.setShort(keyBuff, i, (short)len);
            i += pskKey.getKey(keyBuff, i);
            len = (short)(i - OFFSET_TEMP_KEY);
            // For the master secret the seed is client random then server random.
            Util.arrayCopy(tempBuf, OFFSET_CLIENT_RANDOM, tempBuf, OFFSET_SEED2_INPUT, LENGTH_RANDOM);
            Util.arrayCopy(tempBuf, OFFSET_SERVER_RANDOM, tempBuf, (short)(OFFSET_SEED2_INPUT + LENGTH_RANDOM), LENGTH_RANDOM);
            SEED2_LENGTH = (short)(LENGTH_RANDOM + LENGTH_RANDOM);
            OFFSET_PRF_OUTPUT = (short)(OFFSET_SEED2_INPUT + SEED2_LENGTH);
            cryptoPRF(keyBuff, OFFSET_TEMP_KEY, len, LABEL_MASTER_SECRET, keyBuff, OFFSET_MASTER_KEY, LENGTH_MASTER_SECRET_KEY);            
        } 
        // For key expansion the order is reversed: server random then client random.
        Util.arrayCopy(tempBuf, OFFSET_SERVER_RANDOM, tempBuf, OFFSET_SEED2_INPUT, LENGTH_RANDOM);
        Util.arrayCopy(tempBuf, OFFSET_CLIENT_RANDOM, tempBuf, (short)(OFFSET_SEED2_INPUT + LENGTH_RANDOM), LENGTH_RANDOM);
        SEED2_LENGTH = (short)(LENGTH_RANDOM + LENGTH_RANDOM);
        OFFSET_PRF_OUTPUT = (short)(OFFSET_SEED2_INPUT + SEED2_LENGTH);
        cryptoPRF(keyBuff, OFFSET_MASTER_KEY, LENGTH_MASTER_SECRET_KEY, LABEL_KEY_EXPANSION, buffer, offset, KEY_BLOCK_LENGTH);
    }
    
    /**
     * The key block is laid out as client MAC key, server MAC key, client key, server key, client
     * IV, server IV. Each part is read at an offset built from the per-suite lengths, the keys and
     * IVs are loaded, and the key part of the block is then overwritten.
     */
    private void setCipher(byte[] buffer, short offset)
    {
        currentCliMAC_Key.setKey(buffer, offset, LENGTH_HMAC_KEY);
        currentSrvMAC_Key.setKey(buffer, (short)(LENGTH_HMAC_KEY+offset), LENGTH_HMAC_KEY);
        currentCliMac.init(currentCliMAC_Key, Signature.MODE_SIGN);
        currentSrvMac.init(currentSrvMAC_Key, Signature.MODE_VERIFY);
        if (CipherType != CIPHER_TYPE_NULL) 
        {
            if (CipherType ==  CIPHER_TYPE_3DES)
            {
            	cliKey_3DES.setKey(buffer, (short)((LENGTH_HMAC_KEY << (short)1)+offset));
            	srvKey_3DES.setKey(buffer, (short)((LENGTH_HMAC_KEY << (short)1)+LENGTH_CIPHER_SECRET_KEY+offset));
            }
            else if(CipherType ==  CIPHER_TYPE_AES128)
            {
            	cliKey_AES.setKey(buffer, (short)((LENGTH_HMAC_KEY << (short)1)+offset));
            	srvKey_AES.setKey(buffer, (short)((LENGTH_HMAC_KEY << (short)1)+LENGTH_CIPHER_SECRET_KEY+offset));
            }
            // Loading the IVs also initialises cliCipher for encryption and srvCipher for
            // decryption.
            handlePerRecordIV(buffer, (short)((LENGTH_HMAC_KEY << (short)1) + (LENGTH_CIPHER_SECRET_KEY << (short)1)+offset), EXPLICIT_IV_CLIENT_IMPORT);
            handlePerRecordIV(buffer, (short)((LENGTH_HMAC_KEY << (short)1) + (LENGTH_CIPHER_SECRET_KEY << (short)1) + LENGTH_IV+offset), EXPLICIT_IV_SERVER_IMPORT);
        }
        // overwrite the key material in the buffer
        random.generateData(buffer, offset, (short)((LENGTH_HMAC_KEY << (short)1) + (LENGTH_CIPHER_SECRET_KEY << (short)1)));

    }
    
    /**
     * Runs once per handshake, guarded by the init-cipher flag that STATE_INITIAL clears.
     * Whichever side activates its cipher first triggers the derivation. The block is built at
     * eepBuffer[300].
     */
    private void prepareCipher()
    {
        short keyStart = (short)300;
        
        if(connVars[VAR_OFFSET_INIT_CIPHER] ==  TRUE)
            return;
        
        connVars[VAR_OFFSET_INIT_CIPHER] = TRUE;
        
        calcKeyBlock(eepBuffer, keyStart);
        setCipher(eepBuffer, keyStart);
    }

    /**
     * Length of the verify data in both Finished messages.
     */
    private short LENGTH_CLIENT_FINISHED = 12;
    
    private void sendChangeCipherSpec()
    {
        connVars[VAR_OFFSET_STATE] = STATE_SEND_FINISHED;
        eepBuffer[400] = 1;
        // Sent before cliCipherActive is set, so this 1-byte record goes out in the clear.
        sendRecord(CONTENT_TYPE_CHANGE_CIPHER_SPEC, HSK_TYPE_NONE, eepBuffer, (short)400, (short)1);
        // Resetting after the send makes the client Finished the first protected record, with
        // sequence number 0.
        Util.setShort(connVars, VAR_OFFSET_SEND_SEQ, (short)0);
        cliCipherActive = true;
        prepareCipher();
    }
    
    /**
     * Builds the client Finished at eepBuffer[100]: the PRF over the master secret with the client
     * finished label and the handshake digest, sent as an encrypted handshake record.
     */
    private void sendFinished()
    {
    	short hskHeaderStart=100;
    	if(TLS_VERSION == TLS_VERSION_1_2)
    		hskSha256.getResult(tempBuf, (short) 64);
    	else
    	{
    		hskMd5.getResult(tempBuf, (short) 64);
    		hskSha1.getResult(tempBuf, (short) 80);
    	}
    	if(TLS_VERSION == TLS_VERSION_1_2)
    	{
    		SEED2_LENGTH = (short)(MessageDigest.LENGTH_SHA_256);
    		OFFSET_PRF_OUTPUT = (short)(OFFSET_SEED2_INPUT + SEED2_LENGTH);
	        cryptoPRF(keyBuff, OFFSET_MASTER_KEY,(short)LENGTH_MASTER_SECRET_KEY, LABEL_CLIENT_FINISHED, eepBuffer, (short)(hskHeaderStart+HANDSHAKE_HEADER_SIZE), LENGTH_CLIENT_FINISHED);
    	}
    	else
    	{
    		SEED2_LENGTH = (short)(MessageDigest.LENGTH_MD5 + MessageDigest.LENGTH_SHA);
    		OFFSET_PRF_OUTPUT = (short)(OFFSET_SEED2_INPUT + SEED2_LENGTH);
	        cryptoPRF(keyBuff, OFFSET_MASTER_KEY, LENGTH_MASTER_SECRET_KEY, LABEL_CLIENT_FINISHED, eepBuffer, (short)(hskHeaderStart+HANDSHAKE_HEADER_SIZE), LENGTH_CLIENT_FINISHED);
    	}
        setHandShakeHeader(eepBuffer, HSK_TYPE_FINISHED,  hskHeaderStart, LENGTH_CLIENT_FINISHED);
        // The client's own Finished is added to the digests, because the server's Finished covers
        // it in a full handshake.
        updateHskMsg(eepBuffer, hskHeaderStart, (short)(LENGTH_CLIENT_FINISHED+HANDSHAKE_HEADER_SIZE));
        sendRecord(CONTENT_TYPE_HANDSHAKE, HSK_TYPE_FINISHED, eepBuffer, hskHeaderStart,(short)(LENGTH_CLIENT_FINISHED+HANDSHAKE_HEADER_SIZE));
        
        if(connVars[VAR_OFFSET_SESSION_RESUME] == 1)
        	connVars[VAR_OFFSET_STATE] = STATE_HANDSHAKE_DONE;    	
        else
            connVars[VAR_OFFSET_STATE] = STATE_RECV_CHANGE_CIPHER_SPEC;    	
        
    }
    
     /**
      * Builds and sends the Client Hello at eepBuffer[100]. Without a session id, with version
      * 0x0303 and with ultest off, the body is 52 bytes: version 2, random 32, id length 1, suite
      * list 2+6, compression 2, extensions 2+5.
      */
     private void sendHello(byte sdIndex)
    {                  
     	short hskHeaderStart = 100;
     	short distant = (short)(hskHeaderStart + HANDSHAKE_HEADER_SIZE);
     	this.sdIndex = sdIndex;
     	
     	// Picks the version offered and sets the version flags that recvRecord checks.
     	getTLSVersion();
      distant = Util.setShort(eepBuffer, distant, TLS_VERSION);
      // The client random is kept at tempBuf[32] for key derivation.
      random.generateData(tempBuf, OFFSET_CLIENT_RANDOM, LENGTH_RANDOM);
      distant = Util.arrayCopyNonAtomic(tempBuf, OFFSET_CLIENT_RANDOM, eepBuffer, distant, LENGTH_RANDOM); 
      short sidLen=(short)(connVars[VAR_OFFSET_SESSION_ID_LEN] & 0xFF);
      eepBuffer[distant] = (byte)sidLen;	                  
      distant++;
      // Offering a stored session id marks the session as resumed; recvSrvHello clears the mark
      // unless the server returns the same id.
      if(sidLen != 0)
      {
      	distant = Util.arrayCopyNonAtomic(sessionId, (short)0, eepBuffer, distant, sidLen);
      	connVars[VAR_OFFSET_SESSION_RESUME] = 1;
      }
 
      // Cipher Suite list length in bytes
      if(!ultest)
      {
	      // Lengths in bytes of two or three suites, or three or five when ultest adds the NULL
	      // suites.
	      if(TLS_VERSION == TLS_VERSION_1_2)
	    	  distant = Util.setShort(eepBuffer, distant, (short) (3*2));
	      else
	    	  distant = Util.setShort(eepBuffer, distant, (short) (2*2));
      }
      else
      {
	      if(TLS_VERSION == TLS_VERSION_1_2)
	    	  distant = Util.setShort(eepBuffer, distant, (short) (5*2));
	      else
	    	  distant = Util.setShort(eepBuffer, distant, (short) (3*2));
      }

      distant = Util.setShort(eepBuffer, distant, TLS_PSK_WITH_3DES_EDE_CBC_SHA);
      distant = Util.setShort(eepBuffer, distant, TLS_PSK_WITH_AES_128_CBC_SHA);
      if(ultest)
      	distant = Util.setShort(eepBuffer, distant, TLS_PSK_WITH_NULL_SHA);
      if(TLS_VERSION == TLS_VERSION_1_2)
      {
    	  distant = Util.setShort(eepBuffer, distant, TLS_PSK_WITH_AES_128_CBC_SHA256);
    	  if(ultest)
    		  distant = Util.setShort(eepBuffer, distant, TLS_PSK_WITH_NULL_SHA256);
      }
      // One compression method: none.
      eepBuffer[distant++] = (byte)0x01;	//compression length
      eepBuffer[distant++] = TLS_COMPRESSION_NONE;
      
      //Extension max_fragment_length
    	distant = Util.setShort(eepBuffer, distant, (short)(5)); //length = 5;
    	// A single max_fragment_length extension: type, 1-byte length, value.
    	distant = Util.setShort(eepBuffer, distant, EXT_TYPE_MAX_FRAGMENT_LENGTH);
    	distant = Util.setShort(eepBuffer, distant, (short)(1));
    	eepBuffer[distant++] = (byte)EXT_MAX_FRAGMENT_2048;
      
      // distant becomes the message size including the 4-byte header, and the header carries that
      // size minus 4.
      distant -=  hskHeaderStart;
      setHandShakeHeader(eepBuffer, HSK_TYPE_CLIENT_HELLO,  hskHeaderStart, (short)(distant-HANDSHAKE_HEADER_SIZE));
      // the negotiated version is not known yet, so all handshake digests are fed
      hskSha256.update(eepBuffer, hskHeaderStart, distant);
      hskMd5.update(eepBuffer, hskHeaderStart, distant);
      hskSha1.update(eepBuffer, hskHeaderStart, distant);
      sendRecord(CONTENT_TYPE_HANDSHAKE, HSK_TYPE_CLIENT_HELLO, eepBuffer, hskHeaderStart, distant);
      connVars[VAR_OFFSET_STATE] = STATE_RECV_SERVER_HELLO;
    }
    
    /**
     * Receives a separate Server Hello Done and adds it to the handshake digests.
     */
    private void recvSrvHelloDone()
    {
        short len = recvRecord(CONTENT_TYPE_HANDSHAKE, HSK_TYPE_SERVER_HELLO_DONE, eepBuffer, (short)0);
        updateHskMsg(eepBuffer, (short)0, len);
        connVars[VAR_OFFSET_STATE] = STATE_SEND_CLIENT_KEY_EXCHANGE;
    }
    
    /**
     * Parses the Server Hello at eepBuffer[0]: it saves the server random, settles whether the
     * session is resumed, selects the suite's objects and lengths, checks compression and
     * extensions, and picks the next state. A Server Hello Done may follow in the same record.
     */
    private void recvSrvHello() 
    {
        short len; 
        short recLen = recvRecord(CONTENT_TYPE_HANDSHAKE, HSK_TYPE_SERVER_HELLO, eepBuffer, (short)0);
        updateHskMsg(eepBuffer, (short)0, recLen);
               
        //parse Server info
        Util.arrayCopyNonAtomic(eepBuffer, (short)(HSK_OFFSET_SRV_HELLO_RANDOM + 0), tempBuf, OFFSET_SERVER_RANDOM, LENGTH_RANDOM);
        // A session id longer than 32 bytes raises illegal_parameter.
        len = (short)(eepBuffer[HSK_OFFSET_SRV_HELLO_SESSIONID_LEN + 0] & 0xFF);
        // 47: illegal_parameter
        if (len > (short)sessionId.length)
            TLSException.throwIt((short)47);
        connVars[VAR_OFFSET_SESSION_RESUME] = 0;
        // When the id length changes, the stored id is cleared before the new one is copied in.
        if(len != (connVars[VAR_OFFSET_SESSION_ID_LEN] & 0xFF))
        	Util.arrayFillNonAtomic(sessionId, (short)0, (short)sessionId.length, (byte)0);
        // Resumption requires a non-empty id identical to the one offered.
        if(len != 0 && connVars[VAR_OFFSET_SESSION_ID_LEN] == len && Util.arrayCompare(eepBuffer, (short)39, sessionId, (short)0, len) == 0)
        	connVars[VAR_OFFSET_SESSION_RESUME] = 1;
        Util.arrayCopyNonAtomic(eepBuffer, (short)39, sessionId, (short)0, len);
        connVars[VAR_OFFSET_SESSION_ID_LEN] = (byte)len;
        // The suite follows the session id. With a 32-byte id the suite is at 71, compression at
        // 73 and the extensions length at 74.
        short offset = (short)(HSK_OFFSET_SRV_HELLO_SESSIONID_LEN + 1 + len);
        short ciphersuite=Util.getShort(eepBuffer, (short)(offset));
        // 40: handshake_failure
        switch(ciphersuite){
        	case (short)TLS_PSK_WITH_AES_128_CBC_SHA:
        		cliCipher=cliCipher_AES128;
				srvCipher=srvCipher_AES128;
				currentCliMac=cliMac_SHA;
				currentSrvMac=srvMac_SHA;
				currentCliMAC_Key=cliMAC_SHA1_Key;
				currentSrvMAC_Key=srvMAC_SHA1_Key;
        		LENGTH_CIPHER_BLOCK=LENGTH_AES_BLOCK;
        		LENGTH_CIPHER_SECRET_KEY = LENGTH_CIPHER_SECRET_KEY_AES;
	            LENGTH_IV = LENGTH_CIPHER_IV_AES;
	            LENGTH_HMAC = LENGTH_HMAC_SHA1;
	            LENGTH_HMAC_KEY = LENGTH_HMAC_KEY_SHA1;
	            CipherType=CIPHER_TYPE_AES128;
        		break;
        	case (short)TLS_PSK_WITH_3DES_EDE_CBC_SHA:
        		cliCipher=cliCipher_3DES;
				srvCipher=srvCipher_3DES;
				currentCliMac=cliMac_SHA;
				currentSrvMac=srvMac_SHA;
				currentCliMAC_Key=cliMAC_SHA1_Key;
				currentSrvMAC_Key=srvMAC_SHA1_Key;
        		LENGTH_CIPHER_BLOCK=LENGTH_3DES_BLOCK;
        		LENGTH_CIPHER_SECRET_KEY = LENGTH_CIPHER_SECRET_KEY_3DES;
	            LENGTH_IV = LENGTH_CIPHER_IV_3DES;
	            LENGTH_HMAC = LENGTH_HMAC_SHA1;
	            LENGTH_HMAC_KEY = LENGTH_HMAC_KEY_SHA1;
	            CipherType=CIPHER_TYPE_3DES;
        		break;
        	case (short)TLS_PSK_WITH_AES_128_CBC_SHA256:
        		cliCipher=cliCipher_AES128;
				srvCipher=srvCipher_AES128;
				currentCliMac=cliMac_SHA256;
				currentSrvMac=srvMac_SHA256;
				currentCliMAC_Key=cliMAC_SHA256_Key;
				currentSrvMAC_Key=srvMAC_SHA256_Key;
        		LENGTH_CIPHER_BLOCK=LENGTH_AES_BLOCK;
        		LENGTH_CIPHER_SECRET_KEY = LENGTH_CIPHER_SECRET_KEY_AES;
	            LENGTH_IV = LENGTH_CIPHER_IV_AES;
	            LENGTH_HMAC = LENGTH_HMAC_SHA256;
	            LENGTH_HMAC_KEY = LENGTH_HMAC_KEY_SHA256;
	            CipherType=CIPHER_TYPE_AES128;
        		break;
        	// The NULL suites leave cliCipher and srvCipher untouched; CIPHER_TYPE_NULL keeps them
        	// from being used.
        	case (short)TLS_PSK_WITH_NULL_SHA:
        		if(!ultest)
        			TLSException.throwIt((short)40);
        		currentCliMac=cliMac_SHA;
				currentSrvMac=srvMac_SHA;
				currentCliMAC_Key=cliMAC_SHA1_Key;
				currentSrvMAC_Key=srvMAC_SHA1_Key;
        		LENGTH_CIPHER_BLOCK=0;
        		LENGTH_CIPHER_SECRET_KEY = 0;
	            LENGTH_IV = 0;
	            LENGTH_HMAC = LENGTH_HMAC_SHA1;
	            LENGTH_HMAC_KEY = LENGTH_HMAC_KEY_SHA1;
	            CipherType=CIPHER_TYPE_NULL;
        		break;
        	case (short)TLS_PSK_WITH_NULL_SHA256:
        		if(!ultest)
        			TLSException.throwIt((short)40);
        		currentCliMac=cliMac_SHA256;
				currentSrvMac=srvMac_SHA256;
				currentCliMAC_Key=cliMAC_SHA256_Key;
				currentSrvMAC_Key=srvMAC_SHA256_Key;
        		LENGTH_CIPHER_BLOCK=0;
        		LENGTH_CIPHER_SECRET_KEY = 0;
	            LENGTH_IV = 0;
	            LENGTH_HMAC = LENGTH_HMAC_SHA256;
	            LENGTH_HMAC_KEY = LENGTH_HMAC_KEY_SHA256;
	            CipherType=CIPHER_TYPE_NULL;
        		break;
        	default:
        		TLSException.throwIt((short)40);
        		break;
        }
        // Parse Compression Method
        offset += 2;
        // Only the none compression method is accepted.
        if (eepBuffer[offset++] != TLS_COMPRESSION_NONE) {
            TLSException.throwIt((short)40);
        }

        // server support extension or not
        if (offset == recLen) {
        	TLSException.throwIt((short)40);
        } else {
            //offset is pointing to Extension Len
            len = (short) Util.getShort(eepBuffer, (short) offset); 
            offset += 2;
            // A Server Hello without extensions raises handshake_failure. Otherwise the declared
            // extensions length must fit inside the record.
            if (len < 0 || len > (short)(recLen - offset))
                TLSException.throwIt((short)47);
        }
        
        // Parse Extensions
        short exttype;
        short extlen;
        // Each extension needs a 4-byte header and a body inside the block. max_fragment_length
        // must be 1 byte long; other types are skipped.
        short off = offset;
        offset += len;
        while (off != offset) {
            if ((short)(offset - off) < 4)
                TLSException.throwIt((short)47);
            exttype = (short) Util.getShort(eepBuffer, (short) off);
            extlen = 0;
            off += 2;
            extlen = (short) Util.getShort(eepBuffer, (short) off);
            off += 2;
            if (extlen < 0 || extlen > (short)(offset - off))
                TLSException.throwIt((short)47);
            
            // 47: illegal_parameter
            if (exttype == EXT_TYPE_MAX_FRAGMENT_LENGTH) {
                if (extlen != 1) {
                    TLSException.throwIt((short)47);
                    break;
                }
            }
            off += extlen;
        }
        // The record ended with the Server Hello. The next state waits for Server Hello Done when
        // transVar[0] is zero and continues at once otherwise; resumption goes straight to the
        // server's Change Cipher Spec.
        if (offset == recLen) {
        	
        	if(transVar[0] == (byte)0x00)
        		connVars[VAR_OFFSET_STATE] = STATE_RECV_SERVER_HELLO_DONE;
        	else
        		connVars[VAR_OFFSET_STATE] = STATE_RECV_SERVER_HELLO_DONE_NO_WAIT;
        	if(connVars[VAR_OFFSET_SESSION_RESUME] == 1)
        		connVars[VAR_OFFSET_STATE] = STATE_RECV_CHANGE_CIPHER_SPEC_NO_WAIT;
            return;
        }
        // Server Hello Done in the same record
        len = (short) (recLen - offset);
        // The extra bytes must start a Server Hello Done; any other type raises
        // unexpected_message.
        switch(eepBuffer[offset++])
        {
	        case HSK_TYPE_SERVER_HELLO_DONE:
	        	connVars[VAR_OFFSET_STATE] = STATE_SEND_CLIENT_KEY_EXCHANGE;
	        	break;
	        default:
	        	TLSException.throwIt((short)10);
	        	break;
        }
    }    
    
    /**
     * Sends the PSK identity from securityParam as a 2-byte length and the identity bytes, built
     * at eepBuffer[400]. A 10-byte identity gives a 16-byte message whose header length is 12.
     */
    private void sendClientKeyExchange()
    {
    	short hskHeaderStart=400;
      	short distant = (short)(hskHeaderStart + HANDSHAKE_HEADER_SIZE);
      	distant = Util.setShort(eepBuffer, distant, (short)(securityParam[1] & 0x7FFF));
      	distant = Util.arrayCopyNonAtomic(securityParam, (short) 2, eepBuffer, distant, (short)(securityParam[1] & 0x7FFF));
      distant -= hskHeaderStart;
      setHandShakeHeader(eepBuffer, HSK_TYPE_CLIENT_KEY_EXCHANGE, hskHeaderStart, (short)(distant - HANDSHAKE_HEADER_SIZE));    
      updateHskMsg(eepBuffer, hskHeaderStart, distant);
      sendRecord(CONTENT_TYPE_HANDSHAKE, HSK_TYPE_CLIENT_KEY_EXCHANGE, eepBuffer, hskHeaderStart, distant);
      connVars[VAR_OFFSET_STATE] = STATE_SEND_CHANGE_CIPHER_SPEC;
    }  
    
    /**
     * Option values 1 to 7 act as a bit set: 1 for 0x0301, 2 for 0x0302, 4 for 0x0303. The highest
     * version set becomes TLS_VERSION and each version present gets its flag. Option 3, for
     * example, offers 0x0302 and also accepts 0x0301. Other values change nothing.
     */
    private void getTLSVersion()
    {
    	byte option = GlobalMgr.getGPREntry(sdIndex).getSCPOption((byte)0x81);
    	switch (option)
    	{
	    	case 1:
	    		TLS_VERSION = TLS_VERSION_1_0;
	    		TLS_VERSION_AVAILABILITY[0] = 1;
	    		break;
	    	case 2:
	    		TLS_VERSION = TLS_VERSION_1_1;
	    		TLS_VERSION_AVAILABILITY[1] = 1;
	    		break;
	    	case 3:
	    		TLS_VERSION = TLS_VERSION_1_1;
	    		TLS_VERSION_AVAILABILITY[0] = 1;
	    		TLS_VERSION_AVAILABILITY[1] = 1;
	    		break;
	    	case 4:
	    		TLS_VERSION = TLS_VERSION_1_2;
	    		TLS_VERSION_AVAILABILITY[2] = 1;
	    		break;
	    	case 5:
	    		TLS_VERSION = TLS_VERSION_1_2;
	    		TLS_VERSION_AVAILABILITY[0] = 1;
	    		TLS_VERSION_AVAILABILITY[2] = 1;
	    		break;
	    	case 6:
	    		TLS_VERSION = TLS_VERSION_1_2;
	    		TLS_VERSION_AVAILABILITY[1] = 1;
	    		TLS_VERSION_AVAILABILITY[2] = 1;
	    		break;
	    	case 7:
	    		TLS_VERSION = TLS_VERSION_1_2;
	    		TLS_VERSION_AVAILABILITY[0] = 1;
	    		TLS_VERSION_AVAILABILITY[1] = 1;
	    		TLS_VERSION_AVAILABILITY[2] = 1;
	    		break;
    	
    	}
    }
    
    /**
     * Drops the key manager reference; calcKeyBlock dereferences it on every full handshake.
     */
    public void releaseKeyManager(){
    	theKeyManager=null;
    }

}
