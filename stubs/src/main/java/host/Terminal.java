// Stands in for the terminal (card reader and host application): powers the card, sends it the
// command APDUs of a script and prints each command and its response (data and status word) in hex.
// Script: one command APDU in hex per line; blank lines and lines starting with # are skipped;
// `reset` power-cycles the card. It also plays the off-card entity of a GlobalPlatform SCP02
// secure channel: the directive `scp02 <KVN> <ENC> <MAC> <DEK> <level 01|03>` opens a session with
// these static keys, and the commands that follow are sent wrapped (C-MAC; C-DEC at level 03)
// until `reset` or a SELECT. The directive `hci ...` plays the contactless front-end's side
// (com.caltevio.uicc.hci.HCINativeMethodsHost), `cattp ...` starts the CAT_TP peer (host.CatTpServer), and
// the ME's BIP commands are answered by host.Bip. The ME's file commands (SELECT of a file or ADF,
// READ/UPDATE BINARY and RECORD, SEARCH RECORD, INCREASE, (DE)ACTIVATE, CREATE/DELETE/RESIZE
// FILE) go to the UICC's file system (com.caltevio.uicc.CardFileSystem) before the runtime; the
// toolkit commands (TERMINAL PROFILE, ENVELOPE, FETCH, TERMINAL RESPONSE, STATUS) to the CAT
// runtime stand-in (com.caltevio.uicc.CatRuntime); GET IDENTITY (80 78, TS 31.102) to the card's SUCI
// calculator (com.caltevio.uicc.UICCNativeMethodsHost). A card whose processing halts answers no
// command, printed `< mute`, until `reset`.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.caltevio.uicc.SecuredPacket.concat;

import com.caltevio.uicc.CardFileSystem;
import com.caltevio.uicc.CatRuntime;
import com.caltevio.uicc.UICCNativeMethodsHost;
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
        CardFileSystem.powerUp();
        CatRuntime.powerUp();
        Bip.reset();
        Dispatcher.powerUp();
    }

    /**
     * Sends one command APDU to the card; returns the response data followed by the status word.
     * With an error status word (64xx to 6Fxx) the response has no data (ISO 7816-4). TERMINAL
     * PROFILE, ENVELOPE, FETCH, TERMINAL RESPONSE and STATUS go to the toolkit runtime; while a
     * proactive command is pending, 9000 is answered 91xx.
     */
    public static byte[] transmit(byte[] command) {
        if (CatRuntime.isMute()) {
            return new byte[0];
        }
        CatRuntime.firstCommandAfterAtr();
        byte[] file = fileCommand(command);
        if (file != null) {
            return CatRuntime.response(file);
        }
        byte[] toolkit = CatRuntime.command(command);
        if (toolkit != null) {
            return CatRuntime.isMute() ? new byte[0] : toolkit;
        }
        byte[] identity = UICCNativeMethodsHost.getIdentity(command);
        if (identity != null) {
            return CatRuntime.response(identity);
        }
        APDUHost.putCommand(command);
        short sw = Dispatcher.process();
        int sw1 = (sw >> 8) & 0xFF;
        byte[] data = sw1 >= 0x64 && sw1 <= 0x6F ? new byte[0] : APDUHost.getResponseData();
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) (sw >> 8);
        response[data.length + 1] = (byte) sw;
        CatRuntime.afterCommand();
        return CatRuntime.response(response);
    }

    /**
     * Powers the card, then runs the script, printing "> command" and "< data SW" for each command.
     * A line `scp02 <KVN> <ENC> <MAC> <DEK> <level>` is printed and opens an SCP02 session; the
     * commands that follow are printed and sent wrapped, until `reset` or a SELECT (which deselects
     * the security domain and so ends the session) is sent.
     */
    public static void run(BufferedReader script, PrintStream out) throws IOException {
        powerUp();
        Scp02 session = null;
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
                session = null;
                powerUp();
                continue;
            }
            try {
                if (line.startsWith("scp02 ")) {
                    out.println(line);
                    session = Scp02.open(line.substring(6).trim().split("\\s+"), out);
                    continue;
                }
                if (line.startsWith("https-server ")) {
                    // the remote administration server (SCP81) the card's BIP channel is relayed to
                    out.println(line);
                    AdminServer.directive(line.substring(13).trim().split("\\s+"), out);
                    continue;
                }
                if (line.startsWith("cattp ")) {
                    out.println(line);
                    CatTpServer.start(line.substring(6).trim().split("\\s+"), out);
                    continue;
                }
                if (line.startsWith("hci ")) {
                    out.println(line);
                    com.caltevio.uicc.hci.HCINativeMethodsHost.directive(line.substring(4).trim().split("\\s+"), out);
                    continue;
                }
                byte[] command = HEX.parseHex(line.replaceAll("\\s", ""));
                if (session != null && command.length > 1 && command[1] == (byte) 0xA4) {
                    session = null;
                }
                Bip.relay(exchange(session == null ? command : session.wrap(command), out), out);
            } catch (IllegalArgumentException | IllegalStateException e) {
                throw new IllegalArgumentException("script line " + n + ": " + e.getMessage(), e);
            }
        }
        AdminServer.awaitLast();
    }

    /**
     * The ME's file commands, which the UICC's OS takes before the Java Card runtime (ETSI
     * TS 102 221, CREATE/DELETE/RESIZE FILE of TS 102 222), on the ME's file context: SELECT by
     * FID (P1 00), path from the MF (08) or the current DF (09), or AID of an ADF (04; any other
     * AID goes to the runtime), FCP returned unless P2 is 0C; READ/UPDATE BINARY (P1 b8 set: SFI
     * in P1); READ/UPDATE RECORD (P2: SFI in b8-b4, mode 02 next, 03 previous, 04 absolute);
     * SEARCH RECORD (P2 04 forward from record P1, 05 backward, 06 enhanced: data[0] b3-b1 04/05,
     * data[1] the offset in the record); INCREASE; ACTIVATE/DEACTIVATE FILE (of the file the data
     * names as SELECT does, or of the current one); CREATE, DELETE, RESIZE FILE.
     *
     * @return the response, or null if the command is not a file command
     */
    static byte[] fileCommand(byte[] c) {
        return fileCommand(c, CardFileSystem.me);
    }

    /**
     * The same file commands on the file context ctx: the ME's, or another (the remote file
     * management's, com.caltevio.uicc.RemoteFileManager), whose updates raise no file update event.
     */
    public static byte[] fileCommand(byte[] c, short[] me) {
        if (c.length < 4) {
            return null;
        }
        int cla = c[0] & 0xFF, ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
        boolean iso = (cla & 0xFC) == 0x00;
        boolean prop = (cla & 0xFC) == 0x80 && (ins == 0x32 || ins == 0xD4);
        if (!(iso && (ins == 0xA4 || ins == 0xB0 || ins == 0xD6 || ins == 0xB2 || ins == 0xDC || ins == 0xA2
                || ins == 0x04 || ins == 0x44 || ins == 0xE0 || ins == 0xE4)) && !prop) {
            return null;
        }
        int lc = c.length > 5 ? c[4] & 0xFF : 0;
        byte[] data = Arrays.copyOfRange(c, c.length > 5 ? 5 : 4, c.length > 5 ? Math.min(5 + lc, c.length) : 4);
        int le = c.length == 5 ? c[4] & 0xFF : c.length == 6 + lc ? c[c.length - 1] & 0xFF : 0;
        byte[] out = new byte[0];
        int sw = 0x9000;
        try {
            switch (ins) {
            case 0xA4:
                if (p1 == 0x04 && CardFileSystem.adfIndex(data, 0, data.length) == -1) {
                    return null;
                }
                short f = selectFile(me, p1, data);
                out = (p2 & 0x0C) == 0x0C ? out : CardFileSystem.fcp(f);
                sw = CardFileSystem.deactivated(f) ? 0x6283 : 0x9000;
                break;
            case 0x04:
            case 0x44:
                if (data.length > 0) {
                    selectFile(me, p1, data);
                }
                CardFileSystem.setActivated(me, ins == 0x44);
                break;
            case 0xB0:
            case 0xD6:
                if ((p1 & 0x80) != 0) {
                    CardFileSystem.selectSfi(me, p1 & 0x1F, 0);
                }
                int offset = (p1 & 0x80) != 0 ? p2 : (p1 << 8) | p2;
                if (ins == 0xD6) {
                    CardFileSystem.updateBinary(me, offset, data, 0, data.length);
                    onUpdate(me, me[CardFileSystem.EF], offset, data.length);
                } else {
                    int size = CardFileSystem.binarySize(me);
                    out = new byte[le != 0 ? le : Math.min(256, Math.max(0, size - offset))];
                    if (le == 0 && offset >= size) {
                        throw new CardFileSystem.Error(CardFileSystem.OUT_OF_FILE_BOUNDARIES);
                    }
                    CardFileSystem.readBinary(me, offset, out, 0, out.length);
                }
                break;
            case 0xB2:
            case 0xDC:
                if ((p2 >> 3) != 0) {
                    CardFileSystem.selectSfi(me, p2 >> 3, 0);
                }
                if (ins == 0xDC) {
                    CardFileSystem.updateRecord(me, p1, p2 & 0x07, 0, data, 0, data.length);
                    onUpdate(me, me[CardFileSystem.EF], 0, data.length);
                } else {
                    out = new byte[le != 0 ? le : CardFileSystem.recordLength(me)];
                    CardFileSystem.readRecord(me, p1, p2 & 0x07, 0, out, 0, out.length);
                }
                break;
            case 0xA2:
                boolean enhanced = (p2 & 0x07) == 0x06 && data.length > 2;
                int mode = enhanced ? data[0] & 0x07 : p2 & 0x07;
                if (mode != 0x04 && mode != 0x05) {
                    throw new CardFileSystem.Error(CardFileSystem.INVALID_MODE);
                }
                int start = p1 != 0 || me[CardFileSystem.RECORD] != 0 ? p1
                        : mode == 0x04 ? 1 : CardFileSystem.recordCount(me);
                int[] found = CardFileSystem.search(me, start, mode == 0x04, enhanced ? data[1] & 0xFF : 0,
                        data, enhanced ? 2 : 0, enhanced ? data.length - 2 : data.length);
                out = new byte[found.length];
                for (int i = 0; i < found.length; i++) {
                    out[i] = (byte) found[i];
                }
                break;
            case 0x32:
                out = CardFileSystem.increase(me, data, 0, data.length);
                onUpdate(me, me[CardFileSystem.EF], 0, data.length);
                break;
            case 0xE0:
                CardFileSystem.create(me, data, 0, data.length);
                break;
            case 0xE4:
                if (data.length != 2) {
                    throw new CardFileSystem.Error(CardFileSystem.INVALID_DATA);
                }
                CardFileSystem.delete(me, ((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
                break;
            default: // 0xD4
                CardFileSystem.resize(me, data, 0, data.length);
                break;
            }
        } catch (CardFileSystem.Error e) {
            out = new byte[0];
            sw = switch (e.reason) {
            case CardFileSystem.NO_EF_SELECTED -> 0x6986;
            case CardFileSystem.COMMAND_INCOMPATIBLE -> 0x6981;
            case CardFileSystem.FILE_NOT_FOUND -> 0x6A82;
            case CardFileSystem.REF_DATA_INVALIDATED -> 0x6984;
            case CardFileSystem.OUT_OF_FILE_BOUNDARIES -> 0x6B00;
            case CardFileSystem.OUT_OF_RECORD_BOUNDARIES -> 0x6700;
            case CardFileSystem.RECORD_NOT_FOUND -> 0x6A83;
            case CardFileSystem.INVALID_MODE -> 0x6A86;
            case CardFileSystem.MAX_VALUE_REACHED -> 0x9850;
            case CardFileSystem.FILE_EXISTS -> 0x6A89;
            case CardFileSystem.NOT_ENOUGH_MEMORY_SPACE -> 0x6A84;
            case CardFileSystem.INVALID_DATA -> 0x6A80;
            default -> 0x6F00;
            };
        }
        byte[] r = Arrays.copyOf(out, out.length + 2);
        r[out.length] = (byte) (sw >> 8);
        r[out.length + 1] = (byte) sw;
        return r;
    }

    /** The file update event, for the ME's updates only. */
    private static void onUpdate(short[] ctx, short file, int offset, int length) {
        if (ctx == CardFileSystem.me) {
            CardFileSystem.onExternalFileUpdate(file, offset, length);
        }
    }

    /** SELECT of the ME by P1: 00 FID (no data: the MF), 04 ADF AID, 08 path from MF, 09 from the current DF. */
    private static short selectFile(short[] me, int p1, byte[] data) {
        switch (p1) {
        case 0x00:
            return data.length == 0 ? CardFileSystem.selectFid(me, 0x3F00, 0)
                    : data.length == 2 ? CardFileSystem.selectFid(me, ((data[0] & 0xFF) << 8) | (data[1] & 0xFF), 0)
                    : fail(CardFileSystem.INVALID_DATA);
        case 0x04:
            return CardFileSystem.selectAid(me, data, 0, data.length);
        case 0x08:
        case 0x09:
            return CardFileSystem.selectPath(me, data, 0, data.length, p1 == 0x08, 0);
        default:
            return fail(CardFileSystem.INVALID_MODE);
        }
    }

    private static short fail(short reason) {
        throw new CardFileSystem.Error(reason);
    }

    /** The ME's BIP relay's own commands (host.Bip): sent and printed as the script's. */
    static byte[] exchangeRaw(byte[] command, PrintStream out) {
        return exchange(command, out);
    }

    /** Sends the command and prints it and the response; returns the response. */
    private static byte[] exchange(byte[] command, PrintStream out) {
        out.println("> " + HEX.formatHex(command));
        byte[] r = transmit(command);
        for (byte b : APDUHost.takeProcedureBytes()) {
            out.printf("< %02X%n", b);
        }
        if (r.length == 0) {
            out.println("< mute");
            return r;
        }
        String data = HEX.formatHex(r, 0, r.length - 2);
        out.println("< " + (data.isEmpty() ? "" : data + " ") + HEX.formatHex(r, r.length - 2, r.length));
        return r;
    }

    /**
     * The off-card entity of a GlobalPlatform SCP02 secure channel session, option i=15: session
     * keys derived from the static keys and the card's sequence counter, the card and host
     * cryptograms (full 3DES MAC), and the C-MAC of each command (ISO 9797-1 MAC algorithm 3 over
     * the header with the secure messaging bit set and Lc counting the MAC, chained through an ICV
     * that is the previous C-MAC enciphered under the first half of the session MAC key). At
     * security level 03 the command data is also enciphered (3DES CBC, padding 80 00..) after the
     * C-MAC is computed; in a STORE DATA of DGIs marked enciphered (P1 b7b6 11, b5b4 01) the values
     * of DGIs 8000 to 8FFF are first enciphered under the session DEK (3DES ECB).
     */
    public static final class Scp02 {

        private final byte keyVersion;
        private final byte[] enc;
        private final byte[] mac;
        private final byte[] dek;
        private final byte[] hostChallenge = new byte[8];
        private byte[] sequenceCounter;
        private byte[] cardChallenge;
        private byte[] sessionEnc;
        private byte[] sessionMac;
        private byte[] sessionDek;
        private byte[] icv = new byte[8];
        private int level;

        /** A session to open with these static keys and a random host challenge. */
        public Scp02(byte keyVersion, byte[] enc, byte[] mac, byte[] dek) {
            this.keyVersion = keyVersion;
            this.enc = enc.clone();
            this.mac = mac.clone();
            this.dek = dek.clone();
            new SecureRandom().nextBytes(hostChallenge);
        }

        /** Opens a session from the directive's fields, printing the two commands and responses. */
        static Scp02 open(String[] f, PrintStream out) {
            if (f.length != 5) {
                throw new IllegalArgumentException("usage: scp02 <KVN> <ENC> <MAC> <DEK> <level 01|03>");
            }
            byte[] kvn = HEX.parseHex(f[0]);
            byte[] level = HEX.parseHex(f[4]);
            byte[][] keys = { HEX.parseHex(f[1]), HEX.parseHex(f[2]), HEX.parseHex(f[3]) };
            if (kvn.length != 1 || level.length != 1 || (level[0] != 1 && level[0] != 3)
                    || keys[0].length != 16 || keys[1].length != 16 || keys[2].length != 16) {
                throw new IllegalArgumentException("scp02: a 1-byte KVN, three 16-byte keys and level 01 or 03");
            }
            Scp02 s = new Scp02(kvn[0], keys[0], keys[1], keys[2]);
            byte[] r = exchange(s.initializeUpdate(), out);
            requireSuccess(r, "INITIALIZE UPDATE");
            s.cardResponse(Arrays.copyOf(r, r.length - 2));
            requireSuccess(exchange(s.externalAuthenticate(level[0], s.hostCryptogram()), out), "EXTERNAL AUTHENTICATE");
            return s;
        }

        private static void requireSuccess(byte[] r, String command) {
            if (r[r.length - 2] != (byte) 0x90 || r[r.length - 1] != 0) {
                throw new IllegalStateException("scp02: " + command + " refused");
            }
        }

        /** @return INITIALIZE UPDATE with the key version number and the host challenge */
        public byte[] initializeUpdate() {
            return concat(new byte[] { (byte) 0x80, 0x50, keyVersion, 0, 8 }, hostChallenge, new byte[1]);
        }

        /**
         * Takes the data of the INITIALIZE UPDATE response: derives the session keys from its
         * sequence counter and checks its card cryptogram.
         *
         * @throws IllegalStateException if the response is not SCP02's or the cryptogram is wrong
         */
        public void cardResponse(byte[] data) {
            if (data.length != 28 || data[11] != 2) {
                throw new IllegalStateException("scp02: not an SCP02 INITIALIZE UPDATE response: " + HEX.formatHex(data));
            }
            sequenceCounter = Arrays.copyOfRange(data, 12, 14);
            cardChallenge = Arrays.copyOfRange(data, 14, 20);
            sessionEnc = sessionKey(enc, 0x0182);
            sessionMac = sessionKey(mac, 0x0101);
            sessionDek = sessionKey(dek, 0x0181);
            if (!MessageDigest.isEqual(cryptogram(hostChallenge, sequenceCounter, cardChallenge),
                    Arrays.copyOfRange(data, 20, 28))) {
                throw new IllegalStateException("scp02: wrong card cryptogram");
            }
        }

        /** @return the host cryptogram the card expects */
        public byte[] hostCryptogram() {
            return cryptogram(sequenceCounter, cardChallenge, hostChallenge);
        }

        /**
         * @return EXTERNAL AUTHENTICATE at the security level (01 C-MAC, 03 C-MAC and C-DEC) with
         *         the cryptogram and its C-MAC; the commands wrapped after it get that level
         */
        public byte[] externalAuthenticate(int securityLevel, byte[] cryptogram) {
            byte[] command = macCommand(new byte[] { (byte) 0x84, (byte) 0x82, (byte) securityLevel, 0 }, cryptogram);
            level = securityLevel;
            return command;
        }

        /** @return the command with its C-MAC and, at level 03, its data enciphered */
        public byte[] wrap(byte[] c) {
            int lc = c.length > 5 ? c[4] & 0xFF : 0;
            if (c.length < 4 || (c.length > 5 && c.length != 5 + lc && c.length != 6 + lc)) {
                throw new IllegalArgumentException("not a short command APDU: " + HEX.formatHex(c));
            }
            byte[] data = c.length > 5 ? Arrays.copyOfRange(c, 5, 5 + lc) : new byte[0];
            boolean hasLe = c.length == 5 || c.length == 6 + lc;
            if (c[1] == (byte) 0xE2 && (c[2] & 0x78) == 0x68) {
                data = encipherDgis(data);
            }
            boolean cDec = (level & 0x02) != 0 && data.length > 0;
            if ((cDec ? pad(data).length : data.length) + 8 > 255) {
                throw new IllegalArgumentException("command data too long to wrap: " + HEX.formatHex(c));
            }
            byte[] wrapped = macCommand(new byte[] { (byte) (c[0] | 0x04), c[1], c[2], c[3] }, data);
            if (cDec) {
                byte[] ciphered = des3("DESede/CBC/NoPadding", sessionEnc, pad(data));
                wrapped = concat(Arrays.copyOf(wrapped, 4), new byte[] { (byte) (ciphered.length + 8) }, ciphered,
                        Arrays.copyOfRange(wrapped, wrapped.length - 8, wrapped.length));
            }
            return hasLe ? concat(wrapped, new byte[] { c[c.length - 1] }) : wrapped;
        }

        /** Header, Lc counting the C-MAC, data, C-MAC; the next ICV is this C-MAC enciphered. */
        private byte[] macCommand(byte[] header, byte[] data) {
            byte[] command = concat(header, new byte[] { (byte) (data.length + 8) }, data);
            byte[] input = command.clone();
            input[0] &= (byte) 0xFC;
            byte[] k1 = Arrays.copyOf(sessionMac, 8);
            byte[] chain = crypt("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, k1, icv, pad(input));
            byte[] last = Arrays.copyOfRange(chain, chain.length - 8, chain.length);
            last = crypt("DES/ECB/NoPadding", Cipher.DECRYPT_MODE, Arrays.copyOfRange(sessionMac, 8, 16), null, last);
            byte[] cMac = crypt("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, k1, null, last);
            icv = crypt("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, k1, null, cMac);
            return concat(command, cMac);
        }

        /** Enciphers the values of DGIs 8000 to 8FFF under the session DEK. */
        private byte[] encipherDgis(byte[] data) {
            byte[] out = data.clone();
            for (int i = 0; i + 3 <= out.length;) {
                int dgi = ((out[i] & 0xFF) << 8) | (out[i + 1] & 0xFF);
                int len = out[i + 2] & 0xFF;
                if (i + 3 + len > out.length || ((dgi & 0xF000) == 0x8000 && len % 8 != 0)) {
                    throw new IllegalArgumentException("STORE DATA: DGI " + Integer.toHexString(dgi) + " malformed");
                }
                if ((dgi & 0xF000) == 0x8000) {
                    byte[] v = des3("DESede/ECB/NoPadding", sessionDek, Arrays.copyOfRange(out, i + 3, i + 3 + len));
                    System.arraycopy(v, 0, out, i + 3, len);
                }
                i += 3 + len;
            }
            return out;
        }

        private byte[] sessionKey(byte[] key, int constant) {
            byte[] d = new byte[16];
            d[0] = (byte) (constant >> 8);
            d[1] = (byte) constant;
            d[2] = sequenceCounter[0];
            d[3] = sequenceCounter[1];
            return des3("DESede/CBC/NoPadding", key, d);
        }

        /** Full 3DES MAC (CBC, zero ICV, padding 80 00..) under the session ENC key. */
        private byte[] cryptogram(byte[]... parts) {
            byte[] c = des3("DESede/CBC/NoPadding", sessionEnc, pad(concat(parts)));
            return Arrays.copyOfRange(c, c.length - 8, c.length);
        }

        private static byte[] des3(String transformation, byte[] key16, byte[] data) {
            byte[] key24 = concat(key16, Arrays.copyOf(key16, 8));
            return crypt(transformation, Cipher.ENCRYPT_MODE, key24,
                    transformation.contains("CBC") ? new byte[8] : null, data);
        }

        private static byte[] crypt(String transformation, int mode, byte[] key, byte[] iv, byte[] data) {
            try {
                Cipher c = Cipher.getInstance(transformation);
                SecretKeySpec k = new SecretKeySpec(key, key.length == 8 ? "DES" : "DESede");
                if (iv == null) {
                    c.init(mode, k);
                } else {
                    c.init(mode, k, new IvParameterSpec(iv));
                }
                return c.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /** ISO 9797-1 padding method 2: 80, then 00 up to a multiple of 8 bytes. */
        private static byte[] pad(byte[] data) {
            byte[] p = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
            p[data.length] = (byte) 0x80;
            return p;
        }
    }
}
