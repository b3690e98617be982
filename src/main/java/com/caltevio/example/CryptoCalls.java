package com.caltevio.example;

import dallafen.cryptoutil.CryptoUtil;
import dallafen.cryptoutil.Sha3;
import dallafen.cryptoutil.SignETH;
import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.JCSystem;
import javacard.framework.OwnerPIN;
import javacard.framework.Util;
import javacard.security.AESKey;
import javacard.security.Checksum;
import javacard.security.DESKey;
import javacard.security.HMACKey;
import javacard.security.InitializedMessageDigest;
import javacard.security.Key;
import javacard.security.KeyAgreement;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.KoreanSEEDKey;
import javacard.security.MessageDigest;
import javacard.security.ECPublicKey;
import javacard.security.RSAPublicKey;
import javacard.security.RandomData;
import javacard.security.Signature;
import javacard.security.SignatureMessageRecovery;
import lorvozo.biometry.BioBuilder;
import lorvozo.biometry.OwnerBioTemplate;
import lorvozo.crypto.Cipher;
import lorvozo.framework.math.BCDUtil;
import zalteria.crypto.KrCipher;
import zalteria.crypto.KrKeyBuilder;
import zalteria.crypto.KrSignature;

/**
 * The example applet's calls of the crypto, PIN, biometry and BCD APIs (ExampleApplet INS 71-9F).
 * The command data is the input; the response is the result. A leading length byte L is
 * followed by L bytes (an IV, an initial value or a signature; L = 0 for none); in INS 74 (as
 * the IV's) and INS 76 (as the signature's) L = FF takes the last response as the input or the
 * signature, for values the card made from a key it generated.
 * INS 71: MessageDigest, P1 = algorithm; data = message; answers the digest.
 * INS 72: Sha3, P1 = algorithm (0 Keccak-256, 1-4 SHA3-224..512); data = message; the digest.
 * INS 73: secret key of KeyBuilder type P1 (KrKeyBuilder for 104-106, length in bytes), data =
 *         key value.
 * INS 74: Cipher, P1 = algorithm, P2 = mode; data = L IV, input; answers the output. P2 of
 *         INS 74 and 76: the high nibble names the key, 0 the secret key of INS 73, 1 or 2 the
 *         key pair of INS 83 in that slot (its private key for mode 1, else its public key).
 * INS 75: KrCipher, P1 = algorithm, P2 = mode; data = input (no IV); answers the output.
 * INS 76: Signature with the secret key, P1 = algorithm, P2 = mode: sign, data = L IV, message,
 *         answers the signature; verify, data = L IV, L signature, message, answers 01 or 00.
 * INS 77: KrSignature, as INS 76.
 * INS 78: Checksum, P1 = algorithm; data = L initial value, message; answers the checksum.
 * INS 79: RandomData, P1 = algorithm, P2 = length; answers P2 random bytes.
 * INS 80: OwnerPIN (3 tries, up to 8 digits, first value 31323334), P1 = 0 check (data = PIN;
 *         answers 01 or 00 and the tries remaining), 1 tries remaining, 2 update (data = PIN),
 *         3 reset, 4 resetAndUnblock, 5 isValidated.
 * INS 81: fingerprint template of BioBuilder (3 tries), P1 = 0 enrol (init with the data, then
 *         doFinal), 1 initMatch (data = candidate; answers the score and 01 or 00 validated),
 *         2 tries remaining.
 * INS 83: KeyPair, P1 = algorithm (1 RSA, 2 RSA-CRT, 5 EC over Fp), P2 = slot 0 or 1; data =
 *         key length in bits (2 bytes); generates the pair (RSA public exponent 65537), answers
 *         the modulus (RSA) or the public point W (EC).
 * INS 84: KeyAgreement, P1 = algorithm, P2 = slot of the private key; data = the other party's
 *         public point (none: the public point of the other slot); answers the secret.
 * INS 85: InitializedMessageDigest, P1 = algorithm; data = L chaining value, the length
 *         digested so far (2 bytes), the rest of the message; answers the digest.
 * INS 86: SignatureMessageRecovery (ISO 9796-2), P1 = algorithm, P2 as INS 76: sign, data =
 *         message, answers the signature and the recoverable length (2 bytes); verify, data = FF
 *         (the signature of the last response), the part of the message not recovered;
 *         answers the recovered message and 01 or 00.
 * INS 87: SignETH with the EC private key of slot P2; data = SHA-256 hash; answers the signature.
 * INS 88: CryptoUtil key derivation, P1 = function: 0 PBKDF2-HMAC-SHA512 (P2 = iterations, data
 *         = L password, salt; answers 64 bytes), 1 mnemonic2seed (data = L mnemonic, passphrase;
 *         the 64-byte seed), 2 seed2masterkey (P2 = curve, 1 SECP256K1, 2 SECP256R1; data = seed;
 *         the key and chain code, 32 bytes each), 3 modAdd (data = k, a, order, equally long;
 *         (k + a) mod order), 4 HKDF-SHA256 (P2 = output length; data = L IKM, L salt, info).
 * INS 82: BCDUtil, P1 = 0 convertToHex, 1 convertToBCD, 2 isBCDFormat (01 or 00); data = input.
 */
final class CryptoCalls {

	private final byte[] out;
	private Key secret;
	/** Length of the last response, kept in out for a following command (L = FF). */
	private short last;
	private final KeyPair[] pairs = new KeyPair[2];
	private final short[] recMsgLen;
	private final OwnerPIN pin;
	private final OwnerBioTemplate finger;
	private SignETH signEth;

	CryptoCalls() {
		out = JCSystem.makeTransientByteArray((short)256, JCSystem.CLEAR_ON_DESELECT);
		recMsgLen = JCSystem.makeTransientShortArray((short)1, JCSystem.CLEAR_ON_DESELECT);
		pin = new OwnerPIN((byte)3, (byte)8);
		Util.setShort(out, (short)0, (short)0x3132);
		Util.setShort(out, (short)2, (short)0x3334);
		pin.update(out, (short)0, (byte)4);
		finger = BioBuilder.buildBioTemplate(BioBuilder.FINGERPRINT, (byte)3);
	}

	/**
	 * The key a P2 names: high nibble 0 the secret key of INS 73, 1 or 2 the key pair of that
	 * slot, its private key for mode 1 (Signature.MODE_SIGN, Cipher.MODE_DECRYPT), else public.
	 */
	private Key key(byte p2) {
		if ((p2 & 0xF0) == 0) {
			return secret;
		}
		KeyPair pair = pairs[(short)(((p2 >> 4) & 0x0F) - 1)];
		return (p2 & 0x0F) == 1 ? (Key)pair.getPrivate() : (Key)pair.getPublic();
	}

	/** Runs the command in the APDU buffer; the response is left at buffer offset 0. */
	short process(APDU apdu) {
		byte[] buf = apdu.getBuffer();
		short len = apdu.setIncomingAndReceive();
		byte ins = buf[ISO7816.OFFSET_INS];
		byte p1 = buf[ISO7816.OFFSET_P1];
		byte p2 = buf[ISO7816.OFFSET_P2];
		short off = ISO7816.OFFSET_CDATA;
		short l = (short)(buf[off] & 0xFF);
		short res = 0;
		switch (ins) {
		case 0x71:
			res = MessageDigest.getInstance(p1, false).doFinal(buf, off, len, out, (short)0);
			break;
		case 0x72:
			Sha3 sha3 = Sha3.getInstance(p1, false);
			sha3.doFinal(buf, off, len, out, (short)0);
			res = sha3.getLength();
			break;
		case 0x73:
			if (p1 >= 104 && p1 <= 106) {
				secret = KrKeyBuilder.buildKey(p1, len, false);
				((KoreanSEEDKey)secret).setKey(buf, off);
			} else {
				secret = KeyBuilder.buildKey(p1, (short)(len * 8), false);
				if (secret instanceof HMACKey) {
					((HMACKey)secret).setKey(buf, off, len);
				} else if (secret instanceof AESKey && p1 >= 13 && p1 <= 15) {
					((AESKey)secret).setKey(buf, off);
				} else if (secret instanceof KoreanSEEDKey && p1 >= 16 && p1 <= 18) {
					((KoreanSEEDKey)secret).setKey(buf, off);
				} else {
					((DESKey)secret).setKey(buf, off);
				}
			}
			break;
		case 0x74:
			Cipher cipher = Cipher.getInstance(p1, false);
			if (l == 0xFF) {
				Util.arrayCopyNonAtomic(out, (short)0, buf, (short)(off + 1), last);
				len = (short)(1 + last);
				l = 0;
			}
			if (l == 0) {
				cipher.init(key(p2), (byte)(p2 & 0x0F));
			} else {
				cipher.init(key(p2), (byte)(p2 & 0x0F), buf, (short)(off + 1), l);
			}
			res = cipher.doFinal(buf, (short)(off + 1 + l), (short)(len - 1 - l), out, (short)0);
			break;
		case 0x75:
			KrCipher krCipher = KrCipher.getInstance(p1, false);
			krCipher.init(secret, p2);
			res = krCipher.doFinal(buf, off, len, out, (short)0);
			break;
		case 0x76:
			Signature sig = Signature.getInstance(p1, false);
			if (l == 0) {
				sig.init(key(p2), (byte)(p2 & 0x0F));
			} else {
				sig.init(key(p2), (byte)(p2 & 0x0F), buf, (short)(off + 1), l);
			}
			off += 1 + l;
			len -= 1 + l;
			if ((p2 & 0x0F) == Signature.MODE_SIGN) {
				res = sig.sign(buf, off, len, out, (short)0);
			} else if (buf[off] == (byte)0xFF) {
				out[0] = sig.verify(buf, (short)(off + 1), (short)(len - 1), out, (short)0, last) ? (byte)1 : (byte)0;
				res = 1;
			} else {
				l = (short)(buf[off] & 0xFF);
				out[0] = sig.verify(buf, (short)(off + 1 + l), (short)(len - 1 - l), buf, (short)(off + 1), l) ? (byte)1 : (byte)0;
				res = 1;
			}
			break;
		case 0x77:
			KrSignature krSig = KrSignature.getInstance(p1, false);
			if (l == 0) {
				krSig.init(secret, p2);
			} else {
				krSig.init(secret, p2, buf, (short)(off + 1), l);
			}
			off += 1 + l;
			len -= 1 + l;
			if (p2 == Signature.MODE_SIGN) {
				res = krSig.sign(buf, off, len, out, (short)0);
			} else {
				l = (short)(buf[off] & 0xFF);
				out[0] = krSig.verify(buf, (short)(off + 1 + l), (short)(len - 1 - l), buf, (short)(off + 1), l) ? (byte)1 : (byte)0;
				res = 1;
			}
			break;
		case 0x78:
			Checksum crc = Checksum.getInstance(p1, false);
			crc.init(buf, (short)(off + 1), l);
			res = crc.doFinal(buf, (short)(off + 1 + l), (short)(len - 1 - l), out, (short)0);
			break;
		case 0x79:
			res = (short)(p2 & 0xFF);
			RandomData.getInstance(p1).generateData(out, (short)0, res);
			break;
		case (byte)0x80:
			if (p1 == 0) {
				out[0] = pin.check(buf, off, (byte)len) ? (byte)1 : (byte)0;
				out[1] = pin.getTriesRemaining();
				res = 2;
			} else if (p1 == 1) {
				out[0] = pin.getTriesRemaining();
				res = 1;
			} else if (p1 == 2) {
				pin.update(buf, off, (byte)len);
			} else if (p1 == 3) {
				pin.reset();
			} else if (p1 == 4) {
				pin.resetAndUnblock();
			} else {
				out[0] = pin.isValidated() ? (byte)1 : (byte)0;
				res = 1;
			}
			break;
		case (byte)0x81:
			if (p1 == 0) {
				finger.init(buf, off, len);
				finger.doFinal();
			} else if (p1 == 1) {
				Util.setShort(out, (short)0, finger.initMatch(buf, off, len));
				out[2] = finger.isValidated() ? (byte)1 : (byte)0;
				res = 3;
			} else {
				out[0] = finger.getTriesRemaining();
				res = 1;
			}
			break;
		case (byte)0x82:
			if (p1 == 0) {
				res = BCDUtil.convertToHex(buf, off, len, out, (short)0);
			} else if (p1 == 1) {
				res = BCDUtil.convertToBCD(buf, off, len, out, (short)0);
			} else {
				out[0] = BCDUtil.isBCDFormat(buf, off, len) ? (byte)1 : (byte)0;
				res = 1;
			}
			break;
		case (byte)0x83:
			pairs[p2] = new KeyPair(p1, Util.getShort(buf, off));
			pairs[p2].genKeyPair();
			if (p1 == KeyPair.ALG_EC_FP) {
				res = ((ECPublicKey)pairs[p2].getPublic()).getW(out, (short)0);
			} else {
				res = ((RSAPublicKey)pairs[p2].getPublic()).getModulus(out, (short)0);
			}
			break;
		case (byte)0x84:
			KeyAgreement ka = KeyAgreement.getInstance(p1, false);
			ka.init(pairs[p2].getPrivate());
			if (len == 0) {
				len = ((ECPublicKey)pairs[(short)(1 - p2)].getPublic()).getW(buf, off);
			}
			res = ka.generateSecret(buf, off, len, out, (short)0);
			break;
		case (byte)0x85:
			InitializedMessageDigest imd = MessageDigest.getInitializedMessageDigestInstance(p1, false);
			imd.setInitialDigest(buf, (short)(off + 1), l, buf, (short)(off + 1 + l), (short)2);
			res = imd.doFinal(buf, (short)(off + 3 + l), (short)(len - 3 - l), out, (short)0);
			break;
		case (byte)0x86:
			Signature mr = Signature.getInstance(p1, false);
			mr.init(key(p2), (byte)(p2 & 0x0F));
			if ((p2 & 0x0F) == Signature.MODE_SIGN) {
				res = ((SignatureMessageRecovery)mr).sign(buf, off, len, out, (short)0, recMsgLen, (short)0);
				res = Util.setShort(out, res, recMsgLen[0]);
			} else {
				res = ((SignatureMessageRecovery)mr).beginVerify(out, (short)0, (short)(last - 2));
				out[res] = ((SignatureMessageRecovery)mr).verify(buf, (short)(off + 1), (short)(len - 1)) ? (byte)1 : (byte)0;
				res++;
			}
			break;
		case (byte)0x87:
			if (signEth == null) {
				signEth = new SignETH(Signature.ALG_ECDSA_SHA_256, JCSystem.CLEAR_ON_DESELECT);
			}
			SignETH eth = signEth;
			eth.init(pairs[p2].getPrivate(), Signature.MODE_SIGN);
			res = eth.signPreComputedHash(buf, off, len, out, (short)0);
			break;
		case (byte)0x88:
			short rest = (short)(len - 1 - l);
			if (p1 == 0) {
				CryptoUtil.PBKDF2_HMAC_SHA512(buf, (short)(off + 1), l, buf, (short)(off + 1 + l), rest, out, (short)0, p2);
				res = 64;
			} else if (p1 == 1) {
				CryptoUtil.mnemonic2seed(buf, (short)(off + 1), l, buf, (short)(off + 1 + l), rest, out, (short)0);
				res = 64;
			} else if (p1 == 2) {
				CryptoUtil.seed2masterkey(buf, off, len, out, (short)0, (short)32, out, (short)32, p2);
				res = 64;
			} else if (p1 == 3) {
				l = (short)(len / 3);
				res = CryptoUtil.modAdd(buf, off, buf, (short)(off + l), buf, (short)(off + 2 * l), out, (short)0, l);
			} else if (p1 == 4) {
				short s = (short)(buf[(short)(off + 1 + l)] & 0xFF);
				res = (short)(p2 & 0xFF);
				CryptoUtil.HKDF_SHA256(buf, (short)(off + 1), l, buf, (short)(off + 2 + l), s, buf, (short)(off + 2 + l + s), (short)(rest - 1 - s), out, (short)0, res);
			} else {
				javacard.framework.ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
			}
			break;
		default:
			javacard.framework.ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		last = res;
		// the engines made for this command are freed once it is over
		JCSystem.requestObjectDeletion();
		return Util.arrayCopyNonAtomic(out, (short)0, buf, (short)0, res);
	}
}
