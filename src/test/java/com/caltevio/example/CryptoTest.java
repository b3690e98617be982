package com.caltevio.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Terminal;
import javacard.security.AESKey;
import javacard.security.CryptoException;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.KoreanSEEDKey;
import javacard.security.PrivateKey;
import javacard.security.PublicKey;
import javacard.security.Signature;
import lorvozo.crypto.Cipher;

/** examples/crypto.apdu through the example applet, and the engines' error paths. */
class CryptoTest {

    /** Response of each command of the script, by command (the first one for a repeated command). */
    private static final Map<String, String> RESPONSES = new HashMap<>();
    private static String[] responses;
    private static final java.util.List<String> COMMANDS = new java.util.ArrayList<>();

    @BeforeAll
    static void runScript() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal.run(Files.newBufferedReader(Paths.get("examples/crypto.apdu")),
                new PrintStream(out, true));
        String[] lines = out.toString().replace("\r", "").split("\n");
        for (int i = 0; i + 1 < lines.length; i++) {
            if (lines[i].startsWith("> ")) {
                RESPONSES.putIfAbsent(lines[i].substring(2), lines[i + 1].substring(2));
                COMMANDS.add(lines[i].substring(2));
            }
        }
        responses = java.util.Arrays.stream(lines).filter(l -> l.startsWith("< "))
                .map(l -> l.substring(2)).toArray(String[]::new);
    }

    private static String r(String command) {
        return RESPONSES.get(command);
    }

    /** SHA-1, SHA-256 and SHA3-256 / Keccak-256 of "abc" equal the published values. */
    @Test
    void digests() {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D 9000", r("8071010003616263"));
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD 9000",
                r("8071040003616263"));
        assertEquals("3A985DA74FE225B2045C172D6BD390BD855F086E3E9D525B46BFE24511431532 9000",
                r("8072020003616263"));
        assertEquals("4E03657AEA45A94FC7D47BA826C8D667C0D1E6E33A64A036EC44F58FA12D6C45 9000",
                r("8072000003616263"));
    }

    /**
     * A SHA-256 and a RIPEMD-160 resumed from a chaining value and length equal the digest
     * of the whole; a chaining value of the wrong length is refused.
     */
    @Test
    void initializedDigest() {
        assertEquals("18917C887594F95A0A81701C589533FF21C74B1FB567E4521272F37815A64275 9000", r(
                "808504002620DF5BB81CE81E0626FB45A8944FD40F31B25E6816D6D499C1AB90492900635E660040616263"));
        assertEquals("FD84138861CCE4D7C90D3083B056C5341855631A 9000",
                r("808503001A14F03923D46F9F5BCE75A07428F1AA67DF1CBEC1C60040616263"));
        assertEquals("6F00", r("808503002620F03923D46F9F5BCE75A07428F1AA67DF1CBEC1C6"
                + "0000000000000000000000000040616263"));
    }

    /**
     * PBKDF2-HMAC-SHA512, the BIP-39 seed, BIP-32 / SLIP-10 master keys, the BIP-32 child
     * key by modular addition and HKDF-SHA256 give the published values; 0 iterations, an
     * unknown curve and an unknown function are refused.
     */
    @Test
    void keyDerivation() {
        assertEquals("867F70CF1ADE02CFF3752599A3A53DC4AF34C7A669815AE5D513554E1C8CF252"
                + "C02D470A285A0501BAD999BFE943C08F050235D7D68B1DA55E63F73B60A57FCE 9000",
                r("808800010D0870617373776F726473616C74"));
        assertEquals("6F00", r("808800000D0870617373776F726473616C74"));
        String abandon = "6162616E646F6E20".repeat(11) + "61626F7574";
        assertEquals("C55257C360C07C72029AEBC1B53C05ED0362ADA38EAD3E3E9EFA3708E5349553"
                + "1F09A6987599D18264C1E1C92F2CF141630C7A3C4AB7C81B2F001698E7463B04 9000",
                r("80880100645D" + abandon + "5452455A4F52"));
        String seed = "10000102030405060708090A0B0C0D0E0F";
        assertEquals("E8F32E723DECF4051AEFAC8E2C93C9C5B214313817CDB01A1494B917C8436B35"
                + "873DFF81C02F525623FD1FE5167EAC3A55A049DE3D314BB42EE227FFED37D508 9000",
                r("80880201" + seed));
        assertEquals("612091AAA12E22DD2ABEF664F8A01A82CAE99AD7441B7EF8110424915C268BC2"
                + "BEEB672FE4621673F722F38529C07392FECAA61015C80C34F29CE8B41B3CB6EA 9000",
                r("80880202" + seed));
        assertEquals("6F00", r("80880203" + seed));
        assertEquals("EDB2E14F9EE77D26DD93B4ECEDE8D16ED408CE149B6CD80B0715A2D911A0AFEA 9000",
                r("8088030060"
                        + "04BFB2DD60FA8921C2A4085EC15507A921F49CDC839F27F0F280E9C1495D44B5"
                        + "E8F32E723DECF4051AEFAC8E2C93C9C5B214313817CDB01A1494B917C8436B35"
                        + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141"));
        assertEquals("3CB25F25FAACD57A90434F64D0362F2A2D2D0A90CF1A5A4C5DB02D56ECC4C5BF"
                + "34007208D5B887185865 9000", r("8088042A2F16" + "0B".repeat(22)
                + "0D000102030405060708090A0B0CF0F1F2F3F4F5F6F7F8F9"));
        assertEquals("6A86", r("8088050000"));
    }

    /** AES (FIPS-197), AES-CBC PKCS#5 and back, SEED, Korean SEED, 3DES CBC M2. */
    @Test
    void ciphers() {
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A 9000",
                r("80740E02110000112233445566778899AABBCCDDEEFF"));
        assertEquals("616263 9000",
                r("8074180121100F0E0D0C0B0A09080706050403020100BA531AB49213C52F3AC482DE024DEDBB"));
        assertEquals("AF527210EB79C7A023ABF348E70C9045 9000",
                r("807560021000112233445566778899AABBCCDDEEFF"));
        assertEquals("AEDBB6D2BA98D56E 9000", r("807403020400616263"));
    }

    /** CMAC (RFC 4493), HMAC-SHA-256 (RFC 4231); a DES MAC verifies, a changed message not. */
    @Test
    void macs() {
        assertEquals("070A16B46B4D4144F79BDD9DD04A287C 9000",
                r("8076310111006BC1BEE22E409F96E93D7E117393172A"));
        assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843 9000",
                r("807619011D007768617420646F2079612077616E7420666F72206E6F7468696E673F"));
        assertEquals("01 9000", r("807606020D0008AEDBB6D2BA98D56E616263"));
        assertEquals("00 9000", r("807606020D0008AEDBB6D2BA98D56E616264"));
    }

    /**
     * RSA pair; PKCS#1 deciphers back; PKCS#1, PSS, ISO 9796-2 (also with message
     * recovery) and CRT signatures verify, not for a changed message.
     */
    @Test
    void rsa() {
        assertEquals("736563726574 9000", r("80740A1101FF"));
        for (String alg : new String[] {"0A", "15", "09"}) {
            assertEquals("01 9000", r("8076" + alg + "120500FF616263"));
            assertEquals("00 9000", r("8076" + alg + "120500FF616264"));
        }
        assertEquals("01 9000", r("807628220500FF616263"));
        assertEquals("01 9000", r("8076151207020014FF616263"));
        String recovered = "49534F20393739362D32206D657373616765207265636F766572793A2035302062797465732C20343220";
        assertEquals(recovered + "01 9000", r("80861E1209FF696E736964652E2E"));
        assertEquals(recovered + "00 9000", r("80861E1209FF696E736964652E21"));
    }

    /** A pair made of existing RSA-CRT keys generates keys whose signatures verify. */
    @Test
    void rsaCrtPairOfKeys() {
        KeyPair pair = new KeyPair(
                (PublicKey) KeyBuilder.buildKey(KeyBuilder.TYPE_RSA_PUBLIC, (short) 512, false),
                (PrivateKey) KeyBuilder.buildKey(KeyBuilder.TYPE_RSA_CRT_PRIVATE, (short) 512, false));
        pair.genKeyPair();
        Signature sig = Signature.getInstance(Signature.ALG_RSA_SHA_PKCS1, false);
        byte[] abc = {0x61, 0x62, 0x63};
        byte[] s = new byte[64];
        sig.init(pair.getPrivate(), Signature.MODE_SIGN);
        sig.sign(abc, (short) 0, (short) 3, s, (short) 0);
        sig.init(pair.getPublic(), Signature.MODE_VERIFY);
        assertEquals(true, sig.verify(abc, (short) 0, (short) 3, s, (short) 0, (short) 64));
    }

    /** P-256 pairs; ECDSA verifies, not a changed message; both ECDH sides agree. */
    @Test
    void ec() throws Exception {
        assertEquals(65 * 2 + 5, r("80830500020100").length());
        assertEquals("01 9000", r("807621120500FF616263"));
        assertEquals("00 9000", r("807621120500FF616264"));
        String plain = r("8084030000");
        assertEquals(plain, r("8084030100"));
        assertEquals(r("8084010000"), r("8084010100"));
        byte[] x = java.util.HexFormat.of().parseHex(plain.substring(0, 64));
        assertEquals(java.util.HexFormat.of().withUpperCase().formatHex(
                java.security.MessageDigest.getInstance("SHA-1").digest(x)) + " 9000",
                r("8084010000"));
    }

    /** ETH signing is deterministic and verifies as ECDSA SHA-256, not for a changed message. */
    @Test
    void ethSigning() {
        String hash = "8087000020BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
        int i = COMMANDS.indexOf(hash);
        assertEquals(true, responses[i].startsWith("30"), responses[i]);
        assertEquals("01 9000", responses[i + 1]);
        assertEquals(responses[i], responses[i + 2]);
        assertEquals("00 9000", responses[i + 3]);
    }

    /** A SEED MAC under an IV signs a second message after one init as it did the first. */
    @Test
    void seedMacKeepsIv() {
        KoreanSEEDKey key = (KoreanSEEDKey) KeyBuilder.buildKey(KeyBuilder.TYPE_KOREAN_SEED,
                KeyBuilder.LENGTH_KOREAN_SEED_128, false);
        key.setKey(new byte[16], (short) 0);
        Signature mac = Signature.getInstance((byte) 32, false);
        byte[] iv = java.util.HexFormat.of().parseHex("000102030405060708090A0B0C0D0E0F");
        mac.init(key, Signature.MODE_SIGN, iv, (short) 0, (short) 16);
        byte[] first = new byte[16];
        byte[] second = new byte[16];
        mac.sign(new byte[16], (short) 0, (short) 16, first, (short) 0);
        mac.sign(new byte[16], (short) 0, (short) 16, second, (short) 0);
        assertArrayEquals(first, second);
    }

    /** CRC-16 and CRC-32 check values; two random draws differ; a draw of 128 bytes. */
    @Test
    void checksumsAndRandom() {
        assertEquals("906E 9000", r("807801000C02FFFF313233343536373839"));
        assertEquals("CBF43926 9000", r("807802000E04FFFFFFFF313233343536373839"));
        int i = java.util.Arrays.asList(responses).indexOf("CBF43926 9000");
        assertEquals(37, responses[i + 1].length());
        assertNotEquals(responses[i + 1], responses[i + 2]);
        assertEquals(128 * 2 + 5, r("8079028000").length());
    }

    /** Wrong PIN counts down, the right one restores the tries, update, reset. */
    @Test
    void pin() {
        int i = java.util.Arrays.asList(responses).indexOf("03 9000");
        assertEquals("03 9000,0002 9000,0001 9000,0103 9000,01 9000,9000,0002 9000,0103 9000,9000,00 9000",
                String.join(",", java.util.Arrays.copyOfRange(responses, i, i + 10)));
    }

    /** A wrong finger scores 0 and costs a try; the enrolled one validates. */
    @Test
    void fingerprint() {
        assertEquals("000000 9000", r("808101000E7F2E0BC001810102030405060709"));
        assertEquals("7FFF01 9000", r("808101000E7F2E0BC001810102030405060708"));
    }

    /** BCD both ways and the format check; an unknown algorithm answers 6F00. */
    @Test
    void bcdAndUnknownAlgorithm() {
        assertEquals("0305419896 9000", r("808201000412345678"));
        assertEquals("12345678 9000", r("80820000050305419896"));
        assertEquals("00 9000", r("808202000212A4"));
        assertEquals("6F00", r("807600010400616263"));
    }

    private static short reason(Runnable r) {
        try {
            r.run();
        } catch (CryptoException e) {
            return e.getReason();
        }
        return 0;
    }

    /** Engine checks: unknown algorithm, uninitialized key, wrong length, wrong mode. */
    @Test
    void engineErrors() throws IOException {
        Terminal.run(new java.io.BufferedReader(new StringReader("")), new PrintStream(
                new ByteArrayOutputStream(), true));
        assertEquals(CryptoException.NO_SUCH_ALGORITHM,
                reason(() -> Cipher.getInstance((byte) 0, true)));
        AESKey key = (AESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_AES, (short) 128, false);
        Cipher aes = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_ECB_NOPAD, true);
        assertEquals(CryptoException.UNINITIALIZED_KEY,
                reason(() -> aes.init(key, Cipher.MODE_ENCRYPT)));
        key.setKey(new byte[16], (short) 0);
        aes.init(key, Cipher.MODE_ENCRYPT);
        assertEquals(CryptoException.ILLEGAL_USE,
                reason(() -> aes.doFinal(new byte[3], (short) 0, (short) 3, new byte[16], (short) 0)));
        Signature mac = Signature.getInstance((byte) 49, true);
        mac.init(key, Signature.MODE_SIGN);
        assertEquals(CryptoException.INVALID_INIT, reason(() -> mac.verify(new byte[3], (short) 0,
                (short) 3, new byte[16], (short) 0, (short) 16)));
    }
}
