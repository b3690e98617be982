package com.sun.javacard.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Terminal;

/**
 * The issuer security domain through the terminal: SCP02 sessions, key sets, INSTALL, DELETE.
 * Each test leaves the card's key sets as it found them.
 */
class SecurityDomainTest {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final String KEYS_20 = "404142434445464748494A4B4C4D4E4F 404142434445464748494A4B4C4D4E4F "
            + "404142434445464748494A4B4C4D4E4F";
    private static final String KEYS_NEW = "505152535455565758595A5B5C5D5E5F 606162636465666768696A6B6C6D6E6F "
            + "707172737475767778797A7B7C7D7E7F";
    /** STORE DATA of the keys KEYS_NEW as a new key set with the KVN that follows. */
    private static final String STORE_KEYS = "80E2E80042 8001 30 " + KEYS_NEW + " 7F01 0C 00 ";
    private static final String KCVS = " 80 A4B7D6 9DCB14 E93347";
    /** The key information of the profile's key sets: 20 (SCP02) and 01 (OTA). */
    private static final String INFO_PROFILE = "C00401208010C00402208010C00403208010C00401018010C00402018010C00403018010";
    private static final String ISD = "A000000151000000";

    /** Runs the script; returns the responses but those to INITIALIZE UPDATE. */
    private static List<String> run(String... lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal.run(new BufferedReader(new StringReader(String.join("\n", lines))), new PrintStream(out, true));
        List<String> responses = new ArrayList<>();
        String previous = "";
        for (String l : out.toString().split("\\R")) {
            if (l.startsWith("< ") && !previous.startsWith("> 8050")) {
                responses.add(l.substring(2));
            }
            previous = l;
        }
        return responses;
    }

    private static Terminal.Scp02 initializeUpdate() {
        Terminal.Scp02 s = new Terminal.Scp02((byte) 0x20, HEX.parseHex("404142434445464748494A4B4C4D4E4F"),
                HEX.parseHex("404142434445464748494A4B4C4D4E4F"), HEX.parseHex("404142434445464748494A4B4C4D4E4F"));
        Terminal.transmit(HEX.parseHex("00A4040008" + ISD));
        byte[] r = Terminal.transmit(s.initializeUpdate());
        s.cardResponse(Arrays.copyOf(r, r.length - 2));
        return s;
    }

    /** Sessions at level 01 (C-MAC) and 03 (C-MAC and C-DEC). */
    @Test
    void secureChannel() throws IOException {
        assertEquals(List.of("9000", "E024" + INFO_PROFILE + " 9000", "9000", "9000", "00 9000"),
                run("scp02 20 " + KEYS_20 + " 01", "80CA00E000",
                        "scp02 20 " + KEYS_20 + " 03", STORE_KEYS + "31" + KCVS, "80E4000003D2013100"));
    }

    /** STORE DATA of a key set, its key information, a session with it, DELETE key. */
    @Test
    void keySets() throws IOException {
        assertEquals(List.of("9000", "9000", "E036" + INFO_PROFILE + "C00401218010C00402218010C00403218010 9000",
                "9000", "E036" + INFO_PROFILE + "C00401218010C00402218010C00403218010 9000",
                "9000", "00 9000", "E024" + INFO_PROFILE + " 9000"),
                run("scp02 20 " + KEYS_20 + " 01", STORE_KEYS + "21" + KCVS, "80CA00E000",
                        "scp02 21 " + KEYS_NEW + " 01", "80CA00E000",
                        "scp02 20 " + KEYS_20 + " 01", "80E4000003D2012100", "80CA00E000"));
    }

    /** INSTALL [for install and make selectable] of a second UICCApplet, then SELECT. */
    @Test
    void install() throws IOException {
        assertEquals(List.of("9000", "00 9000", "9000"),
                run("scp02 20 " + KEYS_20 + " 01",
                        "80E60C0021 07F0000000010000 07F0000000010001 08F000000001000102 03000000 02C900 00 00",
                        "00A4040008F000000001000102"));
    }

    /** INSTALL [for install] leaves the applet not selectable until [for make selectable]. */
    @Test
    void installThenMakeSelectable() throws IOException {
        assertEquals(List.of("9000", "00 9000", "6A82", "9000", "9000", "00 9000", "9000"),
                run("scp02 20 " + KEYS_20 + " 01",
                        "80E6040021 07F0000000010000 07F0000000010001 08F000000001000104 03000000 02C900 00 00",
                        "00A4040008F000000001000104", "00A4040008" + ISD, "scp02 20 " + KEYS_20 + " 01",
                        "80E6080011 00 00 08F000000001000104 03000000 00 00", "00A4040008F000000001000104"));
    }

    /** DELETE of an installed instance; it cannot be selected any more. */
    @Test
    void delete() throws IOException {
        assertEquals(List.of("9000", "00 9000", "9000", "9000", "9000", "00 9000", "6A82"),
                run("scp02 20 " + KEYS_20 + " 03",
                        "80E60C0021 07F0000000010000 07F0000000010001 08F000000001000103 03000000 02C900 00 00",
                        "00A4040008F000000001000103", "00A4040008" + ISD,
                        "scp02 20 " + KEYS_20 + " 03", "80E400000A4F08F00000000100010300",
                        "00A4040008F000000001000103"));
    }

    /** A wrong host cryptogram: EXTERNAL AUTHENTICATE answers 6300. */
    @Test
    void wrongHostCryptogramRefused() {
        Terminal.powerUp();
        Terminal.Scp02 s = initializeUpdate();
        byte[] cryptogram = s.hostCryptogram();
        cryptogram[0] ^= 1;
        assertEquals("6300", HEX.formatHex(Terminal.transmit(s.externalAuthenticate(1, cryptogram))));
    }

    /** A wrong C-MAC: 6982, and the session is closed. */
    @Test
    void wrongCMacRefused() {
        Terminal.powerUp();
        Terminal.Scp02 s = initializeUpdate();
        assertEquals("9000", HEX.formatHex(Terminal.transmit(s.externalAuthenticate(1, s.hostCryptogram()))));
        byte[] command = s.wrap(HEX.parseHex("80E400000A4F08F0000000010001FF00"));
        command[command.length - 2] ^= 1;
        assertEquals("6982", HEX.formatHex(Terminal.transmit(command)));
        assertEquals("6985", HEX.formatHex(Terminal.transmit(s.wrap(HEX.parseHex("80CA00E000")))));
    }
}
