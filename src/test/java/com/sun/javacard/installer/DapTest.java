package com.sun.javacard.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The security domains' own keys of the card profile, with the parts of examples/dap.apdu: its
 * first lines install the three domains, its last part (6) deletes them, so that each test leaves
 * the card as it found it.
 */
class DapTest {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /** The issuer security domain's receipt key (card profile, key 71). */
    private static final byte[] RECEIPT_KEY = HEX.parseHex("13579BDF02468ACE2468ACE013579BDF");
    private static final String OK = "00 9000";

    /** The example's lines from the comment "# n." to the next part; part 0: those before part 1. */
    private static List<String> part(int n) throws IOException {
        List<String> l = new ArrayList<>();
        int current = 0;
        for (String s : Files.readAllLines(Paths.get("examples/dap.apdu"))) {
            if (s.matches("# [0-9]\\. .*")) {
                current = s.charAt(2) - '0';
            }
            if (current == n) {
                l.add(s);
            }
        }
        return l;
    }

    /** The domains installed, the parts given, the domains deleted. */
    private static List<String> script(int... parts) throws IOException {
        List<String> s = new ArrayList<>(part(0));
        for (int n : parts) {
            s.addAll(part(n));
        }
        s.addAll(part(6));
        return s;
    }

    private static String first(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).findFirst().get();
    }

    private static List<String> times(int n, String response) {
        return new ArrayList<>(Collections.nCopies(n, response));
    }

    /** The responses to part 0 (the domains installed), then middle, then to part 6. */
    private static List<String> expected(List<String> middle) {
        List<String> l = new ArrayList<>(List.of("9000", OK, OK, OK, OK, "9000", OK, "9000", OK, "9000"));
        l.addAll(middle);
        l.addAll(List.of("9000", "9000", OK, OK, OK));
        return l;
    }

    /** A load with the DAP block that the DAP verification domain's key verifies; its applet runs. */
    @Test
    void dapBlock() throws IOException {
        List<String> middle = times(12, OK);
        middle.addAll(List.of("9000", "9000", "9000", "9000", OK));
        assertEquals(expected(middle), LoadTest.run(script(1)));
    }

    /**
     * A ciphered load file data block, deciphered with the domain's key 74, after a load of it
     * left at its first block; its applet runs.
     */
    @Test
    void cipheredLoadFileDataBlock() throws IOException {
        List<String> s = script(3);
        s.addAll(part(0).size(), List.of(first(part(3), "80E6020028"), first(part(3), "80E80000AC")));
        List<String> middle = times(6, OK);
        middle.addAll(List.of("9000", "9000", "9000", "9000", OK));
        assertEquals(expected(middle), LoadTest.run(s));
    }

    /** Whether the response starts with a receipt under the receipt key over its confirmation data and data. */
    private static boolean receipt(String response, String data) throws Exception {
        byte[] r = HEX.parseHex(response.substring(0, response.length() - 5).replace(" ", ""));
        byte[] confirmation = Arrays.copyOfRange(r, 1 + r[0], r.length);
        byte[] m = HEX.parseHex(HEX.formatHex(confirmation) + data + "80");
        m = Arrays.copyOf(m, (m.length + 7) / 8 * 8);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(RECEIPT_KEY, 0, 8, "DES"));
        byte[] mac = new byte[8];
        for (int i = 0; i < m.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                mac[j] ^= m[i + j];
            }
            mac = des.doFinal(mac);
        }
        Cipher k2 = Cipher.getInstance("DES/ECB/NoPadding");
        k2.init(Cipher.DECRYPT_MODE, new SecretKeySpec(RECEIPT_KEY, 8, 8, "DES"));
        mac = des.doFinal(k2.doFinal(mac));
        return r[0] == 8 && Arrays.equals(mac, Arrays.copyOfRange(r, 1, 9));
    }

    /**
     * Delegated management: LOAD, INSTALL and DELETE by the delegated management domain, each
     * with its token, answered with receipts that the receipt key verifies off card, their
     * confirmation counter one more each time; a wrong token is refused.
     */
    @Test
    void delegatedManagement() throws Exception {
        List<String> r = LoadTest.run(script(4));
        List<String> statuses = new ArrayList<>();
        for (String s : r) {
            statuses.add(s.length() > 7 ? "receipt " + s.substring(s.length() - 4) : s);
        }
        List<String> middle = new ArrayList<>(List.of("9000", "9000"));
        middle.addAll(times(9, OK));
        middle.addAll(List.of("receipt 9000", "6982", "receipt 9000", "receipt 9000"));
        assertEquals(expected(middle), statuses);
        List<String> receipts = r.subList(21, 25);
        assertEquals(List.of(true, true, true), List.of(
                receipt(receipts.get(0), "07F000000003000008A000000151534404"),
                receipt(receipts.get(2), "07F000000003000008F000000003000101"),
                receipt(receipts.get(3), "07F0000000030000")));
        int counter = Integer.parseInt(receipts.get(0).substring(20, 24), 16);
        assertEquals(List.of(counter + 1, counter + 2), List.of(
                Integer.parseInt(receipts.get(2).substring(20, 24), 16),
                Integer.parseInt(receipts.get(3).substring(20, 24), 16)));
    }

    /**
     * A DAP block with a wrong signature (6982), a wrong load token (6982), DELETE of a key of
     * version 73 (then 6A88), and a DAP block for the domain that no longer has its DAP key (6A80,
     * as for any domain without one).
     */
    @Test
    void refusals() throws IOException {
        String loadToken = first(part(4), "80E60200A1");
        int token = loadToken.indexOf(" 8180 ") + 6;
        List<String> s = new ArrayList<>(part(2));
        s.addAll(List.of("00A4040008A000000151534404", first(part(4), "scp02"),
                loadToken.substring(0, token) + "FF" + loadToken.substring(token + 2)));
        s.addAll(part(5));
        s.addAll(List.of("00A4040008A000000151000000", first(part(1), "scp02"), first(part(1), "80E6020028"),
                first(part(1), "80E8000090")));
        List<String> all = new ArrayList<>(part(0));
        all.addAll(s);
        all.addAll(part(6));
        assertEquals(expected(List.of(OK, "6982", "9000", "9000", "6982", "9000", "9000", OK, "6A88",
                "9000", "9000", OK, "6A80")), LoadTest.run(all));
    }
}
