// Stands in for the chip's CAT (card application toolkit) runtime: the toolkit registry of each
// applet (from the toolkit parameters of its install, ETSI TS 102 226: priority, timers, menu entries,
// TARs, services), the dispatch of toolkit events to processToolkit in the applet's context (SIM-API
// applets get the byte event, UICC-API applets the short event) and the proactive sessions as an ME
// sees them (ETSI TS 102 221 / 102 223): TERMINAL PROFILE, ENVELOPE, STATUS, FETCH, TERMINAL
// RESPONSE. The processing of an event runs on a thread of the card's own; a proactive command's
// send() parks it until the TERMINAL RESPONSE, so that the command that started the processing is
// answered 91xx and the ME's FETCH gets the command.
package com.caltevio.uicc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.sun.javacard.impl.NativeMethodsHost;

import javacard.framework.JCSystem;

public final class CatRuntime {

    // toolkit events (ETSI TS 102 241, GSM 03.19)
    static final short EVENT_PROFILE_DOWNLOAD = 1;
    static final short EVENT_FORMATTED_SMS_PP_ENV = 2;
    static final short EVENT_UNFORMATTED_SMS_PP_ENV = 3;
    static final short EVENT_UNFORMATTED_SMS_CB = 4;
    static final short EVENT_MENU_SELECTION = 7;
    static final short EVENT_MENU_SELECTION_HELP_REQUEST = 8;
    static final short EVENT_CALL_CONTROL_BY_NAA = 9;
    static final short EVENT_MO_SHORT_MESSAGE_CONTROL_BY_NAA = 10;
    static final short EVENT_TIMER_EXPIRATION = 11;
    static final short EVENT_EVENT_DOWNLOAD_MT_CALL = 12;
    static final short EVENT_STATUS_COMMAND = 19;
    static final short EVENT_PROACTIVE_HANDLER_AVAILABLE = 123;
    static final short EVENT_EXTERNAL_FILE_UPDATE = 124;
    static final short EVENT_FIRST_COMMAND_AFTER_ATR = 127;
    static final short EVENT_UNRECOGNIZED_ENVELOPE = -1;

    // ToolkitException reasons
    static final short HANDLER_NOT_AVAILABLE = 2;
    static final short EVENT_NOT_SUPPORTED = 6;
    static final short ALLOWED_LENGTH_EXCEEDED = 8;
    static final short NO_TIMER_AVAILABLE = 9;
    static final short REGISTRY_ERROR = 10;
    static final short INVALID_TIMER_ID = 11;
    static final short NO_SERVICE_ID_AVAILABLE = 12;
    static final short EVENT_NOT_ALLOWED = 13;

    static final byte UICC = 0;
    static final byte SIM = 1;

    /** The poll interval the runtime asks for when an applet requests the system duration (-1). */
    static final int SYSTEM_POLL_SECONDS = 30;

    static final byte ENVELOPE = 16, ENVELOPE_RESPONSE = 17, PROACTIVE = 18, PROACTIVE_RESPONSE = 19;

    /** A menu entry slot of an applet's toolkit parameters. */
    static final class MenuEntry {
        int position;
        byte id;
        boolean used;
        boolean enabled;
        byte[] text;
        byte nextAction;
        boolean help;
        /** TS 102 223 text formatting: position, length, mode, colour; or null. */
        byte[] textAttribute;
    }

    /** An applet's toolkit registry entry. */
    static final class Entry {
        final byte appId;
        Object applet;
        byte type = UICC;
        int priority = 0xFF;
        int maxTimers;
        int maxMenuText = 0xFF;
        int maxServices;
        final List<MenuEntry> menu = new ArrayList<>();
        final List<byte[]> tars = new ArrayList<>();
        final TreeSet<Short> events = new TreeSet<>();
        final TreeSet<Byte> timers = new TreeSet<>();
        final TreeSet<Byte> services = new TreeSet<>();
        final List<byte[]> fileLists = new ArrayList<>();
        short poll;

        Entry(byte appId) {
            this.appId = appId;
        }
    }

    /** The registry; persistent across power cycles. */
    static final Map<Byte, Entry> registry = new TreeMap<>();

    // ---- the session of one power-up ----
    private static byte[] profile = new byte[0];
    private static boolean firstCommand;
    /** The proactive command waiting for FETCH / TERMINAL RESPONSE (D0 TLV), or null. */
    private static byte[] pending;
    private static boolean fetched;
    /** The card thread parked in send(), or null. */
    private static Worker session;
    /** The ENVELOPE response posted by an applet: data, then true for 9000, false for 6200. */
    private static byte[] posted;
    private static boolean postedOk;
    private static int generation;

    private static final Object LOCK = new Object();

    private CatRuntime() {
    }

    /** Ends the processing of a card thread when the card is reset under it. */
    static final class CardReset extends Error {
        private static final long serialVersionUID = 1L;

        CardReset() {
            super("card reset", null, false, false);
        }
    }

    /** A card thread running one piece of toolkit processing. */
    static final class Worker extends Thread {
        final Runnable task;
        final int gen;
        volatile boolean done;
        volatile boolean parked;
        byte[] response;

        Worker(Runnable task, int gen) {
            this.task = task;
            this.gen = gen;
            setDaemon(true);
            setName("card toolkit " + gen);
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (CardReset r) {
                // the card was reset: this processing is gone
            } finally {
                synchronized (LOCK) {
                    done = true;
                    LOCK.notifyAll();
                }
            }
        }
    }

    // ---- terminal side ----

    /** Power-up: a new session; the registry stays. A card thread still parked is ended. */
    public static void powerUp() {
        endMute();
        synchronized (LOCK) {
            generation++;
            profile = new byte[0];
            firstCommand = true;
            pending = null;
            fetched = false;
            session = null;
            LOCK.notifyAll();
        }
    }

    /**
     * Processes a command addressed to the toolkit runtime: TERMINAL PROFILE (80 10), ENVELOPE
     * (80 C2), FETCH (80 12), TERMINAL RESPONSE (80 14), STATUS (80 F2). The terminal has called
     * firstCommandAfterAtr before.
     *
     * @return the response (data and status word), or null for a command that is not the toolkit's
     */
    public static byte[] command(byte[] apdu) {
        // the toolkit commands have CLA 80 and, but STATUS, P1 P2 00 00 (TS 102 221)
        if (apdu.length < 4 || apdu[0] != (byte) 0x80 || (apdu[1] != (byte) 0xF2 && (apdu[2] != 0 || apdu[3] != 0))) {
            return null;
        }
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        switch (apdu[1]) {
        case 0x10:
            return terminalProfile(data);
        case (byte) 0xC2:
            return envelope(data);
        case 0x12:
            return fetch();
        case 0x14:
            return terminalResponse(data);
        case (byte) 0xF2:
            return status();
        default:
            return null;
        }
    }

    /** The response of a command the runtime did not answer: 9000 becomes 91xx while a command is pending. */
    public static byte[] response(byte[] r) {
        if (pending != null && !fetched && r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0) {
            r[r.length - 2] = (byte) 0x91;
            r[r.length - 1] = (byte) pending.length;
        }
        return r;
    }

    private static byte[] sw(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return response(r);
    }

    private static byte[] terminalProfile(byte[] data) {
        profile = data.clone();
        run(() -> {
            dispatchAll(EVENT_PROFILE_DOWNLOAD);
            systemCommands();
        });
        return sw(new byte[0], 0x9000);
    }

    private static byte[] status() {
        run(() -> dispatchAll(EVENT_STATUS_COMMAND));
        return sw(new byte[0], 0x9000);
    }

    private static byte[] fetch() {
        if (pending == null || fetched) {
            // no proactive command pending
            return sw(new byte[0], 0x6985);
        }
        fetched = true;
        return sw(pending, 0x9000);
    }

    private static byte[] terminalResponse(byte[] data) {
        Worker w = session;
        if (!fetched) {
            return sw(new byte[0], 0x6985);
        }
        if (w == null) {
            // a command that no card thread waits for (sendUnattended)
            synchronized (LOCK) {
                pending = null;
                fetched = false;
            }
            freed();
            return sw(new byte[0], 0x9000);
        }
        synchronized (LOCK) {
            w.response = data;
            w.parked = false;
            pending = null;
            fetched = false;
            session = null;
            LOCK.notifyAll();
        }
        await(w);
        if (w.done && session == null && pending == null) {
            freed();
        }
        return sw(new byte[0], 0x9000);
    }

    private static byte[] envelope(byte[] data) {
        if (data.length < 2) {
            return sw(new byte[0], 0x6700);
        }
        byte tag = data[0];
        int vOff = (data[1] & 0xFF) == 0x81 ? 3 : 2;
        int vLen = vOff == 3 ? data[2] & 0xFF : data[1] & 0xFF;
        if (vOff + vLen > data.length) {
            return sw(new byte[0], 0x6700);
        }
        posted = null;
        run(() -> {
            CatTlv.Buffer env = CatTlv.buffer(ENVELOPE);
            env.set(data, vOff, vLen);
            env.tag = tag;
            CatTlv.clear(ENVELOPE_RESPONSE);
            routeEnvelope(tag, env);
        });
        byte[] p = posted;
        return p == null ? sw(new byte[0], 0x9000) : sw(p, postedOk ? 0x9000 : 0x6200);
    }

    // ---- card threads ----

    /** Runs the processing on a card thread until it ends or parks in send(). */
    private static void run(Runnable task) {
        Worker w;
        synchronized (LOCK) {
            w = new Worker(task, generation);
        }
        w.start();
        await(w);
    }

    /** Waits until the card thread ends or parks; the caller's context is then restored. */
    private static void await(Worker w) {
        byte ctx = NativeMethodsHost.getCurrentContext();
        synchronized (LOCK) {
            long deadline = System.currentTimeMillis() + MUTE_MILLIS;
            while (!w.done && !w.parked) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    // the processing neither ends nor sends: the card is mute
                    mute = w;
                    break;
                }
                try {
                    LOCK.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        NativeMethodsHost.setCurrentSpace(ctx);
    }

    // Added for the HTTPS admin session (the GP HTTP administration request registers
    // EVENT_PROACTIVE_HANDLER_AVAILABLE while the handler is free): the event is then raised once
    // the command in progress has ended (requestAvailable, afterCommand).
    private static boolean availableRequested;

    static void requestAvailable(short event) {
        if (event == EVENT_PROACTIVE_HANDLER_AVAILABLE && session == null && pending == null) {
            availableRequested = true;
        }
    }

    /** After a command of the runtime: the requested EVENT_PROACTIVE_HANDLER_AVAILABLE. */
    public static void afterCommand() {
        if (availableRequested) {
            availableRequested = false;
            if (session == null && pending == null) {
                freed();
            }
        }
    }

    /** The proactive handler is free again: EVENT_PROACTIVE_HANDLER_AVAILABLE to its registrants. */
    private static void freed() {
        for (Entry e : registry.values()) {
            if (e.applet != null && e.events.contains(EVENT_PROACTIVE_HANDLER_AVAILABLE)) {
                run(() -> dispatchAll(EVENT_PROACTIVE_HANDLER_AVAILABLE));
                return;
            }
        }
    }

    /**
     * On the card thread: the proactive command is pending until the ME's TERMINAL RESPONSE, which
     * is returned.
     */
    static byte[] sendCommand(byte[] command) {
        if (!(Thread.currentThread() instanceof Worker)) {
            // a proactive command is sent only in the processing of a toolkit event
            fail(HANDLER_NOT_AVAILABLE);
        }
        Worker w = (Worker) Thread.currentThread();
        byte ctx = NativeMethodsHost.getCurrentContext();
        synchronized (LOCK) {
            if (session != null || pending != null || w.gen != generation) {
                fail(HANDLER_NOT_AVAILABLE);
            }
            pending = command;
            fetched = false;
            session = w;
            w.response = null;
            w.parked = true;
            LOCK.notifyAll();
            while (w.response == null) {
                if (w.gen != generation) {
                    throw new CardReset();
                }
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    throw new CardReset();
                }
            }
        }
        NativeMethodsHost.setCurrentSpace(ctx);
        return w.response;
    }

    /**
     * A proactive command that no processing waits for (a browser's DISPLAY TEXT): pending for the
     * ME's FETCH; its TERMINAL RESPONSE only ends it.
     */
    static void sendUnattended(byte[] command) {
        synchronized (LOCK) {
            if (session != null || pending != null) {
                fail(HANDLER_NOT_AVAILABLE);
            }
            pending = command;
            fetched = false;
        }
    }

    // ---- dispatch ----

    private static List<Entry> byPriority() {
        List<Entry> l = new ArrayList<>();
        for (Entry e : registry.values()) {
            if (e.applet != null) {
                l.add(e);
            }
        }
        l.sort((a, b) -> a.priority != b.priority ? Integer.compare(a.priority, b.priority) : Integer.compare(a.appId, b.appId));
        return l;
    }

    /** The event to every applet registered for it, in priority order. */
    static void dispatchAll(short event) {
        for (Entry e : byPriority()) {
            if (e.events.contains(event)) {
                dispatch(e, event);
            }
        }
    }

    /** processToolkit of the applet, in its context; what it throws ends its processing only. */
    static void dispatch(Entry e, short event) {
        byte saved = NativeMethodsHost.getCurrentContext();
        NativeMethodsHost.setCurrentSpace(e.appId);
        try {
            if (e.type == SIM) {
                ((sim.toolkit.ToolkitInterface) e.applet).processToolkit((byte) event);
            } else {
                ((uicc.toolkit.ToolkitInterface) e.applet).processToolkit(event);
            }
        } catch (CardReset r) {
            throw r;
        } catch (RuntimeException ex) {
            // as on the chip: an exception ends the applet's processing of the event
        } finally {
            if (JCSystem.getTransactionDepth() != 0) {
                JCSystem.abortTransaction();
            }
            NativeMethodsHost.setCurrentSpace(saved);
        }
    }

    /** ENVELOPE routing by its BER tag. */
    private static void routeEnvelope(byte tag, CatTlv.Buffer env) {
        switch (tag) {
        case (byte) 0xD1: // SMS-PP download
            smsPP(env);
            break;
        case (byte) 0xD2: // cell broadcast download
            dispatchAll(EVENT_UNFORMATTED_SMS_CB);
            break;
        case (byte) 0xD3: { // menu selection: the owner of the item
            int item = env.find((byte) 0x10, 1);
            if (item < 0 || env.valueLength(item) < 1) {
                return;
            }
            byte id = env.data[env.offset + env.valueOffset(item)];
            short event = env.find((byte) 0x15, 1) >= 0 ? EVENT_MENU_SELECTION_HELP_REQUEST : EVENT_MENU_SELECTION;
            for (Entry e : byPriority()) {
                for (MenuEntry m : e.menu) {
                    if (m.used && m.enabled && m.id == id && e.events.contains(event)) {
                        dispatch(e, event);
                        return;
                    }
                }
            }
            break;
        }
        case (byte) 0xD4: // call control
            dispatchFirst(EVENT_CALL_CONTROL_BY_NAA);
            break;
        case (byte) 0xD5: // MO short message control
            dispatchFirst(EVENT_MO_SHORT_MESSAGE_CONTROL_BY_NAA);
            break;
        case (byte) 0xD6: { // event download: the event of the list's code
            int list = env.find((byte) 0x19, 1);
            if (list < 0 || env.valueLength(list) < 1) {
                return;
            }
            int code = env.at(env.valueOffset(list));
            dispatchAll((short) (code <= 6 ? EVENT_EVENT_DOWNLOAD_MT_CALL + code : 13 + code));
            break;
        }
        case (byte) 0xD7: { // timer expiration: the owner of the timer
            int t = env.find((byte) 0x24, 1);
            if (t < 0 || env.valueLength(t) < 1) {
                return;
            }
            byte id = env.data[env.offset + env.valueOffset(t)];
            for (Entry e : byPriority()) {
                if (e.timers.contains(id)) {
                    dispatch(e, EVENT_TIMER_EXPIRATION);
                    return;
                }
            }
            break;
        }
        default:
            dispatchAll(EVENT_UNRECOGNIZED_ENVELOPE);
        }
    }

    private static void dispatchFirst(short event) {
        for (Entry e : byPriority()) {
            if (e.events.contains(event)) {
                dispatch(e, event);
                return;
            }
        }
    }

    /**
     * SMS-PP download: a secured packet (user data header with IEI 70, TS 102 225) is formatted and
     * goes to the applet of its TAR; any other message is unformatted and goes to every applet
     * registered for it.
     */
    private static void smsPP(CatTlv.Buffer env) {
        int tpdu = env.find((byte) 0x0B, 1);
        if (tpdu < 0) {
            return;
        }
        int ud = userData(env, tpdu);
        int first = env.at(env.valueOffset(tpdu));
        if (ud >= 0 && (first & 0x40) != 0 && env.at(ud) >= 1 && env.at(ud + 1) == 0x70) {
            int udhl = env.at(ud);
            // after the header: CPL(2) CHL(1) SPI(2) KIc(1) KID(1) TAR(3)
            int tar = ud + 1 + udhl + 7;
            byte[] t = Arrays.copyOfRange(env.data, env.offset + tar, env.offset + tar + 3);
            for (Entry e : byPriority()) {
                if (e.events.contains(EVENT_FORMATTED_SMS_PP_ENV)) {
                    for (byte[] r : e.tars) {
                        if (Arrays.equals(r, t)) {
                            if (verifySms(env, ud, e) != SecuredPacket.POR_OK) {
                                return;
                            }
                            dispatch(e, EVENT_FORMATTED_SMS_PP_ENV);
                            return;
                        }
                    }
                }
            }
            return;
        }
        dispatchAll(EVENT_UNFORMATTED_SMS_PP_ENV);
    }

    /** Offset (in the buffer) of the TP-UD of the SMS-DELIVER TPDU TLV (after TP-UDL), or -1. */
    private static int userData(CatTlv.Buffer env, int tpdu) {
        int v = env.valueOffset(tpdu);
        int oaDigits = env.at(v + 1);
        int udl = v + 1 + 2 + (oaDigits + 1) / 2 + 1 + 1 + 7;
        return udl + 1 <= v + env.valueLength(tpdu) ? udl + 1 : -1;
    }

    /** Offset (in the buffer) of the TP-UDL of the first SMS TPDU TLV, which becomes the current TLV. */
    static int tpudl(byte id) {
        CatTlv.Buffer env = CatTlv.buffer(id);
        int tpdu = env.find((byte) 0x0B, 1);
        if (tpdu < 0) {
            fail(CatTlv.UNAVAILABLE_ELEMENT);
        }
        env.current = tpdu;
        return userData(env, tpdu) - 1;
    }

    /** The system proactive commands that the registry implies, after PROFILE DOWNLOAD. */
    private static void systemCommands() {
        // SET UP MENU: the enabled menu entries, in the order of their positions
        List<MenuEntry> items = new ArrayList<>();
        for (Entry e : byPriority()) {
            for (MenuEntry m : e.menu) {
                if (m.used && m.enabled) {
                    items.add(m);
                }
            }
        }
        if (!items.isEmpty()) {
            items.sort((a, b) -> Integer.compare(a.position, b.position));
            CatTlv.Buffer c = new CatTlv.Buffer();
            boolean help = false;
            boolean next = false;
            for (MenuEntry m : items) {
                help |= m.help;
                next |= m.nextAction != 0;
            }
            header(c, 0x25, help ? 0x80 : 0x00, 0x82);
            c.appendTLV((byte) 0x85);
            byte[] actions = new byte[items.size()];
            for (int i = 0; i < items.size(); i++) {
                c.appendTLV((byte) 0x8F, new byte[] { items.get(i).id }, items.get(i).text);
                actions[i] = items.get(i).nextAction;
            }
            if (next) {
                c.appendTLV((byte) 0x18, actions);
            }
            // Item text attribute list: one text formatting per item, none (zeros) for an item without
            byte[] attributes = new byte[4 * items.size()];
            boolean formatted = false;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).textAttribute != null) {
                    System.arraycopy(items.get(i).textAttribute, 0, attributes, 4 * i, 4);
                    formatted = true;
                }
            }
            if (formatted) {
                c.appendTLV((byte) 0xD1, attributes);
            }
            sendCommand(wrap(c));
        }
        // SET UP EVENT LIST: the event download events registered
        TreeSet<Integer> codes = new TreeSet<>();
        int poll = 0;
        for (Entry e : byPriority()) {
            for (short ev : e.events) {
                if (ev >= EVENT_EVENT_DOWNLOAD_MT_CALL && ev <= 18) {
                    codes.add(ev - EVENT_EVENT_DOWNLOAD_MT_CALL);
                } else if (ev >= 20 && ev <= 29) {
                    codes.add(ev - 13);
                }
            }
            int p = e.poll == -1 ? SYSTEM_POLL_SECONDS : e.poll;
            if (p > 0 && (poll == 0 || p < poll)) {
                poll = p;
            }
        }
        if (!codes.isEmpty()) {
            CatTlv.Buffer c = new CatTlv.Buffer();
            header(c, 0x05, 0x00, 0x82);
            byte[] list = new byte[codes.size()];
            int i = 0;
            for (int code : codes) {
                list[i++] = (byte) code;
            }
            c.appendTLV((byte) 0x99, list);
            sendCommand(wrap(c));
        }
        // POLL INTERVAL: the shortest requested, in seconds
        if (poll > 0) {
            CatTlv.Buffer c = new CatTlv.Buffer();
            header(c, 0x03, 0x00, 0x82);
            c.appendTLV((byte) 0x84, CatTlv.bytes(0x01, Math.min(poll, 255)));
            sendCommand(wrap(c));
        }
    }

    /** Command details (number 1) and device identities (UICC to the destination). */
    static void header(CatTlv.Buffer b, int type, int qualifier, int destination) {
        b.clear();
        b.appendTLV((byte) 0x81, CatTlv.bytes(0x01, type, qualifier));
        b.appendTLV((byte) 0x82, CatTlv.bytes(0x81, destination));
    }

    /** The proactive command: the buffer's TLV list in a D0 BER-TLV. */
    static byte[] wrap(CatTlv.Buffer b) {
        byte[] list = b.bytes();
        byte[] head = list.length > 127 ? CatTlv.bytes(0xD0, 0x81, list.length) : CatTlv.bytes(0xD0, list.length);
        byte[] r = Arrays.copyOf(head, head.length + list.length);
        System.arraycopy(list, 0, r, head.length, list.length);
        return r;
    }

    // ---- natives: proactive commands and their responses ----

    /** initHandlerBuffer: the handler is handed out again; the proactive one only while it is free. */
    static void initHandlerBuffer(byte id) {
        CatTlv.buffer(id);
        if (id == PROACTIVE && session != null && session != Thread.currentThread()) {
            fail(HANDLER_NOT_AVAILABLE);
        }
    }

    static byte send() {
        CatTlv.Buffer p = CatTlv.buffer(PROACTIVE);
        byte[] tr = sendCommand(wrap(p));
        CatTlv.Buffer r = CatTlv.buffer(PROACTIVE_RESPONSE);
        r.set(tr, 0, tr.length);
        return getGeneralResult();
    }

    static void post(boolean ok) {
        CatTlv.Buffer r = CatTlv.buffer(ENVELOPE_RESPONSE);
        if (posted == null) {
            posted = r.bytes();
            postedOk = ok;
        }
    }

    static void postAsBERTLV(boolean ok, byte tag) {
        CatTlv.Buffer r = CatTlv.buffer(ENVELOPE_RESPONSE);
        if (posted == null) {
            CatTlv.Buffer w = new CatTlv.Buffer();
            byte[] list = r.bytes();
            w.appendTLV(tag, list);
            posted = w.bytes();
            postedOk = ok;
        }
    }

    static byte getGeneralResult() {
        CatTlv.Buffer r = CatTlv.buffer(PROACTIVE_RESPONSE);
        int res = r.find((byte) 0x03, 1);
        if (res < 0 || r.valueLength(res) < 1) {
            fail(CatTlv.UNAVAILABLE_ELEMENT);
        }
        return (byte) r.at(r.valueOffset(res));
    }

    /** The Text String TLV (0D) of the TERMINAL RESPONSE: offset of its value, which is DCS then text. */
    static int textString() {
        CatTlv.Buffer r = CatTlv.buffer(PROACTIVE_RESPONSE);
        int t = r.find((byte) 0x0D, 1);
        if (t < 0 || r.valueLength(t) < 1) {
            fail(CatTlv.UNAVAILABLE_ELEMENT);
        }
        return t;
    }

    static int result() {
        CatTlv.Buffer r = CatTlv.buffer(PROACTIVE_RESPONSE);
        int t = r.find((byte) 0x03, 1);
        if (t < 0) {
            fail(CatTlv.UNAVAILABLE_ELEMENT);
        }
        return t;
    }

    // ---- natives: the registry ----

    /** The registry entry of the current context. */
    static Entry current() {
        Entry e = registry.get(NativeMethodsHost.getCurrentContext());
        if (e == null) {
            fail(REGISTRY_ERROR);
        }
        return e;
    }

    /** Throws the ToolkitException of the current applet's API (SIM or UICC). */
    static void fail(short reason) {
        Entry e = registry.get(NativeMethodsHost.getCurrentContext());
        if (e != null && e.type == SIM) {
            sim.toolkit.ToolkitException.throwIt(reason);
        }
        uicc.toolkit.ToolkitException.throwIt(reason);
    }

    /**
     * Toolkit parameters of an install: tag EA holds the DO 80 (UICC Toolkit Application specific
     * parameters), tag CA (and any other) the fields themselves: priority, maximum number of
     * timers, maximum menu entry text length, number of menu entries, then position and
     * identifier of each, maximum number of channels, minimum security level (LV), TARs (LV),
     * maximum number of services.
     */
    static void registerToolkitApplet(byte appId, byte[] buf, short off, short len, byte installTag) {
        Entry e = new Entry(appId);
        int i = off;
        int end = off + len;
        if (installTag == (byte) 0xEA && len >= 2 && buf[off] == (byte) 0x80) {
            i = off + 2;
            end = Math.min(end, i + (buf[off + 1] & 0xFF));
        }
        if (i + 4 <= end) {
            e.priority = buf[i++] & 0xFF;
            e.maxTimers = buf[i++] & 0xFF;
            e.maxMenuText = buf[i++] & 0xFF;
            int entries = buf[i++] & 0xFF;
            for (int n = 0; n < entries && i + 2 <= end; n++) {
                MenuEntry m = new MenuEntry();
                m.position = buf[i++] & 0xFF;
                m.id = buf[i++];
                e.menu.add(m);
            }
            if (i < end) {
                i++; // maximum number of channels
            }
            if (i < end) {
                i += 1 + (buf[i] & 0xFF); // minimum security level
            }
            if (i < end) {
                int tl = buf[i++] & 0xFF;
                for (int n = 0; n + 3 <= tl && i + n + 3 <= end; n += 3) {
                    e.tars.add(Arrays.copyOfRange(buf, i + n, i + n + 3));
                }
                i += tl;
            }
            if (i < end) {
                e.maxServices = buf[i] & 0xFF;
            }
        }
        registry.put(appId, e);
    }

    /** A toolkit applet installed without toolkit parameters: no menu entries, timers or services. */
    static void registerWithoutParam(byte appId) {
        Entry e = registry.get(appId);
        if (e == null || e.applet != null) {
            registry.put(appId, new Entry(appId));
        }
    }

    static void setToolkitInterface(Object applet, byte type, byte appId) {
        Entry e = registry.get(appId);
        if (e == null) {
            e = new Entry(appId);
            registry.put(appId, e);
        }
        e.applet = applet;
        e.type = type;
    }

    static boolean isToolkitApplet(byte ctx) {
        return registry.containsKey(ctx);
    }

    static void setEvent(short event) {
        Entry e = current();
        switch (event) {
        case EVENT_MENU_SELECTION:
        case EVENT_MENU_SELECTION_HELP_REQUEST:
        case EVENT_TIMER_EXPIRATION:
        case EVENT_STATUS_COMMAND:
        case EVENT_EXTERNAL_FILE_UPDATE:
            fail(EVENT_NOT_ALLOWED);
            break;
        case EVENT_FORMATTED_SMS_PP_ENV:
            if (e.tars.isEmpty()) {
                fail(EVENT_NOT_SUPPORTED);
            }
            break;
        default:
            if ((event < 1 || event > 29) && event != EVENT_UNRECOGNIZED_ENVELOPE
                    && event != EVENT_PROACTIVE_HANDLER_AVAILABLE && event != EVENT_FIRST_COMMAND_AFTER_ATR) {
                fail(EVENT_NOT_SUPPORTED);
            }
        }
        e.events.add(event);
    }

    static void setEventList(Object list, short off, short len, boolean shorts) {
        for (int i = off; i < off + len; i++) {
            setEvent(shorts ? ((short[]) list)[i] : ((byte[]) list)[i]);
        }
    }

    static void clearEvent(short event) {
        Entry e = current();
        if (event == EVENT_MENU_SELECTION || event == EVENT_MENU_SELECTION_HELP_REQUEST
                || event == EVENT_TIMER_EXPIRATION || event == EVENT_STATUS_COMMAND || event == EVENT_EXTERNAL_FILE_UPDATE) {
            fail(EVENT_NOT_ALLOWED);
        }
        e.events.remove(event);
    }

    static boolean isEventSet(short event) {
        Entry e = registry.get(NativeMethodsHost.getCurrentContext());
        return e != null && e.events.contains(event);
    }

    private static MenuEntry menuEntry(byte id) {
        for (MenuEntry m : current().menu) {
            if (m.used && m.id == id) {
                return m;
            }
        }
        fail(CatTlv.BAD_INPUT_PARAMETER);
        return null;
    }

    /** The first free menu entry slot of the applet takes the text; its identifier is returned. */
    static byte initMenuEntry(byte[] text, short off, short len, byte nextAction, boolean help, byte iconQualifier, short icon) {
        Entry e = current();
        byte[] t = CatTlv.slice(text, off, len);
        for (MenuEntry m : e.menu) {
            if (!m.used) {
                if (len > e.maxMenuText) {
                    fail(ALLOWED_LENGTH_EXCEEDED);
                }
                if (m.id == 0) {
                    m.id = freeItemId();
                }
                m.used = true;
                m.enabled = true;
                m.text = t;
                m.nextAction = nextAction;
                m.help = help;
                e.events.add(EVENT_MENU_SELECTION);
                if (help) {
                    e.events.add(EVENT_MENU_SELECTION_HELP_REQUEST);
                }
                return m.id;
            }
        }
        fail(REGISTRY_ERROR);
        return 0;
    }

    private static byte freeItemId() {
        TreeSet<Byte> used = new TreeSet<>();
        for (Entry e : registry.values()) {
            for (MenuEntry m : e.menu) {
                used.add(m.id);
            }
        }
        for (byte id = 1; id > 0; id++) {
            if (!used.contains(id)) {
                return id;
            }
        }
        fail(REGISTRY_ERROR);
        return 0;
    }

    static void changeMenuEntry(byte id, byte[] text, short off, short len, byte nextAction, boolean help, byte iconQualifier, short icon) {
        MenuEntry m = menuEntry(id);
        if (len > current().maxMenuText) {
            fail(ALLOWED_LENGTH_EXCEEDED);
        }
        m.text = CatTlv.slice(text, off, len);
        m.nextAction = nextAction;
        m.help = help;
    }

    /**
     * The text attribute of a menu entry, for the next SET UP MENU: one text formatting (4 bytes),
     * or none (no bytes).
     */
    static void setMenuEntryTextAttribute(byte id, byte[] attribute, short off, short len) {
        MenuEntry m = menuEntry(id);
        if (len != 4 && len != 0) {
            fail(CatTlv.BAD_INPUT_PARAMETER);
        }
        m.textAttribute = len == 0 ? null : CatTlv.slice(attribute, off, len);
    }

    static void enableMenuEntry(byte id, boolean enabled) {
        menuEntry(id).enabled = enabled;
    }

    static byte allocateTimer() {
        Entry e = current();
        if (e.timers.size() >= e.maxTimers) {
            fail(NO_TIMER_AVAILABLE);
        }
        // timer identifiers 1 to 8, card-wide
        for (byte t = 1; t <= 8; t++) {
            boolean free = true;
            for (Entry o : registry.values()) {
                free &= !o.timers.contains(t);
            }
            if (free) {
                e.timers.add(t);
                e.events.add(EVENT_TIMER_EXPIRATION);
                return t;
            }
        }
        fail(NO_TIMER_AVAILABLE);
        return 0;
    }

    static void releaseTimer(byte t) {
        Entry e = current();
        if (!e.timers.remove(t)) {
            fail(INVALID_TIMER_ID);
        }
        if (e.timers.isEmpty()) {
            e.events.remove(EVENT_TIMER_EXPIRATION);
        }
    }

    /** 0 stops polling, -1 asks for the system duration; polling registers EVENT_STATUS_COMMAND. */
    static void requestPollInterval(short duration) {
        Entry e = current();
        if (duration < -1) {
            fail(CatTlv.BAD_INPUT_PARAMETER);
        }
        e.poll = duration;
        if (duration == 0) {
            e.events.remove(EVENT_STATUS_COMMAND);
        } else {
            e.events.add(EVENT_STATUS_COMMAND);
        }
    }

    static short getPollInterval() {
        Entry e = registry.get(NativeMethodsHost.getCurrentContext());
        return e == null ? 0 : e.poll;
    }

    static byte allocateServiceIdentifier() {
        Entry e = current();
        if (e.services.size() >= e.maxServices) {
            fail(NO_SERVICE_ID_AVAILABLE);
        }
        // service identifiers 0 to 7, card-wide
        for (byte s = 0; s <= 7; s++) {
            boolean free = true;
            for (Entry o : registry.values()) {
                free &= !o.services.contains(s);
            }
            if (free) {
                e.services.add(s);
                return s;
            }
        }
        fail(NO_SERVICE_ID_AVAILABLE);
        return 0;
    }

    static void releaseServiceIdentifier(byte s) {
        if (!current().services.remove(s)) {
            fail(CatTlv.BAD_INPUT_PARAMETER);
        }
    }

    /**
     * EVENT_EXTERNAL_FILE_UPDATE for a file list (TS 102 223 File List: number of files, then full
     * paths from 3F00) of an ADF (AID, or null for the UICC file system).
     */
    static void registerFileEvent(boolean register, byte[] list, short off, short len, byte[] aid, short aidOff, byte aidLen) {
        Entry e = current();
        byte[] key = fileKey(aid == null ? new byte[0] : CatTlv.slice(aid, aidOff, aidLen), CatTlv.slice(list, off, len));
        e.fileLists.removeIf(k -> Arrays.equals(k, key));
        if (register) {
            e.fileLists.add(key);
            e.events.add(EVENT_EXTERNAL_FILE_UPDATE);
        } else if (e.fileLists.isEmpty()) {
            e.events.remove(EVENT_EXTERNAL_FILE_UPDATE);
        }
    }

    private static byte[] fileKey(byte[] aid, byte[] list) {
        byte[] k = Arrays.copyOf(CatTlv.bytes(aid.length), 1 + aid.length + list.length);
        System.arraycopy(aid, 0, k, 1, aid.length);
        System.arraycopy(list, 0, k, 1 + aid.length, list.length);
        return k;
    }

    /**
     * The file system's hook: the ME updated a file (path from 3F00, FIDs concatenated) of the ADF
     * (AID, or null for the UICC file system). The applets that registered the file get
     * EVENT_EXTERNAL_FILE_UPDATE with the file list (and AID) in the ENVELOPE handler.
     */
    public static void fileUpdated(byte[] aid, byte[] path) {
        byte[] a = aid == null ? new byte[0] : aid;
        List<Entry> targets = new ArrayList<>();
        for (Entry e : byPriority()) {
            for (byte[] k : e.fileLists) {
                int al = k[0] & 0xFF;
                if (al == a.length && Arrays.equals(Arrays.copyOfRange(k, 1, 1 + al), a) && listHas(k, 1 + al, path)) {
                    targets.add(e);
                    break;
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        run(() -> {
            CatTlv.Buffer env = CatTlv.buffer(ENVELOPE);
            env.clear();
            env.appendTLV((byte) 0x82, CatTlv.bytes(0x82, 0x81));
            env.appendTLV((byte) 0x92, CatTlv.bytes(1), path);
            if (a.length > 0) {
                env.appendTLV((byte) 0x2F, a);
            }
            for (Entry e : targets) {
                dispatch(e, EVENT_EXTERNAL_FILE_UPDATE);
            }
        });
    }

    private static boolean listHas(byte[] k, int off, byte[] path) {
        if (k[off] == 0) {
            return true; // no files listed: every file
        }
        // the paths of a file list are not delimited: one matches where it starts with 3F00
        String all = java.util.HexFormat.of().formatHex(k, off + 1, k.length);
        String p = java.util.HexFormat.of().formatHex(path);
        int i = all.indexOf(p);
        return i >= 0 && i % 2 == 0 && (i + p.length() == all.length() || all.startsWith("3f00", i + p.length()));
    }

    // ---- natives: the ME profile ----

    /** Whether bit n (from bit 1 of byte 1) of the TERMINAL PROFILE is set. */
    static boolean check(int n) {
        if (n < 0) {
            fail(CatTlv.BAD_INPUT_PARAMETER);
        }
        return n / 8 < profile.length && (profile[n / 8] & (1 << (n % 8))) != 0;
    }

    static boolean check(byte[] mask, short off, short len) {
        byte[] m = CatTlv.slice(mask, off, len);
        for (int i = 0; i < m.length; i++) {
            int p = i < profile.length ? profile[i] : 0;
            if ((p & m[i]) != m[i]) {
                return false;
            }
        }
        return true;
    }

    /** The bits start to stop of the TERMINAL PROFILE (at most 16), bit start the lowest. */
    static short getValue(short start, short stop) {
        if (start < 0 || stop < start || stop - start > 15) {
            fail(CatTlv.BAD_INPUT_PARAMETER);
        }
        int v = 0;
        for (int n = stop; n >= start; n--) {
            v = (v << 1) | (check(n) ? 1 : 0);
        }
        return (short) v;
    }

    static short copyProfile(short start, byte[] dst, short off, short len) {
        if (start < 0 || start + len > profile.length) {
            fail(CatTlv.BAD_INPUT_PARAMETER);
        }
        System.arraycopy(profile, start, dst, off, len);
        return (short) (off + len);
    }

    /** UICCPlatform.getTheVolatileByteArray: only from an applet selected or triggered now. */
    static void checkCurrentlySelectedOrTriggeredContext() {
        byte ctx = NativeMethodsHost.getCurrentContext();
        if (ctx == 1 || (!registry.containsKey(ctx) && NativeMethodsHost.getContextStatus(ctx) == 0)) {
            javacard.framework.SystemException.throwIt((short) 6); // ILLEGAL_USE
        }
    }

    // ---- for the applets of the tree ----

    /**
     * Before the first command after power-up, whatever it is (the ME's file commands come first
     * too), the applets registered for it get EVENT_FIRST_COMMAND_AFTER_ATR.
     */
    public static void firstCommandAfterAtr() {
        if (firstCommand) {
            firstCommand = false;
            run(() -> dispatchAll(EVENT_FIRST_COMMAND_AFTER_ATR));
        }
    }

    /** How long the ME waits for the card's processing of a command before it counts as mute. */
    static final long MUTE_MILLIS = 2000;
    /** The card thread whose processing never ends nor sends (an applet that halts), or null. */
    private static Worker mute;

    /** Whether the card is mute: it answers no command until it is powered again. */
    public static boolean isMute() {
        return mute != null;
    }

    /** A power-up ends the processing that made the card mute, as the chip's power loss does. */
    @SuppressWarnings({ "deprecation", "removal" })
    private static void endMute() {
        Worker w = mute;
        mute = null;
        if (w != null) {
            w.stop();
        }
    }

    /** The applet's slot is freed (deleted, or its install rolled back): its registry entry goes. */
    public static void appletRemoved(byte appId) {
        registry.remove(appId);
    }

    // ---- remote management: the secured packet of an SMS-PP download ----

    /**
     * Verifies the command packet (TS 102 225: CPL (2) from the end of the user data header) of
     * the formatted SMS-PP for the applet, with the keys of its security domain, deciphering it in
     * place; a packet that fails is not dispatched.
     */
    private static int verifySms(CatTlv.Buffer env, int ud, Entry e) {
        int cpl = env.offset + ud + 1 + env.at(ud);
        int len = ((env.data[cpl] & 0xFF) << 8) | (env.data[cpl + 1] & 0xFF);
        if (cpl + 2 + len > env.offset + env.length || len < 14) {
            return SecuredPacket.UNIDENTIFIED_SECURITY_ERROR;
        }
        return SecuredPacket.verify(env.data, cpl, cpl + 2, cpl + 2 + len,
                com.sun.javacard.impl.AppletMgr.getSecurityDomain(e.appId));
    }

    /** The secured data of the SMS-PP's command packet: its offset in the TPDU TLV's value, or its length. */
    static int securedData(byte id, boolean length) {
        CatTlv.Buffer env = CatTlv.buffer(id);
        int udl = tpudl(id);
        int cpl = udl + 2 + env.at(udl + 1);
        int chl = cpl + 2;
        if (length) {
            return ((env.at(cpl) << 8) | env.at(cpl + 1)) - env.at(chl) - 1 - env.at(chl + 13);
        }
        return chl + 1 + env.at(chl) - env.valueOffset(env.current);
    }

    /** The ME's BIP relay (host.Bip) looks at the proactive command pending before it FETCHes it: the command (D0 TLV), or null. */
    public static byte[] pendingCommand() {
        synchronized (LOCK) {
            return pending == null || fetched ? null : pending.clone();
        }
    }
}
