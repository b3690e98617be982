// Stands in for the network's CAT_TP peer (ETSI TS 102 127) of remote management: a server on a UDP
// port of this machine's loopback that takes the card's link (SYN, SYN-ACK, ACK), sends it one RAM
// script as a secured command packet (ETSI TS 102 225) in a data PDU, prints the response packet it
// gets back, deciphered, and ends the link (RST). PDUs carry the 16-bit ones' complement checksum
// of TS 102 127. It stops by itself once the link ends, or after a few seconds of silence.
// Script directive (host.Terminal):
//   cattp <port> <SPI> <KIc> <KID> <KIc key> <KID key> <TAR> <counter> <script> [badcc|badsum]
// <SPI> 4 hex digits, <KIc>/<KID> 2, keys 16 bytes hex, <TAR> 3 bytes, <counter> 5 bytes, <script>
// the secured data (e.g. compact C-APDUs), hex. badcc gives the packet a wrong checksum, badsum the
// first data PDU's CAT_TP checksum (the card drops it; the PDU is then sent again intact).
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HexFormat;

import com.caltevio.uicc.SecuredPacket;

final class CatTpServer implements Runnable {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final int SYN = 0x80, ACK = 0x40, RST = 0x10;
    private static final int SILENCE_MS = 8000;

    private final DatagramSocket socket;
    private final PrintStream out;
    private final int spi, kic, kid;
    private final byte[] kicKey, kidKey, tar, data;
    private final long counter;
    private final String fault;
    private SocketAddress card;
    private int cardPort;
    private int seq = 0x2000;
    private int cardSeq;
    private byte[] pending;

    private CatTpServer(DatagramSocket socket, PrintStream out, String[] f) {
        this.socket = socket;
        this.out = out;
        spi = Integer.parseInt(f[1], 16);
        kic = Integer.parseInt(f[2], 16);
        kid = Integer.parseInt(f[3], 16);
        kicKey = HEX.parseHex(f[4]);
        kidKey = HEX.parseHex(f[5]);
        tar = HEX.parseHex(f[6]);
        counter = Long.parseLong(f[7], 16);
        data = HEX.parseHex(f[8]);
        fault = f.length > 9 ? f[9] : "";
    }

    /** The directive: starts the peer on the port, on this machine. */
    static void start(String[] f, PrintStream out) {
        if (f.length < 9) {
            throw new IllegalArgumentException("cattp <port> <SPI> <KIc> <KID> <KIc key> <KID key> <TAR> <counter> <script> [badcc|badsum]");
        }
        try {
            DatagramSocket s = new DatagramSocket(Integer.parseInt(f[0]), InetAddress.getLoopbackAddress());
            Thread t = new Thread(new CatTpServer(s, out, f), "cattp peer");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            throw new IllegalStateException("cattp: " + e.getMessage(), e);
        }
    }

    @Override
    public void run() {
        try (DatagramSocket s = socket) {
            s.setSoTimeout(SILENCE_MS);
            byte[] buf = new byte[2048];
            boolean corruptOnce = fault.equals("badsum");
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                byte[] pdu = Arrays.copyOf(buf, p.getLength());
                if (pdu.length < 18 || checksum(pdu) != (((pdu[16] & 0xFF) << 8) | (pdu[17] & 0xFF))) {
                    out.println("cattp: PDU with a wrong checksum dropped");
                    continue;
                }
                int type = pdu[0] & 0xFC;
                int hl = pdu[3] & 0xFF;
                int dl = ((pdu[8] & 0xFF) << 8) | (pdu[9] & 0xFF);
                int pseq = ((pdu[10] & 0xFF) << 8) | (pdu[11] & 0xFF);
                if ((type & SYN) != 0) {
                    card = p.getSocketAddress();
                    cardPort = ((pdu[4] & 0xFF) << 8) | (pdu[5] & 0xFF);
                    cardSeq = pseq;
                    out.println("cattp< SYN from port " + cardPort + ", identification " + HEX.formatHex(pdu, 23, hl));
                    // SYN-ACK: maximum PDU and SDU sizes, no identification
                    send(SYN | ACK, seq, cardSeq, new byte[] { 0x01, 0x00, 0x04, 0x00, 0x00 }, new byte[0], false);
                    seq++;
                    continue;
                }
                if ((type & RST) != 0) {
                    out.println("cattp< RST");
                    return;
                }
                if (dl == 0 && pending == null) {
                    // the handshake's ACK: the RAM script as a secured command packet, in one data PDU
                    byte[] ccKey = kidKey.clone();
                    if (fault.equals("badcc")) {
                        ccKey[0] ^= 0x02; // a checksum under another key (not a parity bit)
                    }
                    byte[] packet = SecuredPacket.buildCommand(spi, kic, kicKey, kid, ccKey, tar, counter, data);
                    pending = SecuredPacket.concat(new byte[] { 0x01 }, SecuredPacket.lengthField(packet.length), packet);
                    out.println("cattp> command packet " + HEX.formatHex(pending));
                    send(ACK, seq, cardSeq, new byte[0], pending, corruptOnce);
                    if (corruptOnce) {
                        corruptOnce = false;
                        send(ACK, seq, cardSeq, new byte[0], pending, false);
                    }
                    continue;
                }
                if (dl > 0) {
                    byte[] sdu = Arrays.copyOfRange(pdu, hl, hl + dl);
                    report(sdu);
                    send(ACK, seq + 1, pseq, new byte[0], new byte[0], false);
                    send(RST, seq + 1, 0, new byte[] { 0x00 }, new byte[0], false);
                    out.println("cattp> RST");
                    return;
                }
            }
        } catch (SocketTimeoutException e) {
            out.println("cattp: no PDU for " + SILENCE_MS / 1000 + " s, stopped");
        } catch (IOException | RuntimeException e) {
            out.println("cattp: stopped: " + e);
        }
    }

    /** Prints the response packet, deciphered: status and data. */
    private void report(byte[] sdu) {
        int i = (sdu[1] & 0xFF) == 0x81 ? 3 : (sdu[1] & 0xFF) == 0x82 ? 4 : 2;
        byte[] r = Arrays.copyOfRange(sdu, i, sdu.length);
        try {
            int status = SecuredPacket.readResponse(spi & 0xFF, kic, kicKey, r);
            int rhl = r[0] & 0xFF;
            int pad = r[9] & 0xFF;
            byte[] d = Arrays.copyOfRange(r, 1 + rhl, Math.max(1 + rhl, r.length - pad));
            out.println("cattp< response packet, status " + String.format("%02X", status) + ", data "
                    + (d.length == 0 ? "none" : HEX.formatHex(d)));
        } catch (java.security.GeneralSecurityException | RuntimeException e) {
            out.println("cattp< response packet unreadable " + HEX.formatHex(sdu));
        }
    }

    private void send(int type, int s, int ack, byte[] varHeader, byte[] payload, boolean corrupt) throws IOException {
        byte[] pdu = new byte[18 + varHeader.length + payload.length];
        pdu[0] = (byte) type;
        pdu[3] = (byte) (18 + varHeader.length);
        int src = socket.getLocalPort();
        pdu[4] = (byte) (src >> 8);
        pdu[5] = (byte) src;
        pdu[6] = (byte) (cardPort >> 8);
        pdu[7] = (byte) cardPort;
        pdu[8] = (byte) (payload.length >> 8);
        pdu[9] = (byte) payload.length;
        pdu[10] = (byte) (s >> 8);
        pdu[11] = (byte) s;
        pdu[12] = (byte) (ack >> 8);
        pdu[13] = (byte) ack;
        pdu[15] = 0x04; // window
        System.arraycopy(varHeader, 0, pdu, 18, varHeader.length);
        System.arraycopy(payload, 0, pdu, 18 + varHeader.length, payload.length);
        int c = checksum(pdu) ^ (corrupt ? 0x0101 : 0);
        pdu[16] = (byte) (c >> 8);
        pdu[17] = (byte) c;
        socket.send(new DatagramPacket(pdu, pdu.length, card));
    }

    /** 16-bit ones' complement of the ones' complement sum of the PDU's words, the checksum field left out. */
    static int checksum(byte[] pdu) {
        int sum = 0;
        for (int i = 0; i < pdu.length; i += 2) {
            if (i == 16) {
                continue;
            }
            int w = ((pdu[i] & 0xFF) << 8) | (i + 1 < pdu.length ? pdu[i + 1] & 0xFF : 0);
            sum += w;
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return ~sum & 0xFFFF;
    }
}
