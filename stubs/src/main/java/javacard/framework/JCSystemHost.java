// Stands in for the chip's transient memory and transaction facility (the natives of
// javacard.framework.JCSystem, and the transaction natives of com.sun.javacard.impl.NativeMethods
// through NativeMethodsHost). Transient arrays are ordinary arrays remembered with their kind and
// owner context; a global array is a CLEAR_ON_RESET one of the runtime's context. A transaction
// keeps a journal of undo steps: the old bytes of persistent arrays that Util's atomic methods
// overwrite (which the commit buffer's capacity counts), and the registry entries the runtime
// changes; an abort runs them backwards, a commit drops them.
package javacard.framework;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntPredicate;

import com.sun.javacard.impl.NativeMethodsHost;

public final class JCSystemHost {

    /** transient array -> {kind, owner context} */
    private static final Map<Object, byte[]> transients = new WeakHashMap<>();
    private static final Deque<Runnable> journal = new ArrayDeque<>();
    private static byte depth;
    /** The chip's commit buffer, and the bytes of it that the transaction in progress holds. */
    private static final short COMMIT_CAPACITY = 2048;
    private static int committing;

    private JCSystemHost() {
    }

    // ---- the natives of JCSystem ----

    public static boolean[] makeTransientBooleanArray(short length, byte event) {
        return remember(new boolean[length], event);
    }

    public static byte[] makeTransientByteArray(short length, byte event) {
        return remember(new byte[length], event);
    }

    public static short[] makeTransientShortArray(short length, byte event) {
        return remember(new short[length], event);
    }

    public static Object[] makeTransientObjectArray(short length, byte event) {
        return remember(new Object[length], event);
    }

    /** A CLEAR_ON_RESET array that every context may use: the runtime's own. */
    public static Object makeGlobalArray(byte type, short length) {
        Object a = type == JCSystem.ARRAY_TYPE_BOOLEAN ? new boolean[length]
                : type == JCSystem.ARRAY_TYPE_BYTE ? new byte[length]
                : type == JCSystem.ARRAY_TYPE_SHORT ? new short[length]
                : type == JCSystem.ARRAY_TYPE_INT ? new int[length]
                : type == JCSystem.ARRAY_TYPE_OBJECT ? new Object[length] : null;
        if (a == null) {
            SystemException.throwIt(SystemException.ILLEGAL_VALUE);
        }
        transients.put(a, new byte[] {JCSystem.CLEAR_ON_RESET, 1});
        return a;
    }

    public static short getMaxCommitCapacity() {
        return COMMIT_CAPACITY;
    }

    public static short getUnusedCommitCapacity() {
        return (short) Math.max(0, COMMIT_CAPACITY - committing);
    }

    public static byte isTransient(Object theObj) {
        byte[] t = transients.get(theObj);
        return t == null ? JCSystem.NOT_A_TRANSIENT_OBJECT : t[0];
    }

    public static byte getTransactionDepth() {
        return depth;
    }

    private static <T> T remember(T array, byte event) {
        if (event != JCSystem.CLEAR_ON_RESET && event != JCSystem.CLEAR_ON_DESELECT) {
            SystemException.throwIt(SystemException.ILLEGAL_VALUE);
        }
        transients.put(array, new byte[] {event, NativeMethodsHost.getCurrentContext()});
        return array;
    }

    /** Bytes that the live transient arrays take in RAM (a reference takes 2). */
    public static int transientBytes() {
        int n = 0;
        for (Object a : transients.keySet()) {
            n += a instanceof short[] ? 2 * ((short[]) a).length
                    : a instanceof int[] ? 4 * ((int[]) a).length
                    : a instanceof Object[] ? 2 * ((Object[]) a).length : java.lang.reflect.Array.getLength(a);
        }
        return n;
    }

    // ---- host side: clearing, for NativeMethodsHost ----

    /** Clears the transient arrays of the given kind whose owner context passes the test. */
    public static void clear(byte event, IntPredicate owner) {
        for (Map.Entry<Object, byte[]> e : transients.entrySet()) {
            if (e.getValue()[0] == event && owner.test(e.getValue()[1])) {
                Object a = e.getKey();
                if (a instanceof byte[]) {
                    Arrays.fill((byte[]) a, (byte) 0);
                } else if (a instanceof short[]) {
                    Arrays.fill((short[]) a, (short) 0);
                } else if (a instanceof boolean[]) {
                    Arrays.fill((boolean[]) a, false);
                } else if (a instanceof int[]) {
                    Arrays.fill((int[]) a, 0);
                } else {
                    Arrays.fill((Object[]) a, null);
                }
            }
        }
    }

    /** Forgets the transient arrays whose owner context passes the test. */
    public static void forget(IntPredicate owner) {
        transients.values().removeIf(v -> owner.test(v[1]));
    }

    // ---- transactions ----

    public static void beginTransaction() {
        if (depth != 0) {
            TransactionException.throwIt(TransactionException.IN_PROGRESS);
        }
        depth = 1;
    }

    public static void commitTransaction() {
        if (depth == 0) {
            TransactionException.throwIt(TransactionException.NOT_IN_PROGRESS);
        }
        journal.clear();
        committing = 0;
        depth = 0;
    }

    public static void abortTransaction() {
        if (depth == 0) {
            TransactionException.throwIt(TransactionException.NOT_IN_PROGRESS);
        }
        rollBack();
    }

    /** Power loss: a transaction in progress is rolled back. */
    public static void powerLoss() {
        rollBack();
    }

    private static void rollBack() {
        while (!journal.isEmpty()) {
            journal.pop().run();
        }
        committing = 0;
        depth = 0;
    }

    /**
     * Inside a transaction, journals the old bytes of a persistent array region about to be
     * written (not of the APDU buffer, which is transient).
     */
    public static void journal(byte[] a, short off, short len) {
        if (depth != 0 && !transients.containsKey(a) && a != APDUHost.buffer()) {
            byte[] old = Arrays.copyOfRange(a, off, off + len);
            committing += len;
            journal.push(() -> System.arraycopy(old, 0, a, off, old.length));
        }
    }

    /** Inside a transaction, journals an undo step for a change the chip makes. */
    public static void journal(Runnable undo) {
        if (depth != 0) {
            journal.push(undo);
        }
    }
}
