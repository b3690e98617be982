// Stands in for the ME's side of the Bearer Independent Protocol (ETSI TS 102 223): when the card
// has a BIP proactive command pending, the terminal FETCHes it and answers it itself: OPEN CHANNEL
// (UDP, to the address and port the command names) opens a datagram socket on this machine's
// loopback, SEND DATA sends the data as one datagram, RECEIVE DATA hands out the datagram that
// arrived, CLOSE CHANNEL closes the socket. A datagram from the peer is announced to the card by
// the event download DATA AVAILABLE; a peer that is gone (port unreachable) by CHANNEL STATUS
// (link dropped). Every command is printed as the script's own.
// Added for the HTTPS admin session (SCP81): OPEN CHANNEL of TCP client mode (transport 02) opens
// a TCP connection to the loopback port the command names (the admin server, host.AdminServer);
// SEND DATA writes to it, what the peer sends is announced and handed out as for UDP, each
// arrival joined to the data not yet handed out (openTcp, pollTcp, sendTcp).
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HexFormat;

import com.caltevio.uicc.CatRuntime;

final class Bip {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /** How long the ME waits for the peer when the card has nothing pending, in ms. */
    private static final int WAIT_MS = 1500;
    /** Bound on the commands and envelopes one exchange may lead to. */
    private static final int MAX_STEPS = 200;
    private static final byte CHANNEL = 1;

    private static DatagramSocket socket;
    /** The TCP connection of a channel in TCP client mode (the HTTPS admin session). */
    private static java.net.Socket tcp;
    private static final ArrayDeque<byte[]> received = new ArrayDeque<>();
    /** Bytes of the head datagram already handed out by RECEIVE DATA. */
    private static int consumed;
    private static boolean announced;
    /** The peer is gone (port unreachable): CHANNEL STATUS is due. */
    private static boolean dropped;

    private Bip() {
    }

    /** Power-up: no channel. */
    static void reset() {
        close();
    }

    /** After each exchange of the script: plays the ME while the card has BIP work pending. */
    static void relay(byte[] response, PrintStream out) {
        for (int step = 0; step < MAX_STEPS; step++) {
            byte[] cmd = CatRuntime.pendingCommand();
            if (cmd != null) {
                int type = type(cmd);
                if (type < 0x40 || type > 0x43) {
                    return; // not BIP: the script fetches it
                }
                byte[] fetched = Terminal.exchangeRaw(new byte[] { (byte) 0x80, 0x12, 0, 0, (byte) cmd.length }, out);
                byte[] tr = answer(Arrays.copyOf(fetched, fetched.length - 2), out);
                Terminal.exchangeRaw(apdu(0x14, tr), out);
                continue;
            }
            if (dropped) {
                // event download: channel status (0A), channel 1 link dropped (05)
                dropped = false;
                out.println("bip< channel status: link dropped");
                Terminal.exchangeRaw(apdu(0xC2, berTlv(0xD6, tlvs(tlv(0x99, 0x0A), tlv(0x82, 0x82, 0x81), tlv(0xB8, CHANNEL, 0x05)))), out);
                close();
                continue;
            }
            if (socket == null && tcp == null) {
                return;
            }
            if (received.isEmpty() && !poll()) {
                if (CatRuntime.pendingCommand() != null || dropped) {
                    continue;
                }
                return;
            }
            if (!announced) {
                announced = true;
                // event download: data available (09), channel status, channel data length
                byte[] head = received.peek();
                byte[] env = tlvs(tlv(0x99, 0x09), tlv(0x82, 0x82, 0x81), tlv(0xB8, 0x80 | CHANNEL, 0x00),
                        tlv(0xB7, Math.min(head.length - consumed, 0xFF)));
                out.println("bip< data available " + (head.length - consumed));
                Terminal.exchangeRaw(apdu(0xC2, berTlv(0xD6, env)), out);
                continue;
            }
            return;
        }
    }

    /**
     * Waits for a datagram of the peer, or for the card's next proactive command (its processing
     * may still run after the last response); false if neither comes in time.
     */
    private static boolean poll() {
        if (tcp != null) {
            return pollTcp();
        }
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        for (int waited = 0; waited < WAIT_MS && socket != null; waited += 50) {
            try {
                socket.setSoTimeout(50);
                socket.receive(p);
                received.add(Arrays.copyOf(buf, p.getLength()));
                return true;
            } catch (SocketTimeoutException e) {
                if (CatRuntime.pendingCommand() != null) {
                    return false;
                }
            } catch (IOException e) {
                dropped = true;
                return false;
            }
        }
        return false;
    }

    private static int type(byte[] cmd) {
        int i = (cmd[1] & 0xFF) == 0x81 ? 3 : 2;
        return (cmd[i] & 0x7F) == 0x01 ? cmd[i + 3] & 0xFF : -1;
    }

    /** The TERMINAL RESPONSE to the BIP command (D0 TLV). */
    private static byte[] answer(byte[] cmd, PrintStream out) {
        int i = (cmd[1] & 0xFF) == 0x81 ? 3 : 2;
        byte[] details = Arrays.copyOfRange(cmd, i, i + 5);
        byte[] list = Arrays.copyOfRange(cmd, i, cmd.length);
        int type = cmd[i + 3] & 0xFF;
        byte[] head = tlvs(details, tlv(0x82, 0x82, 0x81));
        switch (type) {
        case 0x40: { // OPEN CHANNEL
            byte[] port = find(list, 0x3C);
            byte[] addr = find(list, 0x3E);
            byte[] buffer = find(list, 0x39);
            close();
            if (port != null && port[0] == 0x02) {
                return openTcp(head, port, addr, buffer, out);
            }
            try {
                if (port == null || port[0] != 0x01 || addr == null || addr[0] != 0x21 || addr.length != 5) {
                    throw new IOException("only UDP to an IPv4 address");
                }
                InetAddress a = InetAddress.getByAddress(Arrays.copyOfRange(addr, 1, 5));
                if (!a.isLoopbackAddress()) {
                    throw new IOException("the peer is not on this machine: " + a.getHostAddress());
                }
                int p = ((port[1] & 0xFF) << 8) | (port[2] & 0xFF);
                socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                socket.connect(a, p);
                out.println("bip: open channel " + CHANNEL + ", UDP to " + a.getHostAddress() + ":" + p);
                return tlvs(head, tlv(0x83, 0x00), tlv(0x38, 0x80 | CHANNEL, 0x00), buffer == null ? new byte[0] : tlv(0x39, buffer));
            } catch (IOException e) {
                out.println("bip: open channel refused: " + e.getMessage());
                // network currently unable to process command, no specific cause
                return tlvs(head, tlv(0x83, 0x21, 0x00));
            }
        }
        case 0x41: // CLOSE CHANNEL
            out.println("bip: close channel " + CHANNEL);
            close();
            return tlvs(head, tlv(0x83, 0x00));
        case 0x42: { // RECEIVE DATA
            int want = find(list, 0x37) == null ? 0 : find(list, 0x37)[0] & 0xFF;
            byte[] d = new byte[0];
            int rest = 0;
            if (!received.isEmpty()) {
                byte[] dg = received.peek();
                int n = Math.min(Math.min(want, dg.length - consumed), 0xED); // the TERMINAL RESPONSE stays within 255 bytes
                d = Arrays.copyOfRange(dg, consumed, consumed + n);
                consumed += n;
                rest = dg.length - consumed;
                if (rest == 0) {
                    received.poll();
                    consumed = 0;
                    announced = false;
                }
            }
            return tlvs(head, tlv(0x83, 0x00), tlv(0x36, d), tlv(0x37, Math.min(rest, 0xFF)));
        }
        default: { // SEND DATA
            byte[] data = find(list, 0x36);
            if (tcp != null && data != null) {
                return sendTcp(head, data, out);
            }
            if (socket == null || data == null) {
                return tlvs(head, tlv(0x83, 0x3A, 0x03)); // bearer independent protocol error: channel closed
            }
            try {
                socket.send(new DatagramPacket(data, data.length));
            } catch (PortUnreachableException e) {
                out.println("bip: peer gone");
                dropped = true;
                return tlvs(head, tlv(0x83, 0x3A, 0x05));
            } catch (IOException e) {
                return tlvs(head, tlv(0x83, 0x3A, 0x00));
            }
            return tlvs(head, tlv(0x83, 0x00), tlv(0x37, 0xFF));
        }
        }
    }

    private static void close() {
        dropped = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (tcp != null) {
            try {
                tcp.close();
            } catch (IOException e) {
                // closed anyway
            }
            tcp = null;
        }
        received.clear();
        consumed = 0;
        announced = false;
    }

    /** OPEN CHANNEL in TCP client mode: a connection to the loopback port; the TERMINAL RESPONSE. */
    private static byte[] openTcp(byte[] head, byte[] port, byte[] addr, byte[] buffer, PrintStream out) {
        try {
            if (addr == null || addr[0] != 0x21 || addr.length != 5) {
                throw new IOException("only TCP to an IPv4 address");
            }
            InetAddress a = InetAddress.getByAddress(Arrays.copyOfRange(addr, 1, 5));
            if (!a.isLoopbackAddress()) {
                throw new IOException("the peer is not on this machine: " + a.getHostAddress());
            }
            int p = ((port[1] & 0xFF) << 8) | (port[2] & 0xFF);
            tcp = new java.net.Socket();
            tcp.connect(new java.net.InetSocketAddress(a, p), WAIT_MS);
            out.println("bip: open channel " + CHANNEL + ", TCP to " + a.getHostAddress() + ":" + p);
            return tlvs(head, tlv(0x83, 0x00), tlv(0x38, 0x80 | CHANNEL, 0x00), buffer == null ? new byte[0] : tlv(0x39, buffer));
        } catch (IOException e) {
            close();
            out.println("bip: open channel refused: " + e.getMessage());
            return tlvs(head, tlv(0x83, 0x21, 0x00));
        }
    }

    /** SEND DATA on the TCP connection. */
    private static byte[] sendTcp(byte[] head, byte[] data, PrintStream out) {
        try {
            tcp.getOutputStream().write(data);
            tcp.getOutputStream().flush();
            return tlvs(head, tlv(0x83, 0x00), tlv(0x37, 0xFF));
        } catch (IOException e) {
            out.println("bip: peer gone");
            return tlvs(head, tlv(0x83, 0x3A, 0x05));
        }
    }

    /**
     * Waits for the TCP peer's data, or for the card's next proactive command; what arrives (read
     * until the peer pauses) is joined to the data not yet handed out.
     */
    private static boolean pollTcp() {
        byte[] buf = new byte[4096];
        java.io.ByteArrayOutputStream got = new java.io.ByteArrayOutputStream();
        try {
            for (int waited = 0; waited < WAIT_MS && tcp != null; waited += 50) {
                tcp.setSoTimeout(got.size() == 0 ? 50 : 100);
                try {
                    int n = tcp.getInputStream().read(buf);
                    if (n < 0) {
                        break;
                    }
                    got.write(buf, 0, n);
                } catch (SocketTimeoutException e) {
                    if (got.size() > 0 || CatRuntime.pendingCommand() != null) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            // the peer is gone: what came is handed out
        }
        if (got.size() == 0) {
            return false;
        }
        byte[] head = received.poll();
        received.add(head == null ? got.toByteArray() : tlvs(head, got.toByteArray()));
        return true;
    }

    /** The value of the first simple TLV of the tag (comprehension bit ignored), or null. */
    private static byte[] find(byte[] list, int tag) {
        for (int i = 0; i + 1 < list.length;) {
            int len = list[i + 1] & 0xFF;
            int v = i + 2;
            if (len == 0x81) {
                len = list[i + 2] & 0xFF;
                v++;
            }
            if ((list[i] & 0x7F) == tag) {
                return Arrays.copyOfRange(list, v, Math.min(v + len, list.length));
            }
            i = v + len;
        }
        return null;
    }

    private static byte[] tlv(int tag, int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return tlv(tag, b);
    }

    private static byte[] tlv(int tag, byte[] v) {
        byte[] h = v.length > 127 ? new byte[] { (byte) tag, (byte) 0x81, (byte) v.length } : new byte[] { (byte) tag, (byte) v.length };
        return tlvs(h, v);
    }

    private static byte[] berTlv(int tag, byte[] v) {
        return tlv(tag, v);
    }

    private static byte[] tlvs(byte[]... parts) {
        return com.caltevio.uicc.SecuredPacket.concat(parts);
    }

    private static byte[] apdu(int ins, byte[] data) {
        return tlvs(new byte[] { (byte) 0x80, (byte) ins, 0, 0, (byte) data.length }, data);
    }

    static String hex(byte[] b) {
        return HEX.formatHex(b);
    }
}
