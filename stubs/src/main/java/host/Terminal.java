// Stands in for the terminal (card reader and host application): powers the card, sends it the
// command APDUs of a script and prints each command and its response (data and status word) in hex.
// Script: one command APDU in hex per line; blank lines and lines starting with # are skipped;
// `reset` power-cycles the card.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HexFormat;

import com.sun.javacard.impl.Dispatcher;
import com.sun.javacard.impl.NativeMethodsHost;
import javacard.framework.APDUHost;
import javacard.framework.JCSystemHost;

public final class Terminal {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private Terminal() {
    }

    /** Runs the script file args[0] and prints the exchange on standard output. */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            throw new IllegalArgumentException("usage: Terminal <script of command APDUs>");
        }
        try (BufferedReader in = Files.newBufferedReader(Paths.get(args[0]))) {
            run(in, System.out);
        }
    }

    /**
     * Powers the card: the chip's physical state is reset (a transaction in progress rolled back,
     * channels closed but the basic one, open with no applet; no command; runtime context), then
     * the runtime's power-up runs.
     */
    public static void powerUp() {
        JCSystemHost.powerLoss();
        NativeMethodsHost.reset();
        APDUHost.reset();
        Dispatcher.powerUp();
    }

    /**
     * Sends one command APDU to the card; returns the response data followed by the status word.
     * With an error status word (64xx to 6Fxx) the response has no data (ISO 7816-4).
     */
    public static byte[] transmit(byte[] command) {
        APDUHost.putCommand(command);
        short sw = Dispatcher.process();
        int sw1 = (sw >> 8) & 0xFF;
        byte[] data = sw1 >= 0x64 && sw1 <= 0x6F ? new byte[0] : APDUHost.getResponseData();
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) (sw >> 8);
        response[data.length + 1] = (byte) sw;
        return response;
    }

    /** Powers the card, then runs the script, printing "> command" and "< data SW" for each command. */
    public static void run(BufferedReader script, PrintStream out) throws IOException {
        powerUp();
        String line;
        int n = 0;
        while ((line = script.readLine()) != null) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("reset")) {
                out.println("reset");
                powerUp();
                continue;
            }
            try {
                byte[] command = HEX.parseHex(line.replaceAll("\\s", ""));
                out.println("> " + HEX.formatHex(command));
                byte[] r = transmit(command);
                String data = HEX.formatHex(r, 0, r.length - 2);
                out.println("< " + (data.isEmpty() ? "" : data + " ") + HEX.formatHex(r, r.length - 2, r.length));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("script line " + n + ": " + e.getMessage(), e);
            }
        }
    }
}
