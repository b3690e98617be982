package com.caltevio.uicc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import host.Terminal;

/**
 * The applets of the tree through the terminal, each by its script (which installs the
 * applet and deletes it at its end, so that the scripts share one card), then the branches the
 * applets take on a refused or failed TERMINAL RESPONSE.
 */
class AppletsTest {

    private static final String ISD = "00A4040008A000000151000000\n"
            + "scp02 20 404142434445464748494A4B4C4D4E4F 404142434445464748494A4B4C4D4E4F 404142434445464748494A4B4C4D4E4F 03\n";
    private static final String USIM_IMSI = "00A4040C10A0000000871002FF82FF3089010000FF\n00A4000C026F07\n00B0000009\n";
    private static final String KTF_INSTALL = ISD + "80E60C001F 07F0000000200000 07F0000000200001 08F000000020000101 0100 02C900 00\n";
    private static final String KTF_DELETE = ISD + "80E400000A4F08F000000020000101\n";

    /** The responses of a script, one "< ..." line each. */
    private static String[] run(BufferedReader script) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal.run(script, new PrintStream(out, true));
        return out.toString().lines().filter(l -> l.startsWith("<")).toArray(String[]::new);
    }

    private static String[] script(String name) throws IOException {
        return run(Files.newBufferedReader(Paths.get("examples", name)));
    }

    private static String[] lines(String text) throws IOException {
        return run(new BufferedReader(new StringReader(text)));
    }

    private static String last(String[] r, int n) {
        return String.join(",", java.util.Arrays.copyOfRange(r, r.length - n, r.length));
    }

    /** The registered IMEI stored, matched; a foreign one locks EF IMSI with DISPLAY TEXT and REFRESH. */
    @Test
    void ktfLock() throws IOException {
        String[] r = script("lock-ktf.apdu");
        assertEquals("< 910B,< D009810301260182028182 9000,< 9117", String.join(",", r[4], r[5], r[6]));
        assertEquals("< 0741671091293035 9000", r[13]);
        assertEquals("< 084905800000000010 9000", r[16]);
        assertEquals("< 084905800000000010 9000", r[26]);
        assertEquals("< D02B8103012101820281028D2004546869732068616E64736574206973206E6F7420726567697374657265642E 9000", r[30]);
        assertEquals("< D009810301010382028182 9000", r[32]);
        assertEquals("< 6283,< 6984", String.join(",", r[39], r[40]));
    }

    /** The registered IMEI leaves EF IMSI readable; a foreign one gets DISPLAY TEXT, then the card halts. */
    @Test
    void lguLock() throws IOException {
        String[] r = script("lock-lgu.apdu");
        assertEquals("< D00D8103010300820281828402011E 9000", r[16]);
        assertEquals("< 084905800000000010 9000", r[20]);
        assertEquals("< D0208103012101820281028D1504556E726567697374657265642068616E64736574 9000", r[24]);
        assertEquals("< mute,< mute", String.join(",", r[25], r[28]));
        assertEquals("< 00 9000", r[32]);
    }

    /** With the message never written (length byte FF) a foreign handset still gets DISPLAY TEXT, then the card halts. */
    @Test
    void lguLockUnwrittenMessage() throws IOException {
        String[] r = lines(ISD + "80E60C001F 07F0000000210000 07F0000000210001 08F000000021000101 0100 02C900 00\n"
                + "00A40000023F00\n00A4000C022F32\n00D6000002F0FF\n00A4000C022F44\n00D60000083A352099116047F1\nreset\n" + TP
                + "801200000B\n8014000016810301260182028281830100 14083A982143658709F2\n8012000022\n801400000C810301210082028281830100\n"
                + USIM_IMSI + "reset\n" + ISD + "80E400000A4F08F000000021000101\n00A4000C022F44\n00D6000008FFFFFFFFFFFFFFFF\n");
        assertEquals("< D03C8103012101820281028D3104" + "FF".repeat(48) + " 9000", r[12]);
        assertEquals("< mute", r[16]);
    }

    /**
     * EF IMSI deactivated at the first command after ATR; three PROVIDE LOCAL INFORMATION (ESN,
     * IMEI refused 30, MAC) with the install parameters' qualifiers; the MAC stored, matched, or
     * foreign (DISPLAY TEXT with the parameters' qualifier, EF IMSI stays off).
     */
    @Test
    void sktLock() throws IOException {
        String[] r = script("lock-skt.apdu");
        assertEquals("< 6283,< 6984", String.join(",", r[8], r[9]));
        assertEquals("< D009810301260782028182 9000,< D009810301260182028182 9000,< D009810301261A82028182 9000",
                String.join(",", r[11], r[13], r[15]));
        assertEquals("< 084905800000000010 9000", r[21]);
        assertEquals("< 084905800000000010 9000", r[36]);
        assertEquals("< D01F8103012181820281028D140448616E64736574206E6F7420616C6C6F776564 9000", r[46]);
        assertEquals("< 6984", r[52]);
    }

    /** STATUS sends REFRESH (UICC reset) only once the flag file holds AA, which becomes BB. */
    @Test
    void sktRefresh() throws IOException {
        String[] r = script("refresh-skt.apdu");
        assertEquals("< D00D8103010300820281828402011E 9000", r[9]);
        assertEquals("< 9000,< 910B,< D009810301010482028182 9000", String.join(",", r[11], r[15], r[16]));
        assertEquals("< BB 9000,< 9000", String.join(",", r[18], r[19]));
    }

    /** GET IDENTITY reaches the SUCI calculator only while the loaded applet is registered. */
    @Test
    void suciCalculator() throws IOException {
        String[] r = script("suci.apdu");
        assertEquals("< 6985", r[0]);
        assertEquals("< 00 9000,< 9000,< 9000,< 6A86", String.join(",", r[13], r[14], r[15], r[16]));
        assertEquals("< 00 9000,< 9000,< 6985", last(r, 3));
    }

    /** SELECT answers the AID and the outcomes the subclass reported at its SMS-PP download. */
    @Test
    void testToolkitApplet() throws IOException {
        String[] r = script("test-toolkit.apdu");
        assertEquals("< 08F00000000200030100 9000,< 9000,< 08F00000000200030103CCCCCC 9000", String.join(",", r));
    }

    /**
     * A roaming PLMN list switches the LGU USIM to the sponsor set that lists it (EF IMSI,
     * OPLMNwAcT) with REFRESH after keeping the master set; MCC 450 brings the master back; the
     * menu's manual choice of the sponsor switches and stores the mode; Automatic clears it.
     */
    @Test
    void lguMultiImsi() throws IOException {
        String[] r = script("multi-imsi-lgu.apdu");
        String refresh = "< D0128103010102820281821207013F007FFF6F07 9000";
        assertEquals(refresh + ",< 083901621032547698 9000,< 1300624000 9000", String.join(",", r[14], r[18], r[20]));
        assertEquals("< 01084905600000000010 9000", r[23]);
        assertEquals(refresh + ",< 084905600000000010 9000", String.join(",", r[25], r[29]));
        assertEquals("< D01C8103012481820281820F05016C67752B0F0A0253706F6E736F722041 9000", r[33]);
        assertEquals(refresh, r[35]);
        assertEquals("< D01E8103012101820281028D130453706F6E736F7220412053656C6563746564 9000", r[37]);
        assertEquals("< 083901621032547698 9000,< 11 9000", String.join(",", r[41], r[44]));
        assertEquals("< 00 9000,< 9120", String.join(",", r[50], r[51]));
        assertEquals("< 9000", r[53]);
    }

    /** An EF LOCI update at home while the master IMSI is active leaves the IMSI sets alone, with no REFRESH. */
    @Test
    void lguMultiImsiLociUpdateAtHome() throws IOException {
        String[] r = lines(ISD + "80E60C002D 07F0000000240000 07F0000000240001 08F000000024000101 0100 10C900EA0C800A01001001020000000000 00\n"
                + "reset\n" + TP + "8012000029\n801400000C810301250082028281830100\n801200000F\n801400000C810301050082028281830100\n"
                + "80C200000A DF08 82028381 78026F7E\n"
                + "reset\n" + ISD + "80E400000A4F08F000000024000101\n00A40000023F00\n00A4000C022F40\n00D600000100\n");
        assertEquals("< 9000", r[9]);
    }

    private static final String TP = "8010000005FFFFFFFF1F\n";
    /** The system commands after PROFILE DOWNLOAD: SET UP MENU, then SET UP EVENT LIST (location status). */
    private static final String MENU = "8012000017\n801400000C810301250082028281830100\n"
            + "801200000F\n801400000C810301050082028281830100\n";

    private static String terminalResponse(String cmd, String result) {
        return "8012000000\n801400000C810301" + cmd + "82028281" + "8301" + result + "\n";
    }

    /**
     * The branches the lock applets take on a refused or failed TERMINAL RESPONSE: KTF locks after
     * three temporary failures of PROVIDE LOCAL INFORMATION, not on "beyond the ME's capabilities",
     * and halts when REFRESH fails twenty times; LGU gives up without locking after three
     * temporary failures; SKT activates EF IMSI when the ME can give none of the identities (30)
     * and shows its message when every answer is a missing information (32).
     */
    @Test
    void refusedTerminalResponses() throws IOException {
        StringBuilder ktf = new StringBuilder(KTF_INSTALL).append("00A40000023F00\n00A4000C022F37\n00D60000080741671091293035\nreset\n")
                .append(TP).append(terminalResponse("2601", "20")).append(terminalResponse("2601", "20")).append(terminalResponse("2601", "20"))
                .append(terminalResponse("2101", "00")).append(terminalResponse("0103", "00")).append(MENU).append(USIM_IMSI)
                .append("reset\n").append(TP).append(terminalResponse("2601", "30")).append(MENU).append(USIM_IMSI)
                .append("reset\n").append(TP).append("801200000B\n8014000016810301260182028281830100 14083A982143658709F2\n")
                .append(terminalResponse("2101", "00"));
        for (int i = 0; i < 20; i++) {
            ktf.append(terminalResponse("0103", "20"));
        }
        ktf.append(USIM_IMSI).append("reset\n").append(KTF_DELETE)
                .append("00A4040C10A0000000871002FF82FF3089010000FF\n00440000026F07\n00A40000023F00\n00A4000C022F37\n00D6000008FFFFFFFFFFFFFFFF\n");
        String[] r = lines(ktf.toString());
        String plImei = "< D009810301260182028182 9000";
        String display = "< D02B8103012101820281028D2004546869732068616E64736574206973206E6F7420726567697374657265642E 9000";
        String refresh = "< D009810301010382028182 9000";
        assertEquals(String.join(",", plImei, "< 910B", plImei, "< 910B", plImei, "< 912D", display, "< 910B", refresh),
                String.join(",", java.util.Arrays.copyOfRange(r, 8, 17)));
        assertEquals("< 6283,< 6984", String.join(",", r[23], r[24]));
        assertEquals(plImei + ",< 9117", String.join(",", r[26], r[27]));
        assertEquals("< 084905800000000010 9000", r[34]);
        assertEquals(21, count(r, refresh));
        assertEquals("< mute,< mute", String.join(",", r[79], r[82]));
        assertEquals("< 00 9000", r[86]);

        r = lines(ISD + "80E60C001F 07F0000000210000 07F0000000210001 08F000000021000101 0100 02C900 00\n"
                + "00A40000023F00\n00A4000C022F44\n00D60000083A352099116047F1\nreset\n" + TP
                + terminalResponse("2601", "20") + terminalResponse("2601", "20") + terminalResponse("2601", "20") + MENU + "801200000F\n801400000F8103010300820282818301008402011E\n"
                + USIM_IMSI + "reset\n" + TP + terminalResponse("2601", "30") + MENU
                + "reset\n" + ISD + "80E400000A4F08F000000021000101\n00A40000023F00\n00A4000C022F44\n00D6000008FFFFFFFFFFFFFFFF\n");
        assertEquals(4, count(r, plImei));
        assertEquals(0, count(r, "< D0208103012101"));
        assertEquals("< 084905800000000010 9000", r[22]);
        assertEquals(plImei + ",< 9117", String.join(",", r[24], r[25]));

        String sktInstall = ISD + "80E60C0027 07F0000000220000 07F0000000220001 08F000000022000101 0100 0AC90807011A46147A8104 00\n"
                + "00A40000023F00\n00A4000C022F8F\n00D6000015 001348616E64736574206E6F7420616C6C6F776564\n";
        r = lines(sktInstall + "reset\n" + USIM_IMSI + TP + terminalResponse("2607", "30") + terminalResponse("2601", "30") + terminalResponse("261A", "30") + MENU
                + "00B0000009\nreset\n" + TP + terminalResponse("2607", "32") + terminalResponse("2601", "32") + terminalResponse("261A", "32")
                + "8012000000\n801400000C810301218182028281830100\n" + MENU + USIM_IMSI
                + "reset\n" + ISD + "80E400000A4F08F000000022000101\n" + "00A4040C10A0000000871002FF82FF3089010000FF\n00440000026F07\n"
                + "00A40000023F00\n00A4000C022F8F\n00D600000155\n");
        assertEquals("< 6984", r[9]);
        assertEquals("< 084905800000000010 9000", r[21]);
        assertEquals("< D01F8103012181820281028D140448616E64736574206E6F7420616C6C6F776564 9000", r[29]);
        assertEquals("< 6984", r[37]);
    }

    private static int count(String[] r, String prefix) {
        int n = 0;
        for (String l : r) {
            n += l.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }
}
