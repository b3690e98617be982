// Stands in for the remote administration server of the network (GlobalPlatform Amendment B,
// SCP81; ETSI TS 102 226 for RFM): an HTTP/1.1 server over TLS-PSK (BouncyCastle TLS) on the
// loopback address, the peer the terminal relays the card's BIP channel to. It serves the
// scripts a terminal directive gives as the bodies of its responses to the card's POSTs (a RAM
// script as application/vnd.globalplatform.card-content-mgt, an RFM script as
// application/vnd.etsi.scp.command-data, with X-Admin-Targeted-Application when a target AID is
// given), prints each POST it gets with the card's responses, and ends with 204 No Content.
// One connection per directive; it stops by itself after the last response or on a timeout.
//
// Directive (script line):
//   https-server <port> <PSK identity, text> <PSK, hex> <ram|rfm> [aid=<RID>/<PIX>]
//                [suites=null] [corrupt-mac] <script, hex> ...
// suites=null serves only the PSK NULL suites (the card offers them only under its test
// switch); corrupt-mac flips a byte of the server's first application data record on the wire.
package host;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.AlertLevel;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.PSKTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.TlsPSKIdentityManager;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

public final class AdminServer implements Runnable {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /** How long the server waits for the card's connection and for each of its reads. */
    static final int TIMEOUT_MS = 20_000;
    static final String PROTOCOL = "globalplatform-remote-admin/1.0";
    static final String RAM_TYPE = "application/vnd.globalplatform.card-content-mgt;version=1.0";
    static final String RFM_TYPE = "application/vnd.etsi.scp.command-data;version=1.0";

    private final ServerSocket listener;
    private final byte[] identity;
    private final byte[] psk;
    private final boolean rfm;
    private final String aid;
    private final boolean nullSuites;
    private final boolean corruptMac;
    private final List<byte[]> scripts;
    private final PrintStream out;
    private final Thread thread;
    /** The last server started: a new directive ends its wait for a connection. */
    private static AdminServer last;

    private AdminServer(int port, byte[] identity, byte[] psk, boolean rfm, String aid, boolean nullSuites,
            boolean corruptMac, List<byte[]> scripts, PrintStream out) throws IOException {
        this.listener = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.listener.setSoTimeout(TIMEOUT_MS);
        this.identity = identity;
        this.psk = psk;
        this.rfm = rfm;
        this.aid = aid;
        this.nullSuites = nullSuites;
        this.corruptMac = corruptMac;
        this.scripts = scripts;
        this.out = out;
        this.thread = new Thread(this, "admin-server-" + port);
        this.thread.setDaemon(true);
    }

    /** The https-server directive: starts a server on 127.0.0.1:port for one session. */
    public static AdminServer directive(String[] args, PrintStream out) throws IOException {
        if (args.length < 4) {
            throw new IllegalArgumentException("https-server <port> <identity> <psk> <ram|rfm> [aid=..] [suites=null] [corrupt-mac] <script> ...");
        }
        String aid = null;
        boolean nullSuites = false;
        boolean corrupt = false;
        List<byte[]> scripts = new ArrayList<>();
        for (int i = 4; i < args.length; i++) {
            if (args[i].startsWith("aid=")) {
                aid = args[i].substring(4);
            } else if (args[i].equals("suites=null")) {
                nullSuites = true;
            } else if (args[i].equals("corrupt-mac")) {
                corrupt = true;
            } else {
                scripts.add(HEX.parseHex(args[i]));
            }
        }
        awaitLast();
        AdminServer s = new AdminServer(Integer.parseInt(args[0]), args[1].getBytes(StandardCharsets.US_ASCII),
                HEX.parseHex(args[2]), args[3].equals("rfm"), aid, nullSuites, corrupt, scripts, out);
        s.thread.start();
        last = s;
        return s;
    }

    /** At the end of a script: waits until the last server started has ended its session. */
    public static void awaitLast() {
        if (last != null) {
            try {
                last.listener.close();
            } catch (IOException e) {
                // closed anyway
            }
            last.join();
            last = null;
        }
    }

    /** Waits until the session has ended (bounded by the timeouts). */
    public void join() {
        try {
            thread.join(3L * TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void log(String line) {
        synchronized (out) {
            out.println("server: " + line);
        }
    }

    @Override
    public void run() {
        try (ServerSocket l = listener; Socket s = l.accept()) {
            s.setSoTimeout(TIMEOUT_MS);
            OutputStream wire = corruptMac ? new Corrupting(s.getOutputStream()) : s.getOutputStream();
            TlsServerProtocol tls = new TlsServerProtocol(s.getInputStream(), wire);
            tls.accept(new Server());
            log("handshake complete");
            InputStream in = tls.getInputStream();
            OutputStream o = tls.getOutputStream();
            for (int n = 0; n <= scripts.size(); n++) {
                if (!request(in)) {
                    break;
                }
                respond(o, n < scripts.size() ? scripts.get(n) : null);
            }
            // the card ends the session (close_notify), answered in kind
            while (in.read() >= 0) {
                // nothing more is expected
            }
            tls.close();
        } catch (IOException | RuntimeException e) {
            log("session ended: " + e.getMessage());
        }
    }

    /** Reads one HTTP request and prints it; false at the end of the stream. */
    private boolean request(InputStream in) throws IOException {
        String line = line(in);
        if (line == null) {
            return false;
        }
        log(line);
        int length = 0;
        boolean chunked = false;
        while (!(line = line(in)).isEmpty()) {
            log(line);
            String h = line.toLowerCase(Locale.ROOT);
            if (h.startsWith("content-length:")) {
                length = Integer.parseInt(h.substring(15).trim());
            } else if (h.startsWith("transfer-encoding:") && h.contains("chunked")) {
                chunked = true;
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (chunked) {
            for (int size; (size = Integer.parseInt(line(in).trim(), 16)) != 0;) {
                body.writeBytes(in.readNBytes(size));
                line(in);
            }
            line(in);
        } else {
            body.writeBytes(in.readNBytes(length));
        }
        if (body.size() > 0) {
            log("body " + HEX.formatHex(body.toByteArray()));
        }
        return true;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString(StandardCharsets.US_ASCII);
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.US_ASCII);
    }

    /** 200 OK with the script as body, or 204 No Content once the scripts are served. */
    private void respond(OutputStream o, byte[] script) throws IOException {
        StringBuilder h = new StringBuilder();
        if (script == null) {
            h.append("HTTP/1.1 204 No Content\r\nX-Admin-Protocol: ").append(PROTOCOL).append("\r\n\r\n");
        } else {
            h.append("HTTP/1.1 200 OK\r\nX-Admin-Protocol: ").append(PROTOCOL).append("\r\n");
            h.append("X-Admin-Next-URI: /server/next\r\n");
            h.append("Content-Type: ").append(rfm ? RFM_TYPE : RAM_TYPE).append("\r\n");
            if (aid != null) {
                h.append("X-Admin-Targeted-Application: //aid/").append(aid).append("\r\n");
            }
            h.append("Content-Length: ").append(script.length).append("\r\n\r\n");
        }
        log(h.toString().split("\r\n")[0] + (script == null ? "" : " " + HEX.formatHex(script)));
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.writeBytes(h.toString().getBytes(StandardCharsets.US_ASCII));
        if (script != null) {
            m.writeBytes(script);
        }
        o.write(m.toByteArray());
        o.flush();
    }

    /** The BouncyCastle PSK server: the identity and PSK of the directive, the card's suites. */
    private final class Server extends PSKTlsServer {
        Server() {
            super(new BcTlsCrypto(new SecureRandom()), new TlsPSKIdentityManager() {
                @Override
                public byte[] getHint() {
                    return null;
                }

                @Override
                public byte[] getPSK(byte[] id) {
                    log("PSK identity " + new String(id, StandardCharsets.US_ASCII));
                    return Arrays.equals(id, identity) ? psk.clone() : null;
                }
            });
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.TLSv12.downTo(ProtocolVersion.TLSv10);
        }

        @Override
        protected int[] getSupportedCipherSuites() {
            return nullSuites ? new int[] { CipherSuite.TLS_PSK_WITH_NULL_SHA256, CipherSuite.TLS_PSK_WITH_NULL_SHA }
                    : new int[] { CipherSuite.TLS_PSK_WITH_AES_128_CBC_SHA256, CipherSuite.TLS_PSK_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_PSK_WITH_3DES_EDE_CBC_SHA };
        }

        /** The card's ClientHello has no renegotiation indication (RFC 5746): accepted. */
        @Override
        public void notifySecureRenegotiation(boolean secure) {
        }

        @Override
        public void notifyAlertRaised(short level, short description, String message, Throwable cause) {
            log("alert sent " + AlertLevel.getText(level) + " " + AlertDescription.getText(description) + (message == null ? "" : " (" + message + ")") + (cause == null ? "" : " " + cause));
        }

        @Override
        public void notifyAlertReceived(short level, short description) {
            log("alert received " + AlertLevel.getText(level) + " " + AlertDescription.getText(description));
        }
    }

    /** Flips the first fragment byte of the first application data record written (corrupt-mac). */
    private static final class Corrupting extends FilterOutputStream {
        private boolean done;

        Corrupting(OutputStream o) {
            super(o);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (!done && len > 5 && b[off] == 23) {
                b = Arrays.copyOfRange(b, off, off + len);
                off = 0;
                b[5] ^= 0x01; // the fragment's first byte
                done = true;
            }
            out.write(b, off, len);
        }
    }
}
