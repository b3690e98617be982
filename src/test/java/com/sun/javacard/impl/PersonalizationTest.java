package com.sun.javacard.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Terminal;

/**
 * Through the terminal: examples/install.apdu runs once on the card of this class
 * (personalization, a supplementary security domain, extradition, INSTALL with privileges and
 * install parameters, registry update); each test reads the responses of its part.
 */
class PersonalizationTest {

    private static final String ISD_KEYS = "404142434445464748494A4B4C4D4E4F 404142434445464748494A4B4C4D4E4F "
            + "404142434445464748494A4B4C4D4E4F";

    private static List<String> responses;

    /** Runs the script; returns the responses, but those of the scp02 directives' commands. */
    private static List<String> run(Reader script) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal.run(new BufferedReader(script), new PrintStream(out, true));
        List<String> r = new ArrayList<>();
        int skip = 0;
        for (String l : out.toString().split("\\R")) {
            if (l.startsWith("scp02 ")) {
                skip = 2;
            } else if (l.startsWith("< ") && skip-- <= 0) {
                r.add(l.substring(2));
            }
        }
        return r;
    }

    @BeforeAll
    static void runScript() throws IOException {
        responses = run(Files.newBufferedReader(Paths.get("examples/install.apdu")));
        assertEquals(89, responses.size(), responses.toString());
    }

    private static String responses(int from, int to) {
        return String.join(",", responses.subList(from, to));
    }

    private static String pick(int... at) {
        return java.util.Arrays.stream(at).mapToObj(responses::get).collect(java.util.stream.Collectors.joining(","));
    }

    /** INSTALL [for personalization]: the STORE DATA that follows reaches the applet. */
    @Test
    void personalization() {
        assertEquals("00 9000,9000,9000,80E2800004CAFE0001 9000", responses(0, 4));
    }

    /**
     * A supplementary security domain: created, given its key set 30 through the issuer security
     * domain; it knows no key set 20, its own key set opens its session, the issuer's keys do not.
     */
    @Test
    void supplementarySecurityDomain() throws IOException {
        assertEquals("9000,00 9000,00 9000,9000,9000,6A88,E012C00401308010C00402308010C00403308010 9000",
                responses(4, 11));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> run(new StringReader(
                "00A4040008A000000151534401\nscp02 00 " + ISD_KEYS + " 01\n")));
        assertEquals(true, e.getMessage().contains("wrong card cryptogram"), e.getMessage());
    }

    /**
     * INSTALL [for extradition]: afterwards only the new security domain may personalize the
     * applet; back with the issuer security domain, the issuer may again.
     */
    @Test
    void extradition() {
        assertEquals("9000,00 9000,6982,9000,00 9000,9000,9000,80E2800003BEEF02 9000", responses(12, 20));
        assertEquals("9000,00 9000,00 9000", responses(20, 23));
    }

    /**
     * INSTALL with privileges and install parameters: a second Final Application once the first is
     * deleted; after reset the Card Reset applet answers on the basic channel without SELECT, the
     * applet with the implicit selection parameter on channel 1 once it is opened; a load file
     * extradited to a security domain with a memory quota, and the installs within that quota;
     * once the Card Reset applet is deleted, the issuer security domain answers after reset.
     */
    @Test
    void installParameters() {
        assertEquals("00 9000,00 9000,00 9000", pick(24, 26, 27));
        assertEquals("00 9000,00 9000,F000000002000112 9000,01 9000,F000000002000114 9000", pick(28, 30, 33, 34, 35));
        assertEquals("00 9000,00 9000,00 9000,00 9000,00 9000,00 9000,00 9000", pick(37, 40, 43, 45, 47, 48, 50));
        assertEquals("00 9000,E024C00401208010C00402208010C00403208010C00401018010C00402018010C00403018010 9000",
                responses(51, 53));
    }

    /** INSTALL [for registry update]: the restrict parameter takes DELETE away. */
    @Test
    void registryUpdate() {
        assertEquals("00 9000,6D00", responses(87, 89));
    }

    /**
     * Refusals: personalization by a domain the applet is not associated with; extradition to an
     * applet that is no security domain; a second Final Application and a second Card Reset
     * applet (6985), also after a DELETE refused while the Final Application applet is selected on
     * another channel; an implicit selection of a channel taken and of a channel the card has not
     * (6A80); memory beyond the quota (6A84); registry update of an unknown AID.
     */
    @Test
    void refusals() {
        assertEquals("6982", responses.get(11));
        assertEquals("6A88", responses.get(23));
        assertEquals("6985,6985,6A80,6A80", pick(25, 29, 31, 32));
        assertEquals("6A84,6A84,6A84", pick(42, 44, 46));
        assertEquals("6985,6985", responses(56, 58));
        assertEquals("6A88", responses.get(86));
    }

    /**
     * DELETE of a security domain selected on another channel is refused (6985); once that
     * channel is closed, it is deleted.
     */
    @Test
    void deleteSelectedSecurityDomain() {
        assertEquals("00 9000,9000,02 9000,9000,6985", responses(58, 63));
        assertEquals("9000,9000,9000,00 9000", responses(63, 67));
    }

    /**
     * Cumulative DELETE of a security domain, with the load file extradited to it and the applets
     * it installed, gives Final Application and Card Reset back to the issuer security domain: it
     * answers GET DATA after reset, and the next part's applet takes both.
     */
    @Test
    void cumulativeDelete() {
        assertEquals("00 9000,00 9000,9000,00 9000,00 9000,9000,00 9000,00 9000,9000,00 9000,"
                + "E024C00401208010C00402208010C00403208010C00401018010C00402018010C00403018010 9000,9000,00 9000",
                responses(68, 81));
    }

    /**
     * DELETE of a load file with its applets gives Final Application and Card Reset back to the
     * issuer security domain: it answers GET DATA after reset, a new Final Application is taken.
     */
    @Test
    void deleteLoadFileWithApplets() {
        assertEquals("00 9000,00 9000,E024C00401208010C00402208010C00403208010C00401018010C00402018010C00403018010 9000,"
                + "9000,00 9000,6985", responses(80, 86));
    }
}
