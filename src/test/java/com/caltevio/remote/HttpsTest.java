package com.caltevio.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Terminal;

/**
 * Remote management over HTTPS (SCP81) through the terminal, its BIP relay and the TLS-PSK
 * admin server stand-in: a RAM session and an RFM session (examples/https.apdu), the TLS error
 * paths and the test switch of RemoteManagerApplet.
 */
class HttpsTest {

    private static final String PSK = "000102030405060708090A0B0C0D0E0F";
    /** A RAM script: GET DATA of the key information template, DELETE of F000000002000201. */
    private static final String RAM = "AA18220580CA00E000220F80E400000A4F08F000000002000201";
    private static final String EXAMPLE = "00A4040008F000000002000101";
    private static final String REQUEST = "80E000000D08F00000003000010181028300";
    private static final String DELETED = "00A4040008F000000002000102";
    private static final String NOT_DELETED = "00A4040008F000000002000201";
    private static final String RMA = "00A4040008F000000030000101";

    private static List<String> example;

    private static List<String> run(BufferedReader script) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal.run(script, new PrintStream(out, true));
        return out.toString().lines().toList();
    }

    private static List<String> run(String... lines) throws IOException {
        return run(new BufferedReader(new StringReader(String.join("\n", lines))));
    }

    /** The response printed after the n-th (from 0) sending of the command. */
    private static String responseTo(List<String> out, String command, int n) {
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).equals("> " + command) && n-- == 0) {
                // the admin server's thread may print between a command and its response
                return out.subList(i + 1, out.size()).stream().filter(l -> l.startsWith("<")).findFirst().orElse(null);
            }
        }
        return null;
    }

    @BeforeAll
    static void exampleScript() throws IOException {
        example = run(Files.newBufferedReader(Paths.get("examples/https.apdu")));
    }

    /**
     * The RAM session: the server checks the card's Finished, serves the script to the first POST
     * and gets both responses in a definite length response script; the DELETE took effect.
     */
    @Test
    void ramSession() {
        assertTrue(example.indexOf("server: handshake complete") < example.indexOf("server: POST /server/admin HTTP/1.1"));
        assertTrue(example.contains("server: X-Admin-From: card01"));
        assertTrue(example.contains("server: body AB3E8001022334E030C00401208010C00402208010C00403208010C00401018010C00402018010"
                + "C00403018010C00401408510C0040240851090002303009000"),
                "GET DATA (its OTA key set 01 and TLS key set 40 included) and DELETE responses");
        assertEquals("< 6A82", responseTo(example, DELETED, 0));
    }

    /**
     * The RFM sessions: by SMS-PP, the script's UPDATE RECORD and READ RECORD, REFRESH of EF ADN,
     * which the ME reads; by the envelope trigger, READ BINARY of EF ICCID.
     */
    @Test
    void rfmSession() {
        String record = "4578616D706C65" + "FF".repeat(23);
        assertTrue(example.contains("server: POST /server/admin1 HTTP/1.1"));
        assertTrue(example.contains("server: Content-Type: application/vnd.etsi.scp.response-data;version=1.0 "));
        assertTrue(example.contains("server: body AB25800104A320" + record + "9000"));
        assertEquals("< D0128103010101820281821207013F007F106F3A 9000", responseTo(example, "8012000014", 0));
        assertEquals("< " + record + " 9000", responseTo(example, "00B201041E", 0));
        assertTrue(example.contains("server: body AB11800102A30C982800000000000000019000"));
    }

    /** Three GET DATA responses make a response script longer than 127 bytes: its length takes 81 xx. */
    @Test
    void longResponseScript() throws IOException {
        String getData = "220580CA00E000";
        String response = "2334E030C00401208010C00402208010C00403208010C00401018010C00402018010C00403018010"
                + "C00401408510C004024085109000";
        List<String> out = run("https-server 40443 card01 " + PSK + " ram AA15" + getData.repeat(3), EXAMPLE, REQUEST);
        assertTrue(out.contains("server: body AB81A5800103" + response.repeat(3)));
    }

    /** Each of six RFM sessions that update a record ends with the REFRESH of EF ADN. */
    @Test
    void refreshAfterEachSession() throws IOException {
        String server = "https-server 40443 card01 " + PSK + " rfm aid=A000000087/1002F310FFFF89B00001 AA3EA20700A40000027F10"
                + "A20700A40000026F3AA22300DC01041E4578616D706C65" + "FF".repeat(23) + "A20500B201041E";
        String sms = "80C200002BD129820283818B2344048121437FF60210714100000014027000000F0D00000000B0000600000000000001";
        List<String> session = List.of(server, sms, "8012000014", "801400000C810301010182028281830100");
        List<String> out = run(Collections.nCopies(6, session).stream().flatMap(List::stream).toArray(String[]::new));
        assertEquals("< D0128103010101820281821207013F007F106F3A 9000", responseTo(out, "8012000014", 5));
    }

    /**
     * TLS errors end the session with an alert and the channel closed, before any command runs:
     * a wrong PSK (the server refuses the card's Finished), a record whose MAC is wrong (the card
     * refuses the server's response), an alert of the server (no common cipher suite).
     */
    @Test
    void tlsErrors() throws IOException {
        List<String> out = run(
                "https-server 40443 card01 FF0102030405060708090A0B0C0D0E0F ram " + RAM, EXAMPLE, REQUEST, NOT_DELETED,
                "https-server 40443 card01 " + PSK + " ram corrupt-mac " + RAM, EXAMPLE, REQUEST, NOT_DELETED,
                "https-server 40443 card01 " + PSK + " ram suites=null " + RAM, EXAMPLE, REQUEST, NOT_DELETED);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("server: alert sent fatal(2) bad_record_mac(20)")));
        assertTrue(out.contains("server: alert received fatal(2) bad_record_mac(20)"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("server: alert sent fatal(2) handshake_failure(40)")));
        assertEquals(1, out.stream().filter(l -> l.equals("server: handshake complete")).count());
        assertEquals(3, out.stream().filter(l -> l.equals("bip: close channel 1")).count());
        assertFalse(out.stream().anyMatch(l -> l.startsWith("server: body")));
        for (int n = 0; n < 3; n++) {
            assertEquals("< 9000", responseTo(out, NOT_DELETED, n));
        }
    }

    /** 00 F3 03 to RemoteManagerApplet makes the card offer the PSK NULL suites; another APDU clears it. */
    @Test
    void testSwitch() throws IOException {
        String getData = "AA07220580CA00E000";
        List<String> out = run(
                "https-server 40443 card01 " + PSK + " ram suites=null " + getData, RMA, "00F30300", EXAMPLE, REQUEST,
                "https-server 40443 card01 " + PSK + " ram suites=null " + getData, RMA, "00F30400", EXAMPLE, REQUEST);
        assertEquals(1, out.stream().filter(l -> l.equals("server: handshake complete")).count());
        int body = out.indexOf(out.stream().filter(l -> l.startsWith("server: body AB39800101")).findFirst().orElseThrow());
        assertTrue(body < out.indexOf("> 00F30400"), "the GET DATA response over a NULL suite, before the switch is cleared");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("server: alert sent fatal(2) handshake_failure(40)")));
    }
}
