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

/** The browser services through the example applet, through the terminal. */
class BrowserTest {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private static String send(String command) {
        return HEX.formatHex(Terminal.transmit(HEX.parseHex(command.replace(" ", ""))));
    }

    /**
     * The whole script: PINs, KID, command packets secured and verified (a replayed counter
     * refused), 3DES MAC and ciphering with the TAR's keys, DISPLAY TEXT fetched, WFRS status.
     */
    @Test
    void browserScript() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal.run(Files.newBufferedReader(Paths.get("examples/browser.apdu")), new PrintStream(out, true));
        String[] r = out.toString().lines().filter(l -> l.startsWith("<")).toArray(String[]::new);
        assertEquals(String.join(",",
                "< 9000", "< 9000", "< 9000", "< 63C2", "< 63C2", "< 6A88", "< 15 9000", "< 9000",
                "< 002015161915150000004FB8A8587E979C32F82C1B38FEC5988BA715D38E5CDCEC38 9000",
                "< 0020151619151500000062A273EFBE028D59256708D5AEB0395C121E943CBED10816 9000",
                "< 0000201516191515000000000000000105090C3F20736913F148656C6C6F0000000000 9000",
                "< 0000201516191515000000000000000202B6562EF925364CE8576F726C642121210000 9000",
                "< 0200201516191515000000000000000105090C3F20736913F148656C6C6F0000000000 9000",
                "< 94EBF8EC6A2AAE02 9000", "< 3EAA53FDED719364 9000", "< 5EDFAC24A0CDC238 9000",
                "< 52C5C0705D9089E1FD2F0CF61DD3BC0A 9000", "< 4142434445464748 9000",
                "< 9115", "< D0138103012180820281028D080442726F77736572 9000", "< 9000",
                "< 9113", "< D0118103012180820281028D060448656C6C6F 9000", "< 9000",
                "< 00 9000", "< 01 9000", "< 00 9000"), String.join(",", r));
    }

    /**
     * The PIN rules of TS 102 221 on the second PIN (81, "5678", unblock PIN "87654321"): CHANGE,
     * DISABLE (VERIFY then refused) and ENABLE, blocking after three wrong PINs, UNBLOCK with a
     * wrong and the right unblock PIN (whose tries only a right UNBLOCK resets), a PIN of the wrong
     * length. It ends with the PIN as it was.
     */
    @Test
    void pinRules() {
        Terminal.powerUp();
        assertEquals("9000", send("00A4040008F000000002000101"));
        assertEquals("9000", send("00F0248110 35363738FFFFFFFF 31313131FFFFFFFF"));
        assertEquals("63C2", send("00F0208108 35363738FFFFFFFF"));
        assertEquals("9000", send("00F0208108 31313131FFFFFFFF"));
        assertEquals("9000", send("00F0268108 31313131FFFFFFFF"));
        assertEquals("6984", send("00F0208108 31313131FFFFFFFF"));
        assertEquals("9000", send("00F0288108 31313131FFFFFFFF"));
        assertEquals("63C9", send("00F02C8110 3030303030303030 35363738FFFFFFFF"));
        assertEquals("9000", send("00F0208108 31313131FFFFFFFF"));
        assertEquals("63C2", send("00F0208108 30303030FFFFFFFF"));
        assertEquals("63C1", send("00F0208108 30303030FFFFFFFF"));
        assertEquals("63C0", send("00F0208108 30303030FFFFFFFF"));
        assertEquals("6983", send("00F0208108 31313131FFFFFFFF"));
        assertEquals("63C8", send("00F02C8110 3030303030303030 35363738FFFFFFFF"));
        assertEquals("63C8", send("00F02C8100"));
        assertEquals("9000", send("00F02C8110 3837363534333231 35363738FFFFFFFF"));
        assertEquals("9000", send("00F0208108 35363738FFFFFFFF"));
        assertEquals("6700", send("00F0208104 35363738"));
    }
}
