// Stands in for the contactless front-end (CLF) and the SWP/HCI stack behind the natives of
// com.caltevio.uicc.hci.HCINativeMethods (ETSI TS 102 622 / TS 102 705): service access and
// availability, the power mode, the listeners registered per service and RF type, the events
// activated (permanently) or requested (once), the one shared HCI message buffer with the state of
// the message in it, the frames the UICC sends (EVT_SEND_DATA, ANY_GET_PARAMETER, WR_XCHG_DATA,
// EVT_CONNECTIVITY, EVT_TRANSACTION), recorded and printed, and the events the CLF delivers to the
// registered listener's onCallback in its applet's context; ANY_GET_PARAMETER is answered from the
// RF gate's registry, whose values are the card profile's rf.N settings. A remote card in reader mode answers
// the WR_XCHG_DATA command with the response the script gives. The terminal drives it by the
// `hci` directive: `hci ce <C-APDU>`, `hci field-off`, `hci reader <remote card response>`,
// `hci log`.
package com.caltevio.uicc.hci;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Supplier;

import com.sun.javacard.impl.NativeMethodsHost;
import host.CardProfile;
import javacard.framework.CardRuntimeException;
import uicc.hci.framework.HCIException;
import uicc.hci.framework.HCIListener;
import uicc.hci.framework.HCIMessage;

public final class HCINativeMethodsHost {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    // service identifiers (HCIDevice)
    static final short READER = 2;
    static final short CARD_EMULATION = 3;
    static final short CONNECTIVITY = 4;

    // API event codes (the listener interfaces)
    private static final byte EVENT_GET_PARAMETER_RESPONSE = 0x01;
    private static final byte EVENT_WRITE_EXCHANGE_DATA_RESPONSE = 0x02;
    private static final byte EVENT_ON_SEND_DATA = 0x50;
    private static final byte EVENT_TARGET_DISCOVERED = 0x50;
    private static final byte EVENT_FIELD_OFF = 0x54;

    // HCI instructions (TS 102 622)
    private static final byte EVT_SEND_DATA = 0x10;
    private static final byte EVT_FIELD_OFF = 0x14;
    private static final byte EVT_TARGET_DISCOVERED = 0x10;

    /** RF gates: card RF gate type A in card emulation, reader RF gate type A in reader mode. */
    private static final byte CARD_RF_TYPE_A = 0x23;
    private static final byte READER_RF_TYPE_A = 0x13;
    /** Status of EVT_TARGET_DISCOVERED: one target in the field. */
    private static final byte SINGLE_TARGET = 0x00;

    /** The receive buffer shared by all messages, handed out once by initHciMessage. */
    private static final byte[] BUFFER = new byte[261];

    private static byte powerMode = 1;
    private static byte cardRfType = CARD_RF_TYPE_A;
    private static byte readerRfType;

    /** A listener with the context of the applet that registered it. */
    private record Registration(HCIListener listener, byte context) {
    }

    /** (service id, RF type) to listener. */
    private static final Map<Integer, Registration> listeners = new HashMap<>();
    /** (service id, event) activated until deactivated, or requested for one callback. */
    private static final Set<Integer> activated = new HashSet<>();
    private static final Set<Integer> requested = new HashSet<>();

    // the message in the buffer
    private static byte type;
    private static byte instruction;
    private static short length;
    private static boolean selecting;

    /** Frames the UICC sent, not yet printed. */
    private static final List<String> sent = new ArrayList<>();
    /** Events the CLF delivers once the callback running now returns. */
    private static final Queue<Runnable> inbound = new ArrayDeque<>();
    /** The remote card's answer to a WR_XCHG_DATA command, in reader mode. */
    private static byte[] remoteResponse;

    private HCINativeMethodsHost() {
    }

    private static int key(short service, byte b) {
        return (service << 8) | (b & 0xFF);
    }

    private static void checkArray(byte[] buf, short off, short len) {
        if (off < 0 || len < 0 || off + len > buf.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    private static String hex(byte[] buf, int off, int len) {
        return HEX.formatHex(buf, off, off + len);
    }

    // ---- device ----

    public static boolean isServiceAccessPermitted() {
        return true;
    }

    /** @return 0 if the CLF supports the service, else HCI_INVALID_SERVICE_NOT_SUPPORTED_BY_TERMINAL */
    public static byte isHCIServiceAvailable(short serviceId) {
        return serviceId >= READER && serviceId <= CONNECTIVITY ? 0 : (byte) 0x02;
    }

    public static boolean isProxyInterfaceOn() {
        return true;
    }

    public static byte getPowerMode() {
        return powerMode;
    }

    // ---- listeners and events ----

    public static void register(short serviceId, HCIListener l, byte rfType) {
        Registration r = listeners.get(key(serviceId, rfType));
        if (r != null && r.listener() != l) {
            HCIException.throwIt(HCIException.HCI_LISTENER_ALREADY_REGISTERED);
        }
        listeners.put(key(serviceId, rfType), new Registration(l, NativeMethodsHost.getCurrentContext()));
    }

    public static void deregister(short serviceId, HCIListener l, byte rfType) {
        Registration r = listeners.get(key(serviceId, rfType));
        if (r != null && r.listener() == l) {
            listeners.remove(key(serviceId, rfType));
        }
    }

    /** A deleted applet's listeners go with it. */
    public static void appletRemoved(byte context) {
        listeners.values().removeIf(r -> r.context() == context);
    }

    public static void activateEvent(short serviceId, byte rfType, byte event) {
        activated.add(key(serviceId, event));
    }

    public static void deactivateEvent(short serviceId, byte event) {
        activated.remove(key(serviceId, event));
    }

    public static void requestCallbackNotification(short serviceId, byte rfType, byte event) {
        requested.add(key(serviceId, event));
    }

    public static boolean getEventNotificationStatus(short serviceId, byte event) {
        return activated.contains(key(serviceId, event)) || requested.contains(key(serviceId, event));
    }

    // ---- the received message ----

    public static byte[] initHciMessage() {
        return BUFFER;
    }

    public static boolean isHeading() {
        return true;
    }

    public static boolean isComplete() {
        return true;
    }

    public static byte getType() {
        return type;
    }

    public static byte getInstruction() {
        return instruction;
    }

    public static short getReceiveOffset() {
        return 0;
    }

    public static short getReceiveLength() {
        return length;
    }

    public static boolean isSelectingMessage() {
        return selecting;
    }

    public static byte getCardEmulationModeRfType() {
        return cardRfType;
    }

    public static byte getCurrentReaderModeRfType() {
        return readerRfType;
    }

    // ---- frames the UICC sends ----

    public static void prepareAndSendSendDataEvent(byte[] data, short off, short len) {
        checkArray(data, off, len);
        sent.add("EVT_SEND_DATA " + hex(data, off, len));
    }

    public static void prepareAndSendGetCardEmulationParameterCommand(byte id) {
        sent.add(String.format("ANY_GET_PARAMETER card RF gate %02X, parameter %02X", cardRfType, id));
        answerGetParameter(CARD_EMULATION, (byte) 0, cardRfType, id, CCardEmulationMessage::new);
    }

    public static void prepareAndSendGetReaderParameterCommand(byte id) {
        sent.add(String.format("ANY_GET_PARAMETER reader RF gate %02X, parameter %02X", readerRfType, id));
        answerGetParameter(READER, readerRfType, readerRfType, id, CReaderMessage::new);
    }

    /**
     * The CLF's response to ANY_GET_PARAMETER, the listener's event 0x01 once the callback running
     * now returns: RESP_ANY_OK and the value of the gate's registry (the card profile's rf.N
     * settings), or RESP_ANY_E_REG_PAR_UNKNOWN for a parameter the registry has not.
     */
    private static void answerGetParameter(short service, byte rfType, byte gate, byte id, Supplier<HCIMessage> message) {
        byte[] value = CardProfile.rfParameter(gate, id);
        inbound.add(() -> deliver(service, rfType, EVENT_GET_PARAMETER_RESPONSE, true, HCIMessage.TYPE_RESPONSE,
                value == null ? HCIMessage.RESP_ANY_E_REG_PAR_UNKNOWN : HCIMessage.RESP_ANY_OK,
                value == null ? new byte[0] : value, message));
    }

    public static void prepareAndSendConnectivityEvent() {
        sent.add("EVT_CONNECTIVITY");
    }

    /** EVT_TRANSACTION: tag 81 the AID, tag 82 the parameters. */
    public static void prepareAndSendTransactionEvent(byte[] aid, short aidOff, short aidLen,
            byte[] params, short paramOff, short paramLen) {
        checkArray(aid, aidOff, aidLen);
        checkArray(params, paramOff, paramLen);
        sent.add(String.format("EVT_TRANSACTION 81%02X%s 82%02X%s", aidLen, hex(aid, aidOff, aidLen),
                paramLen, hex(params, paramOff, paramLen)));
    }

    public static void prepareAndSendTransactionEvent(byte[] params, short off, short len) {
        checkArray(params, off, len);
        sent.add(String.format("EVT_TRANSACTION 82%02X%s", len, hex(params, off, len)));
    }

    /**
     * WR_XCHG_DATA to the remote card in the field; its response comes back as the listener's
     * event 0x02 (RESP_ANY_OK, the response data) once the callback running now returns, or as
     * RESP_ANY_E_TIMEOUT when no card is in the field.
     */
    public static void prepareAndSendWriteXchgDataCommand(byte timeout, byte[] data, short off, short len) {
        checkArray(data, off, len);
        sent.add(String.format("WR_XCHG_DATA %02X %s", timeout, hex(data, off, len)));
        byte[] response = remoteResponse;
        inbound.add(() -> deliver(READER, readerRfType, EVENT_WRITE_EXCHANGE_DATA_RESPONSE, true,
                HCIMessage.TYPE_RESPONSE, response == null ? (byte) 0x09 : HCIMessage.RESP_ANY_OK,
                response == null ? new byte[0] : response, CReaderMessage::new));
    }

    public static void restartReaderModeProcedure() {
        sent.add("restart of the reader mode procedure");
    }

    // ---- events the CLF delivers ----

    /**
     * Fills the buffer and calls onCallback of the listener registered for the service (and RF
     * type) in its applet's context, if the event is activated or requested (a request is used up)
     * or is the response to a command the applet sent; then the events queued meanwhile.
     */
    private static void deliver(short service, byte rfType, byte event, boolean response, byte msgType,
            byte ins, byte[] data, Supplier<HCIMessage> message) {
        Registration r = listeners.get(key(service, rfType));
        if (r == null || !(response || activated.contains(key(service, event))
                || requested.remove(key(service, event)))) {
            out.printf("hci: event %02X of service %d not delivered: no listener or not activated%n", event, service);
            return;
        }
        System.arraycopy(data, 0, BUFFER, 0, data.length);
        length = (short) data.length;
        type = msgType;
        instruction = ins;
        out.printf("hci< event %02X %s%n", event, hex(data, 0, data.length));
        byte saved = NativeMethodsHost.getCurrentContext();
        NativeMethodsHost.setCurrentSpace(r.context());
        try {
            r.listener().onCallback(event, message.get());
        } catch (CardRuntimeException e) {
            out.printf("hci: the listener threw %s, reason %04X%n", e.getClass().getSimpleName(), e.getReason());
        } finally {
            NativeMethodsHost.setCurrentSpace(saved);
            selecting = false;
        }
        printSent();
        Runnable next;
        while ((next = inbound.poll()) != null) {
            next.run();
        }
    }

    private static PrintStream out = System.out;

    /** Prints the frames the UICC sent since the last print. */
    private static void printSent() {
        for (String f : sent) {
            out.println("hci> " + f);
        }
        sent.clear();
    }

    /**
     * The terminal's `hci` directive (the words after `hci`), printed: `ce <C-APDU>` the CLF
     * receives a C-APDU from a reader over the card RF gate type A (EVT_SEND_DATA, event 0x50);
     * `field-off` the reader's field goes off (EVT_FIELD_OFF, event 0x54); `reader <response>` a
     * remote card enters the field in reader mode type A (EVT_TARGET_DISCOVERED, event 0x50) and
     * answers a WR_XCHG_DATA with the response; `log` prints what the UICC sent.
     */
    public static void directive(String[] f, PrintStream printTo) {
        out = printTo;
        byte[] data = HEX.parseHex(String.join("", java.util.Arrays.copyOfRange(f, 1, f.length)));
        if (f.length >= 2 && f[0].equals("ce")) {
            byte[] capdu = data;
            cardRfType = CARD_RF_TYPE_A;
            selecting = capdu.length > 2 && capdu[1] == (byte) 0xA4 && capdu[2] == 0x04;
            deliver(CARD_EMULATION, (byte) 0, EVENT_ON_SEND_DATA, false, HCIMessage.TYPE_EVENT, EVT_SEND_DATA,
                    capdu, CCardEmulationMessage::new);
        } else if (f.length == 1 && f[0].equals("field-off")) {
            deliver(CARD_EMULATION, (byte) 0, EVENT_FIELD_OFF, false, HCIMessage.TYPE_EVENT, EVT_FIELD_OFF,
                    new byte[0], CCardEmulationMessage::new);
        } else if (f.length >= 2 && f[0].equals("reader")) {
            remoteResponse = data;
            readerRfType = READER_RF_TYPE_A;
            deliver(READER, readerRfType, EVENT_TARGET_DISCOVERED, false, HCIMessage.TYPE_EVENT,
                    EVT_TARGET_DISCOVERED, new byte[] { SINGLE_TARGET }, CReaderMessage::new);
            remoteResponse = null;
        } else if (!(f.length == 1 && f[0].equals("log"))) {
            throw new IllegalArgumentException("usage: hci ce <C-APDU> | hci field-off | hci reader <response> | hci log");
        }
        printSent();
    }
}
