/*
 * Factory and abstract contract for elliptic-curve key agreement. getInstance builds an ECDH
 * object that carries the chosen code and access flag. A caller then calls init with a private key
 * before generateSecret. Only the values 1 and 3 are accepted.
 */
package javacard.security;

import com.caltevio.javacard.security.ECDH;

public abstract class KeyAgreement {
    public static final byte ALG_EC_SVDP_DH = (byte) 1;
    /**
     * Each KDF name reuses the value of its plain counterpart, so ALG_EC_SVDP_DH_KDF selects
     * exactly the same case as ALG_EC_SVDP_DH.
     */
    public static final byte ALG_EC_SVDP_DH_KDF = (byte) 1;
    public static final byte ALG_EC_SVDP_DHC = (byte) 2;
    public static final byte ALG_EC_SVDP_DHC_KDF = (byte) 2;
    public static final byte ALG_EC_SVDP_DH_PLAIN = (byte) 3;
    public static final byte ALG_EC_SVDP_DHC_PLAIN = (byte) 4;

    protected KeyAgreement() {
    }

    public static final KeyAgreement getInstance(byte bAlgorithm, boolean bIsExternalAccess) throws CryptoException {
        KeyAgreement newInstance = null;
        switch(bAlgorithm) {
        case ALG_EC_SVDP_DH_PLAIN:
        case ALG_EC_SVDP_DH:
            newInstance = new ECDH(bAlgorithm, bIsExternalAccess);
            break;
        // Value 2 (both DHC names) and value 4 land here and raise reason code 3; throwIt does not
        // return, so the null newInstance is never handed out.
        default:
            CryptoException.throwIt((short) 3);
            break;
        }

        return newInstance;
    }

    public abstract void init(PrivateKey key) throws CryptoException;

    public abstract byte getAlgorithm();

    public abstract short generateSecret(byte[] publicData, short publicOffset, short publicLength, byte[] secret, short secretOffset) throws CryptoException;
}
