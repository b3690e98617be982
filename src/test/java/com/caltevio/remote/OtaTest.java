/*
 * Plays OTA scripts through the host Terminal and checks the transcript it prints. The first test
 * plays examples/ota.apdu; the second builds a script inline, with refused packets and link
 * faults. Both capture the output as text, and outcome cuts it down to channel openings, CAT_TP
 * response packets and SELECT results, so each expectation is one ordered list. The @Order
 * annotations run the example first and the error cases second.
 */
package com.caltevio.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import host.Terminal;

/** The SMS-PP push, the BIP channel and CAT_TP link, RAM scripts in secured packets. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OtaTest {

    /**
     * Two 16-byte hex keys, passed in the same position by each cattp line of the second test.
     */
    private static final String KEYS = "0123456789ABCDEFFEDCBA9876543210 0F1E2D3C4B5A69788796A5B4C3D2E1F0";
    /**
     * An SMS-PP ENVELOPE written as spaced hex and given to the terminal as one command. The
     * second test sends it once with no peer, then once after each cattp setup.
     */
    private static final String PUSH = "80C2000045 D143 82028381 8B3D 4404812143 7FF6 02107141000000 2E 027000 0029 0D 0000 00 00"
            + " B20100 0000000000 00 80EC01010C3C03014E843E05217F000001 80EC0102053C03014E84";

    /**
     * Returns the terminal's whole output as one string, line breaks included, so callers can
     * search it for multi-line text.
     */
    private static String run(BufferedReader script) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal.run(script, new PrintStream(out, true));
        return out.toString();
    }

    /** The lines the peer printed of its response packets, and the status words of the SELECTs. */
    private static List<String> outcome(String out) {
        List<String> l = new ArrayList<>();
        // \R matches any line break, so output with \r\n splits the same way as output with \n.
        String[] lines = out.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("cattp< response") || lines[i].startsWith("bip: open")) {
                l.add(lines[i]);
            } else if (lines[i].startsWith("> 00A4040008F0")) {
                l.add(lines[i].substring(2) + " " + lines[i + 1].substring(2));
            }
        }
        return l;
    }

    @Test
    @Order(1)
    void pushAndRamScripts() throws IOException {
        String out = run(Files.newBufferedReader(Paths.get("examples/ota.apdu")));
        // Four channel openings, each followed by one response packet with status 00, 00, 02 and
        // 01 in turn. Interleaved are the SELECT results: 9000, then 6A82 for the same AID, then
        // 9000 for another AID.
        assertEquals(List.of(
                "bip: open channel 1, UDP to 127.0.0.1:20100",
                "cattp< response packet, status 00, data 039000E036C00401208010C00402208010C00403208010C00401018010C00402018010C00403018010"
                        + "C00401028010C00402028010C00403028010",
                "00A4040008F000000001000102 9000",
                "bip: open channel 1, UDP to 127.0.0.1:20100",
                "cattp< response packet, status 00, data 019000",
                "00A4040008F000000001000102 6A82",
                "bip: open channel 1, UDP to 127.0.0.1:20100",
                "cattp< response packet, status 02, data none",
                "bip: open channel 1, UDP to 127.0.0.1:20100",
                "cattp< response packet, status 01, data none",
                "00A4040008F000000002000101 9000"), outcome(out));
        assertTrue(out.contains("cattp< SYN from port 4100, identification 98280000000000000001"), out);
        assertTrue(out.contains("bip: close channel 1"), out);
    }

    @Test
    @Order(2)
    void refusalsAndLinkErrors() throws IOException {
        // The trailing empty string makes the joined script end with a line break after the last
        // PUSH.
        String script = String.join("\n",
                // no peer on the port: the link's SYN finds none, the channel is reported dropped
                PUSH,
                // a TAR no security domain has: 09, its DELETE does not run
                "cattp 20100 1619 15 15 " + KEYS + " 000001 0000000010 80E400000A4F08F000000002000101", PUSH,
                "00A4040008F000000002000101",
                // no cryptographic checksum where the key set's SPI asks none, a counter not checked
                "00A4040008A000000151000000",
                "cattp 20100 0000 15 15 " + KEYS + " 000000 0000000000 80CA00E000", PUSH,
                // a data PDU whose CAT_TP checksum is wrong is dropped; the one sent again runs
                "cattp 20100 1619 15 15 " + KEYS + " 000000 0000000011 80CA00E000 badsum", PUSH, "");
        String out = run(new BufferedReader(new StringReader(script)));
        // Written with \n, so it only matches if the terminal prints \n line breaks. It checks
        // that the first PUSH, with no peer, is followed by a channel status of link dropped and a
        // reported event envelope answered 9000.
        assertTrue(out.contains("bip< channel status: link dropped\n> 80C200000DD60B99010A82028281B8020105\n< 9000"), out);
        List<String> l = outcome(out);
        // Dropping the bip lines leaves only response packets and SELECT results, so the expected
        // list does not depend on how many channels opened.
        l.removeIf(s -> s.startsWith("bip:"));
        // Status 09 comes from the unknown TAR, and the later SELECT answering 9000 shows its
        // DELETE did not run. The two status 00 packets come from the unchecked case and the
        // resent packet. The first PUSH, which found no peer, adds nothing to this list.
        assertEquals(List.of(
                "cattp< response packet, status 09, data none",
                "00A4040008F000000002000101 9000",
                "cattp< response packet, status 00, data 019000E036C00401208010C00402208010C00403208010C00401018010C00402018010C00403018010"
                        + "C00401028010C00402028010C00403028010",
                "cattp< response packet, status 00, data 019000E036C00401208010C00402208010C00403208010C00401018010C00402018010C00403018010"
                        + "C00401028010C00402028010C00403028010"),
                l);
    }
}
