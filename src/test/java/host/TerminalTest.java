package host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/** The card from the start: the terminal powers it and runs the example scripts. */
class TerminalTest {

    private static String run(String script) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Terminal.run(Files.newBufferedReader(Paths.get(script)), new PrintStream(out, true));
        return out.toString().replace("\r", "");
    }

    /** SELECT, a command to the UICCApplet, unknown AID, MANAGE CHANNEL, reset. */
    @Test
    void selectScript() throws IOException {
        assertEquals(String.join("\n",
                "> 00A4040008F000000001000101", "< 9000",
                "> 80CA000000", "< 9000",
                "> 00A4040005A000000099", "< 6A82",
                "> 0070000001", "< 01 9000",
                "> 01A4040008F000000001000101", "< 9000",
                "> 81CA000000", "< 9000",
                "> 0070800100", "< 9000",
                "reset",
                "> 81CA000000", "< 6881", ""), run("examples/select.apdu"));
    }

    /**
     * Transient arrays, transactions, own AID, shareable objects, deletion, memory; the APDU's
     * protocol and block sizes, waitExtension, global arrays, commit capacity, isAppletActive.
     */
    @Test
    void runtimeScript() throws IOException {
        String out = run("examples/runtime.apdu");
        String[] responses = out.lines().filter(l -> l.startsWith("<")).toArray(String[]::new);
        assertEquals(String.join(",", "< 9000", "< 01 9000", "< 02 9000", "< 01 9000", "< 02 9000",
                "< 9000", "< 01 9000", "< 03 9000", "< 0001 9000", "< 0001 9000",
                "< F000000002000101 9000", "< 0001 9000", "< 0002 9000", "< 9000"),
                String.join(",", java.util.Arrays.copyOfRange(responses, 0, 14)));
        int freeTransient = Integer.parseInt(responses[14].substring(2, 6), 16);
        assertEquals(true, freeTransient > 0 && freeTransient < 8192, responses[14]);
        assertEquals("< 6D00", responses[15]);
        assertEquals("< 9000,< 01 9000,< 01 9000", String.join(",", responses[16], responses[17], responses[18]));
        // the APDU's protocol, block sizes and NULL procedure bytes; global arrays and a type
        // refused; the commit capacity a transaction uses, by a case-1 command too; isAppletActive
        // of the applet, of applets selected on no channel, and on a channel opened later
        assertEquals(String.join(",", "< 00 9000", "< 0001 9000", "< 0102 9000", "< 60", "< 60", "< 9000",
                "< 01 9000", "< 01 9000", "< 6A01", "< 08000800 9000", "< 080007FC 9000",
                "< 01 9000", "< 00 9000", "< 00 9000", "< 01 9000", "< 9000", "< 01 9000"),
                String.join(",", java.util.Arrays.copyOfRange(responses, 19, responses.length)));
    }
}
