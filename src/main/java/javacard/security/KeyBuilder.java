/*
 * Checks a requested key type and bit length and returns a new, uninitialized key object of the
 * matching implementation class, or throws CryptoException NO_SUCH_ALGORITHM. HMAC, RSA and EC
 * requests are built and returned directly inside the switch. DES, AES, SEED and TLS PSK requests
 * only set a flag and continue to a shared tail, which picks SymmetricKey or
 * SymmetricKeyImplKeyEnc by keyEncryption. Every request that leaves the switch without setting
 * that flag ends at the throw.
 */
package javacard.security;

import com.caltevio.javacard.security.EC_F2M_PrivateKey;
import com.caltevio.javacard.security.EC_F2M_PublicKey;
import com.caltevio.javacard.security.EC_FP_PrivateKey;
import com.caltevio.javacard.security.EC_FP_PublicKey;
import com.caltevio.javacard.security.KEYHMAC;
import com.caltevio.javacard.security.PSKTLSKey;
import com.caltevio.javacard.security.RSACRTKey;
import com.caltevio.javacard.security.RSAKey;
import com.caltevio.javacard.security.SymmetricKey;
import com.caltevio.javacard.security.SymmetricKeyImplKeyEnc;

/**
 * Key object factory. Type and length codes are the Java Card 3.0.x values.
 */
public class KeyBuilder {
    /**
     * Type codes without a constant here, and codes matching no case, reach the default branch and
     * are rejected, unless one equals PSKTLSKey.TYPE_TLS_PSK_KEY.
     */
    public static final byte TYPE_DES_TRANSIENT_RESET = 1;
    public static final byte TYPE_DES_TRANSIENT_DESELECT = 2;
    public static final byte TYPE_DES = 3;
    public static final byte TYPE_RSA_PUBLIC = 4;
    public static final byte TYPE_RSA_PRIVATE = 5;
    public static final byte TYPE_RSA_CRT_PRIVATE = 6;
    public static final byte TYPE_EC_F2M_PUBLIC = 9;
    public static final byte TYPE_EC_F2M_PRIVATE = 10;
    public static final byte TYPE_EC_FP_PUBLIC = 11;
    public static final byte TYPE_EC_FP_PRIVATE = 12;
    public static final byte TYPE_AES_TRANSIENT_RESET = 13;
    public static final byte TYPE_AES_TRANSIENT_DESELECT = 14;
    public static final byte TYPE_AES = 15;
    public static final byte TYPE_KOREAN_SEED_TRANSIENT_RESET = 16;
    public static final byte TYPE_KOREAN_SEED_TRANSIENT_DESELECT = 17;
    public static final byte TYPE_KOREAN_SEED = 18;
    public static final byte TYPE_HMAC_TRANSIENT_RESET = 19;
    public static final byte TYPE_HMAC_TRANSIENT_DESELECT = 20;
    public static final byte TYPE_HMAC = 21;
    public static final byte TYPE_RSA_PRIVATE_TRANSIENT_RESET = 22;
    public static final byte TYPE_RSA_PRIVATE_TRANSIENT_DESELECT = 23;
    public static final byte TYPE_RSA_CRT_PRIVATE_TRANSIENT_RESET = 24;
    public static final byte TYPE_RSA_CRT_PRIVATE_TRANSIENT_DESELECT = 25;
    public static final byte TYPE_EC_F2M_PRIVATE_TRANSIENT_RESET = 28;
    public static final byte TYPE_EC_F2M_PRIVATE_TRANSIENT_DESELECT = 29;
    public static final byte TYPE_EC_FP_PRIVATE_TRANSIENT_RESET = 30;
    public static final byte TYPE_EC_FP_PRIVATE_TRANSIENT_DESELECT = 31;

    /**
     * Lengths are in bits. DES and AES share the values 128 and 192, so the key type alone decides
     * which family a length is checked against.
     */
    public static final short LENGTH_DES = 64;
    public static final short LENGTH_DES3_2KEY = 128;
    public static final short LENGTH_DES3_3KEY = 192;
    public static final short LENGTH_AES_128 = 128;
    public static final short LENGTH_AES_192 = 192;
    public static final short LENGTH_AES_256 = 256;
    public static final short LENGTH_KOREAN_SEED_128 = 128;

    /**
     * Creates an uninitialized key of the given type and length in bits.
     * <ul>
     * <li>DES (64, 128, 192), AES (128, 192, 256), SEED (128) and the TLS PSK key (-123, whole
     * bytes up to 125): SymmetricKey, or SymmetricKeyImplKeyEnc when keyEncryption is set;</li>
     * <li>HMAC (whole bytes up to 256): KEYHMAC;</li>
     * <li>RSA public (512 to 4096) and private (512 to 2048), in steps of 32: RSAKey; RSA CRT
     * private (512 to 4096): RSACRTKey;</li>
     * <li>EC over Fp (192, 224, 256, 384, 521): EC_FP_PublicKey / EC_FP_PrivateKey; EC over F2m
     * (113, 131, 163, 193): EC_F2M_PublicKey / EC_F2M_PrivateKey.</li>
     * </ul>
     *
     * @exception CryptoException NO_SUCH_ALGORITHM for any other type, length, or keyEncryption
     *            with a key that has no key-encryption interface
     */
    public static Key buildKey(byte keyType, short keyLength, boolean keyEncryption) throws CryptoException {
        // Only the symmetric families set this flag. The cases that construct keys return
        // directly, so when they break, ok is still false and the request reaches the throw.
        boolean ok = false;
        switch (keyType) {
            case TYPE_DES_TRANSIENT_RESET:
            case TYPE_DES_TRANSIENT_DESELECT:
            case TYPE_DES:
                ok = keyLength == LENGTH_DES || keyLength == LENGTH_DES3_2KEY || keyLength == LENGTH_DES3_3KEY;
                break;
            case TYPE_AES_TRANSIENT_RESET:
            case TYPE_AES_TRANSIENT_DESELECT:
            case TYPE_AES:
                ok = keyLength == LENGTH_AES_128 || keyLength == LENGTH_AES_192 || keyLength == LENGTH_AES_256;
                break;
            case TYPE_KOREAN_SEED_TRANSIENT_RESET:
            case TYPE_KOREAN_SEED_TRANSIENT_DESELECT:
            case TYPE_KOREAN_SEED:
                ok = keyLength == LENGTH_KOREAN_SEED_128;
                break;
            // The PSK length must be a positive multiple of 8 bits, up to 1000 bits: 256 passes
            // (256 & 7 == 0), while 260 fails (260 & 7 == 4).
            case PSKTLSKey.TYPE_TLS_PSK_KEY:
                // SymmetricKey indexes its flag byte at length + 2 with a byte.
                ok = keyLength > 0 && (short)(keyLength & 7) == 0 && keyLength <= (short)(125 * 8);
                break;
            case TYPE_HMAC_TRANSIENT_RESET:
            case TYPE_HMAC_TRANSIENT_DESELECT:
            case TYPE_HMAC:
                // HMAC refuses keyEncryption and takes any positive multiple of 8 bits up to 2048.
                // For example, 160 bits for a 20-byte key passes, and 0 fails; a failed check
                // breaks with ok false and is rejected.
                if (!keyEncryption && keyLength > 0 && (short)(keyLength & 7) == 0 && keyLength <= (short)(256 * 8)) {
                    return new KEYHMAC(keyType, keyLength);
                }
                break;
            case TYPE_RSA_PUBLIC:
            case TYPE_RSA_CRT_PRIVATE:
            case TYPE_RSA_CRT_PRIVATE_TRANSIENT_RESET:
            case TYPE_RSA_CRT_PRIVATE_TRANSIENT_DESELECT:
            case TYPE_RSA_PRIVATE:
            case TYPE_RSA_PRIVATE_TRANSIENT_RESET:
            case TYPE_RSA_PRIVATE_TRANSIENT_DESELECT:
                // This gate is shared by every RSA type: no keyEncryption, at least 512 bits, and
                // a multiple of 32. For example, 1024 & 31 == 0 passes, while 1000 & 31 == 8
                // breaks. Each branch below then applies its own upper bound.
                if (keyEncryption || keyLength < 512 || (short)(keyLength & 31) != 0) break;
                if (keyType == TYPE_RSA_PUBLIC) {
                    if (keyLength <= 4096) return new RSAKey(keyType, keyLength);
                } else if (keyType == TYPE_RSA_PRIVATE || keyType == TYPE_RSA_PRIVATE_TRANSIENT_RESET
                        || keyType == TYPE_RSA_PRIVATE_TRANSIENT_DESELECT) {
                    // Plain private keys stop at 2048 bits, so a 4096-bit private key needs one of
                    // the CRT types.
                    if (keyLength <= 2048) return new RSAKey(keyType, keyLength);
                } else if (keyLength <= 4096) {
                    return new RSACRTKey(keyType, keyLength);
                }
                break;
            case TYPE_EC_FP_PUBLIC:
            case TYPE_EC_FP_PRIVATE:
            case TYPE_EC_FP_PRIVATE_TRANSIENT_RESET:
            case TYPE_EC_FP_PRIVATE_TRANSIENT_DESELECT:
                // Fp keys accept only this fixed list of field sizes; any other, such as 200,
                // breaks to the throw.
                if (keyEncryption || (keyLength != 192 && keyLength != 224 && keyLength != 256
                        && keyLength != 384 && keyLength != 521)) break;
                if (keyType == TYPE_EC_FP_PUBLIC) return new EC_FP_PublicKey(keyType, keyLength);
                // The private type and both of its transient variants share EC_FP_PrivateKey,
                // which receives keyType.
                return new EC_FP_PrivateKey(keyType, keyLength);
            case TYPE_EC_F2M_PUBLIC:
            case TYPE_EC_F2M_PRIVATE:
            case TYPE_EC_F2M_PRIVATE_TRANSIENT_RESET:
            case TYPE_EC_F2M_PRIVATE_TRANSIENT_DESELECT:
                if (keyEncryption || (keyLength != 113 && keyLength != 131 && keyLength != 163
                        && keyLength != 193)) break;
                if (keyType == TYPE_EC_F2M_PUBLIC) return new EC_F2M_PublicKey(keyType, keyLength);
                // As with Fp, the private F2m type and both transient variants share one class.
                return new EC_F2M_PrivateKey(keyType, keyLength);
            default:
                break;
        }
        // Only DES, AES, SEED and TLS PSK requests can arrive here with ok true.
        if (ok) {
            if (keyEncryption) return new SymmetricKeyImplKeyEnc(keyType, keyLength);
            return new SymmetricKey(keyType, keyLength);
        }
        // throwIt always throws, so the return below is never reached; it exists only because the
        // method must return a value.
        CryptoException.throwIt(CryptoException.NO_SUCH_ALGORITHM);
        return null;
    }
}
