package com.caltevio.uicc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;

import host.Terminal;
import javacard.framework.JCSystem;
import sim.access.SIMSystem;
import sim.access.SIMView;
import sim.access.SIMViewException;
import uicc.access.FileView;
import uicc.access.UICCException;
import uicc.access.UICCSystem;

/**
 * The UICC file system, through the ME's commands and through the applets' file views. The
 * card (and its files) lives through the class's tests, in this order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileSystemTest {

    private static final byte[] USIM = HexFormat.of().parseHex("A0000000871002");

    private static String[] responses(String script) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal.run(Files.newBufferedReader(Paths.get(script)), new PrintStream(out, true));
        return out.toString().lines().filter(l -> l.startsWith("<")).toArray(String[]::new);
    }

    private static byte[] send(String apdu) {
        return Terminal.transmit(HexFormat.of().parseHex(apdu));
    }

    private static String sw(String apdu) {
        byte[] r = send(apdu);
        return HexFormat.of().withUpperCase().formatHex(r, r.length - 2, r.length);
    }

    /** The ME's commands and the example applet's admin view and SIMView, by examples/files.apdu. */
    @Test
    @Order(1)
    void filesScript() throws IOException {
        String[] r = responses("examples/files.apdu");
        assertEquals("< 620B8202782183023F008A0105 9000", r[0]);
        assertEquals("< 01 9000", r[3]);
        assertEquals("< 621282054221001E0583026F3A8A010580020096 9000", r[5]);
        assertEquals("< 084905800000000010 9000", r[9]);
        assertEquals("< 11223344FFFFFFFF 9000", r[14]);
        assertEquals("< 6B00", r[15]);
        assertEquals("< A1A2A3A4 9000", r[19]);
        assertEquals("< 000015000005 9000", r[22]);
        assertEquals("< 000010 9000", r[23]);
        assertEquals("6283,< 6984,< 9000,< 084905800000000010 9000", r[26].substring(r[26].length() - 4)
                + "," + String.join(",", r[27], r[28], r[29]));
        assertEquals("< 6A82,< 6981", r[30] + "," + r[32]);
        assertEquals("< CAFEBABE 9000", r[39]);
        assertEquals("< 620F8202412183022F998A010580020020 9000", r[41]);
        assertEquals("< 9000,< 6A82", r[42] + "," + r[43]);
    }

    /** Powers the card (at the first call) and gets the UICC view, or the view of the ADF with this AID. */
    private static FileView powerUpAndView(byte[] aid) {
        if (aid == null) {
            Terminal.powerUp();
            return UICCSystem.getTheUICCView(JCSystem.CLEAR_ON_RESET);
        }
        return UICCSystem.getTheFileView(aid, (short) 0, (byte) aid.length, JCSystem.CLEAR_ON_RESET);
    }

    /** FileView under the MF and under the USIM ADF, and SIMView, on the same files the ME sees. */
    @Test
    @Order(2)
    void views() {
        FileView mf = powerUpAndView(null);
        FileView usim = powerUpAndView(USIM);
        byte[] b = new byte[64];
        mf.select((short) 0x2F44);
        mf.updateBinary((short) 2, new byte[] { 0x12, 0x34 }, (short) 0, (short) 2);
        usim.select((short) 0x7FFF);
        usim.select((short) 0x6F07);
        assertEquals(9, usim.readBinary((short) 0, b, (short) 0, (short) 9));
        assertArrayEquals(HexFormat.of().parseHex("084905800000000010"), Arrays.copyOf(b, 9));
        // each view keeps its own current file
        assertEquals(4, mf.readBinary((short) 0, b, (short) 0, (short) 4));
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, 0x12, 0x34 }, Arrays.copyOf(b, 4));
        assertEquals("9000", sw("00A40004022F44"));
        assertEquals("FFFF1234", HexFormat.of().withUpperCase().formatHex(send("00B0000004"), 0, 4));
        // records: search, increase on the cyclic file
        mf.select((short) 0x2F00);
        short[] found = new short[2];
        assertEquals(1, mf.searchRecord((byte) 4, (short) 1, (short) 0, USIM, (short) 0, (short) USIM.length,
                found, (short) 0, (short) 2));
        assertEquals(1, found[0]);
        usim.select((short) 0x6F39);
        assertEquals(6, usim.increase(new byte[] { 0, 0, 7 }, (short) 0, (short) 3, b, (short) 0));
        // the script left 000015 in record 1
        assertArrayEquals(new byte[] { 0, 0, 0x1C, 0, 0, 7 }, Arrays.copyOf(b, 6));
        SIMView sim = SIMSystem.getTheSIMView();
        sim.select((short) 0x3F00);
        sim.select((short) 0x2F00);
        assertEquals(1, sim.seek((byte) 0, USIM, (short) 0, (short) USIM.length));
    }

    private static short reason(Executable e) {
        return assertThrows(javacard.framework.CardRuntimeException.class, e).getReason();
    }

    /** Not found, wrong offset, deactivated file, wrong file type: the views' reasons, the ME's SWs. */
    @Test
    @Order(3)
    void errors() {
        FileView mf = powerUpAndView(null);
        FileView usim = powerUpAndView(USIM);
        byte[] b = new byte[600];
        assertNull(UICCSystem.getTheFileView(new byte[] { (byte) 0xA0, 0, 0, 0, 0x42 }, (short) 0, (byte) 5,
                JCSystem.CLEAR_ON_RESET));
        // not found: an unknown FID; the MF from an ADF view, an ADF's file from the MF view
        assertEquals(4, reason(() -> mf.select((short) 0x6F99)));
        assertEquals(4, reason(() -> usim.select((short) 0x3F00)));
        assertEquals(4, reason(() -> mf.select((short) 0x7FFF)));
        assertEquals("6A82", sw("00A40004026F99"));
        // wrong offset
        mf.select((short) 0x2F37);
        assertEquals(7, reason(() -> mf.readBinary((short) 8, b, (short) 0, (short) 1)));
        assertEquals("9000", sw("00A40004022F37"));
        assertEquals("6B00", sw("00B0000801"));
        // no EF, wrong file type
        assertEquals(1, reason(() -> usim.readBinary((short) 0, b, (short) 0, (short) 1)));
        mf.select((short) 0x2F37);
        assertEquals(2, reason(() -> mf.readRecord((short) 1, (byte) 4, (short) 0, b, (short) 0, (short) 1)));
        assertEquals("6981", sw("00B2010400"));
        // a deactivated file is not readable, by the views nor by the ME, until activated
        usim.select((short) 0x6F07);
        usim.deactivateFile();
        assertEquals(6, reason(() -> usim.readBinary((short) 0, b, (short) 0, (short) 9)));
        assertEquals("9000", sw("00A4040407A0000000871002"));
        assertEquals("6283", sw("00A40004026F07"));
        assertEquals("6984", sw("00B0000009"));
        usim.activateFile();
        assertEquals("9000", sw("00B0000009"));
        // SIMView's errors are SIMViewExceptions
        SIMView sim = SIMSystem.getTheSIMView();
        sim.select((short) 0x3F00);
        sim.select((short) 0x2F00);
        assertThrows(SIMViewException.class, () -> sim.readBinary((short) 0, b, (short) 0, (short) 1));
        assertThrows(UICCException.class, () -> mf.select((short) 0x6F99));
    }
}
