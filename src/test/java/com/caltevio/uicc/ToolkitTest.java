package com.caltevio.uicc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import host.Terminal;

/** The toolkit runtime as an ME drives it, through the terminal. */
class ToolkitTest {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private static final String TR_DISPLAY_TEXT_OK = "801400000C810301218082028281830100";
    private static final String LOCATION_STATUS = "80C200000CD60A190103820282811B0100";
    private static final String MENU_SELECTION_01 = "80C2000009D30782020181900101";

    private static String send(String command) {
        byte[] r = Terminal.transmit(HEX.parseHex(command.replace(" ", "")));
        return HEX.formatHex(r);
    }

    /** Powers the card and takes the TERMINAL PROFILE's system commands (SET UP MENU, SET UP EVENT LIST). */
    private static void profileDownloaded() {
        Terminal.powerUp();
        assertEquals("9117", send("8010000005FFFFFFFF1F"));
        send("8012000017");
        assertEquals("910F", send("801400000C810301250082028281830100"));
        send("801200000F");
        assertEquals("9000", send("801400000C810301050082028281830100"));
    }

    /**
     * The whole script: TERMINAL PROFILE, menu selection, proactive sessions, SMS-PP, STATUS, the
     * file update event that the ME's UPDATE BINARY raises, MEProfile.getValue and a menu entry's
     * text attribute in the next SET UP MENU.
     */
    @Test
    void toolkitScript() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal.run(Files.newBufferedReader(Paths.get("examples/toolkit.apdu")), new PrintStream(out, true));
        String[] r = out.toString().lines().filter(l -> l.startsWith("<")).toArray(String[]::new);
        assertEquals(String.join(",",
                "< 9117", "< D01581030125008202818285008F08014578616D706C65 9000",
                "< 910F", "< D00D81030105008202818299020309 9000", "< 9000",
                "< 9111", "< D00F8103012180820281028D040453494D 9000", "< 9000",
                "< 9115", "< D0138103012180820281028D08044578616D706C65 9000",
                "< 9000", "< 9111", "< D00F8103012180820281028D040453494D 9000", "< 9000",
                "< 48656C6C6F 9000", "< 9000", "< 9000",
                "< 9000", "< 9000", "< 620B8202782183023F008A0105 9000",
                "< 620F8202412183022F328A010580020040 9000", "< 9113",
                "< D0118103012180820281028D0604013F002F32 9000", "< 9000", "< 6985",
                // the ME profile's bits; the text attribute of a menu entry, which the next SET UP MENU carries
                "< 9000", "< 00FF 9000", "< 001F 9000", "< 6905", "< 9000", "< 6905",
                "< 911D", "< D01B81030125008202818285008F08014578616D706C65D104000711B4 9000",
                "< 910F", "< D00D81030105008202818299020309 9000", "< 9000", "< 9000"), String.join(",", r));
    }

    /**
     * Dispatch: by the ENVELOPE's tag and content to the applets registered (the SIM-API applet
     * gets its byte event, the UICC-API one its short event); an item, event or tag nobody
     * registered reaches no applet; a busy proactive handler makes the applet wait for
     * EVENT_PROACTIVE_HANDLER_AVAILABLE; FETCH and TERMINAL RESPONSE with no command pending fail.
     */
    @Test
    void dispatchRules() {
        profileDownloaded();
        // SIM API: location status (event 15 as a byte)
        assertEquals("9111", send(LOCATION_STATUS));
        assertEquals("D00F8103012180820281028D040453494D9000", send("8012000011"));
        assertEquals("9000", send(TR_DISPLAY_TEXT_OK));
        // nobody registered: user activity (04), menu item 02, timer 01, USSD download
        assertEquals("9000", send("80C2000009D607190104820282 8281"));
        assertEquals("9000", send("80C2000009D30782020181900102"));
        assertEquals("9000", send("80C2000009D707820282812401 01"));
        assertEquals("9000", send("80C200000AD90882028381 8A020F31"));
        // UICC API: menu selection; the SIM-API applet finds the handler busy and waits
        assertEquals("9115", send(MENU_SELECTION_01));
        send("8012000015");
        assertEquals("9000", send(LOCATION_STATUS));
        assertEquals("9111", send(TR_DISPLAY_TEXT_OK));
        assertEquals("D00F8103012180820281028D040453494D9000", send("8012000011"));
        assertEquals("9000", send(TR_DISPLAY_TEXT_OK));
        assertEquals("6985", send("8012000000"));
        assertEquals("6985", send(TR_DISPLAY_TEXT_OK));
    }

    /** The TLV engine through HandlerBuilder, the ME profile kept from TERMINAL PROFILE. */
    @Test
    void handlerBuilderAndProfile() {
        profileDownloaded();
        assertEquals("9000", send("00A4040008F000000002000103"));
        assertEquals("8503414243" + "9000", send("80C0850003414243"));
        // bit 1 of byte 5 (feature 32) is set in the profile FFFFFFFF1F, bit 6 of byte 5 is not
        assertEquals("019000", send("80C1200000"));
        assertEquals("009000", send("80C1250000"));
    }
}
