package com.caltevio.uicc.hci;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Terminal;

/** The HCI services through the terminal's contactless front-end, examples/hci.apdu. */
class HciTest {

    private static String out;

    @BeforeAll
    static void runScript() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Terminal.run(Files.newBufferedReader(Paths.get("examples/hci.apdu")), new PrintStream(b, true));
        out = b.toString().replace("\r", "");
    }

    private static void assertLines(String... lines) {
        assertTrue(out.contains(String.join("\n", lines) + "\n"), out);
    }

    /** A reader's C-APDUs reach the listener and its R-APDUs come back; an event not activated is not delivered. */
    @Test
    void cardEmulation() {
        assertLines("hci ce 00A4040008F000000002000105", "hci< event 50 00A4040008F000000002000105",
                "hci> EVT_SEND_DATA 9000",
                "hci ce 80CA000003 010203", "hci< event 50 80CA000003010203", "hci> EVT_SEND_DATA 0102039000",
                "hci field-off", "hci: event 54 of service 3 not delivered: no listener or not activated",
                "> 80B10354", "< 9000", "hci field-off", "hci< event 54 ");
    }

    /** The transaction event carries the AID and the parameters the command gave. */
    @Test
    void connectivity() {
        assertLines("hci log", "hci> EVT_TRANSACTION 8108F000000002000105 82051122334455", "hci> EVT_CONNECTIVITY");
    }

    /** The discovered remote card gets the applet's command and its response reaches the applet. */
    @Test
    void readerMode() {
        assertLines("hci reader 0A0B0C0D9000", "hci< event 50 00", "hci> WR_XCHG_DATA 01 00B0000004",
                "hci< event 02 0A0B0C0D9000", "> 80B70000", "< 02060A0B0C0D9000 9000");
    }

    /** Once the applet is deleted, its listener gets no more events. */
    @Test
    void deletedApplet() {
        assertLines("< 00 9000", "hci ce 80CA000003 010203",
                "hci: event 50 of service 3 not delivered: no listener or not activated");
    }

    /**
     * ANY_GET_PARAMETER of card emulation and reader mode: the RF gate's registry value comes back
     * as event 01; a reader parameter out of the type A gate's range is refused.
     */
    @Test
    void getParameter() {
        assertLines("hci> EVT_SEND_DATA 0405069000", "hci> ANY_GET_PARAMETER card RF gate 23, parameter 02",
                "hci< event 01 08A1B2C3", "> 80B70000", "< 010408A1B2C3 9000");
        assertLines("hci> ANY_GET_PARAMETER reader RF gate 13, parameter 02", "hci< event 02 0A0B0C0D9000",
                "hci< event 01 04112233445566", "> 80B70000", "< 010704112233445566 9000");
        assertLines("> 80B8020700", "< 9000", "hci reader 0A0B0C0D9000", "hci< event 50 00",
                "hci: the listener threw SystemException, reason 0001");
    }

    /** Without the contactless install parameters: card emulation and reader refused, an unknown service id too. */
    @Test
    void accessRefused() {
        assertLines("> 00A4040008F000000002000101", "< 9000", "> 80B00300", "< 6901", "> 80B00200", "< 6901",
                "> 80B00500", "< 6A01");
    }
}
