package com.sun.javacard.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Terminal;

/** The dispatcher's branches: selection, status words from exceptions, logical channels. */
class DispatcherTest {

    private static final String EXAMPLE = "F000000002000101";
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private static String send(String command) {
        return HEX.formatHex(Terminal.transmit(HEX.parseHex(command)));
    }

    private static String select(int channel, String aid) {
        return send(String.format("%02X", channel) + "A40400" + String.format("%02X", aid.length() / 2) + aid);
    }

    @BeforeEach
    void powerUp() {
        Terminal.powerUp();
    }

    @Test
    void selectUnknownAidKeepsTheSelectedApplet() {
        assertEquals("9000", select(0, EXAMPLE));
        assertEquals("6A82", select(0, "F0000000FF"));
        assertEquals(EXAMPLE + "9000", send("8030000000"));
    }

    @Test
    void commandWithoutSelectedApplet() {
        // from channel 0 the new channel gets the default applet, the issuer security domain,
        // which is already selected on channel 0 and is not MultiSelectable
        assertEquals("019000", send("0070000001"));
        assertEquals("6986", send("81CA000000"));
    }

    @Test
    void exceptionsBecomeStatusWords() {
        assertEquals("9000", select(0, EXAMPLE));
        // ISOException: its reason
        assertEquals("6D00", send("8070000000"));
        // any other exception (here SystemException from an AID of length 0): 6F00
        assertEquals("6F00", send("8040000000"));
    }

    @Test
    void manageChannelOpenAndClose() {
        assertEquals("019000", send("0070000001"));
        assertEquals("029000", send("0070000001"));
        assertEquals("039000", send("0070000001"));
        // no channel left
        assertEquals("6A81", send("0070000001"));
        assertEquals("9000", send("0070800200"));
        assertEquals("6881", send("02CA000000"));
        assertEquals("029000", send("0070000001"));
        // the basic channel cannot be closed, nor a closed one
        assertEquals("6A86", send("0070800000"));
        assertEquals("9000", send("0070800300"));
        assertEquals("6A86", send("0070800300"));
    }

    @Test
    void appletNotMultiSelectableOnOneChannelOnly() {
        assertEquals("9000", select(0, EXAMPLE));
        assertEquals("019000", send("0070000001"));
        assertEquals("6985", select(1, EXAMPLE));
        // the UICCApplet is MultiSelectable
        assertEquals("9000", select(0, "F000000001000101"));
        assertEquals("9000", select(1, "F000000001000101"));
    }

    @Test
    void resetClosesChannelsAndClearsTransients() {
        assertEquals("9000", select(0, EXAMPLE));
        assertEquals("019000", send("8010010000"));
        assertEquals("019000", send("0070000001"));
        Terminal.powerUp();
        assertEquals("6881", send("01CA000000"));
        assertEquals("9000", select(0, EXAMPLE));
        assertEquals("019000", send("8010010000"));
    }
}
