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
 * J8 through the terminal: examples/install.apdu runs once on the card of this class
 * (personalization, a supplementary security domain, extradition, registry update); each test
 * reads the responses of its part.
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
        assertEquals(27, responses.size(), responses.toString());
    }

    private static String responses(int from, int to) {
        return String.join(",", responses.subList(from, to));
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

    /** INSTALL [for registry update]: the restrict parameter takes DELETE away. */
    @Test
    void registryUpdate() {
        assertEquals("00 9000,6D00", responses(25, 27));
    }

    /**
     * Refusals: personalization by a domain the applet is not associated with; extradition to an
     * applet that is no security domain; registry update of an unknown AID.
     */
    @Test
    void refusals() {
        assertEquals("6982", responses.get(11));
        assertEquals("6A88", responses.get(23));
        assertEquals("6A88", responses.get(24));
    }
}
