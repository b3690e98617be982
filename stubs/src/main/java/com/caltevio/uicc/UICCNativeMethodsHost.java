// Stands in for the chip's native telecom layer behind com.caltevio.uicc.UICCNativeMethods: the
// file system, and the registry of the SUCI calculator (uicc.usim.suci): the one applet
// registered as the card's SUCI calculator, which registering replaces and deregistering by the
// same applet removes.
package com.caltevio.uicc;

import javacard.framework.AID;
import sim.access.SIMViewException;
import uicc.access.UICCException;
import uicc.toolkit.ViewHandler;
import uicc.usim.suci.SUCICalculator;

public final class UICCNativeMethodsHost {

    private UICCNativeMethodsHost() {
    }

    // SUCI calculator

    private static SUCICalculator suciCalculator;

    public static void registerSUCICalculator(SUCICalculator calculator) {
        suciCalculator = calculator;
    }

    public static void deregisterSUCICalculator(SUCICalculator calculator) {
        if (suciCalculator == calculator) {
            suciCalculator = null;
        }
    }

    // file system: the natives of the file views (FileView, AdminFileView, SIMView) over
    // CardFileSystem and its framework context; errors thrown as the calling view's exception.

    /** Whether the last caller was a SIMView (which pushes no context of its own). */
    private static boolean simView;

    private static void fail(CardFileSystem.Error e) {
        if (simView) {
            SIMViewException.throwIt(e.reason);
        }
        UICCException.throwIt(e.reason);
    }

    private static short[] fw() {
        return CardFileSystem.framework;
    }

    public static short select(short fid, byte[] fci, short off, short len, byte access) {
        simView = access == 0;
        try {
            byte[] fcp = CardFileSystem.fcp(CardFileSystem.selectFid(fw(), fid & 0xFFFF, access));
            short n = (short) Math.min(len, fcp.length);
            System.arraycopy(fcp, 0, fci, off, n);
            return (short) (off + n);
        } catch (CardFileSystem.Error e) {
            fail(e);
            return 0;
        }
    }

    public static void select(short fid, byte access) {
        simView = access == 0;
        try {
            CardFileSystem.selectFid(fw(), fid & 0xFFFF, access);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static void select(byte sfi, byte access) {
        simView = access == 0;
        try {
            CardFileSystem.selectSfi(fw(), sfi & 0x1F, access);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static short status(byte[] fci, short off, short len) {
        byte[] fcp = CardFileSystem.fcp(fw()[CardFileSystem.DF]);
        short n = (short) Math.min(len, fcp.length);
        System.arraycopy(fcp, 0, fci, off, n);
        return (short) (off + n);
    }

    public static short readBinary(short offset, byte[] dst, short off, short len) {
        try {
            CardFileSystem.readBinary(fw(), offset, dst, off, len);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
        return (short) (off + len);
    }

    public static void updateBinary(short offset, byte[] src, short off, short len) {
        try {
            CardFileSystem.updateBinary(fw(), offset, src, off, len);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static short readRecord(short number, byte mode, short offset, byte[] dst, short off, short len) {
        try {
            CardFileSystem.readRecord(fw(), number, mode, offset, dst, off, len);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
        return (short) (off + len);
    }

    public static void updateRecord(short number, byte mode, short offset, byte[] src, short off, short len) {
        try {
            CardFileSystem.updateRecord(fw(), number, mode, offset, src, off, len);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    /**
     * FileView (caller 1): modes 4 forward and 5 backward from the record number, 6 forward from
     * it at the record offset; the numbers found go to resp, their count is returned. SIMView
     * (caller 2, GSM SEEK): modes 0 from the first record forward, 1 from the last backward, 2
     * from the next forward, 3 from the previous backward; returns the record found.
     */
    public static short searchRecord(byte caller, byte mode, short start, short offset, byte[] p, short pOff,
            short pLen, short[] resp, short rOff, short rLen) {
        simView = caller == 2;
        try {
            if (simView) {
                return (short) CardFileSystem.seek(fw(), mode, p, pOff, pLen);
            }
            int[] found = CardFileSystem.search(fw(), start, mode != 5, offset, p, pOff, pLen);
            for (int i = 0; i < found.length && i < rLen; i++) {
                resp[rOff + i] = (short) found[i];
            }
            return (short) found.length;
        } catch (CardFileSystem.Error e) {
            fail(e);
            return 0;
        }
    }

    public static short increase(byte[] value, short off, short len, byte[] resp, short rOff) {
        try {
            byte[] r = CardFileSystem.increase(fw(), value, off, len);
            System.arraycopy(r, 0, resp, rOff, r.length);
            return (short) (rOff + r.length);
        } catch (CardFileSystem.Error e) {
            fail(e);
            return 0;
        }
    }

    public static void deactivateFile(byte caller) {
        simView = caller == 2;
        try {
            CardFileSystem.setActivated(fw(), false);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static void activateFile(byte caller) {
        simView = caller == 2;
        try {
            CardFileSystem.setActivated(fw(), true);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static void deleteFile(short fid) {
        try {
            CardFileSystem.delete(fw(), fid & 0xFFFF);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    /** The FCP of a created or resized file is the content of the handler's TLV buffer. */
    private static byte[] handlerContent(Object handler) {
        ViewHandler h = (ViewHandler) handler;
        byte[] b = new byte[h.getLength()];
        h.copy(b, (short) 0, (short) b.length);
        return b;
    }

    public static void createFile(Object handler) {
        byte[] fcp = handlerContent(handler);
        try {
            CardFileSystem.create(fw(), fcp, 0, fcp.length);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    public static void resizeFile(Object handler) {
        byte[] fcp = handlerContent(handler);
        try {
            CardFileSystem.resize(fw(), fcp, 0, fcp.length);
        } catch (CardFileSystem.Error e) {
            fail(e);
        }
    }

    /** toFramework: the view's context becomes the framework's; otherwise the view takes it back. */
    public static void updateFileContext(boolean toFramework, short[] ctx) {
        simView = false;
        if (toFramework) {
            System.arraycopy(ctx, 0, fw(), 0, 6);
        } else {
            System.arraycopy(fw(), 0, ctx, 0, 6);
        }
    }

    public static void updateRecPointer(boolean toFramework, short[] ctx) {
        simView = false;
        if (toFramework) {
            fw()[CardFileSystem.RECORD] = ctx[CardFileSystem.RECORD];
        } else {
            ctx[CardFileSystem.RECORD] = fw()[CardFileSystem.RECORD];
        }
    }

    public static void updateInstallTag(short tag) {
        simView = false;
        fw()[CardFileSystem.INSTALL_TAG] = tag;
    }

    public static short getADFIndex(byte[] aid, short off, byte len) {
        return CardFileSystem.adfIndex(aid, off, len);
    }

    public static short getADFIndex(AID aid) {
        byte[] b = new byte[16];
        byte len = aid.getBytes(b, (short) 0);
        return CardFileSystem.adfIndex(b, 0, len);
    }

    // TLV buffers 21 and 22 of HandlerBuilder, minimal (HandlerBuilderBuffer): the admin file
    // view reads its FCP from such a handler. The toolkit runtime's TLV engine supersedes them.

    public static void saveReferenceOfInternalTLVBuffer(byte[] array, short capacity) {
        HandlerBuilderBuffer.use(array, capacity);
    }

    public static void clear(byte buffer) {
        HandlerBuilderBuffer.check(buffer);
        HandlerBuilderBuffer.clear();
    }

    public static void appendArray(byte buffer, byte[] src, short off, short len, boolean flag) {
        HandlerBuilderBuffer.check(buffer);
        HandlerBuilderBuffer.append(src, off, len);
    }

    public static short getLength(byte buffer) {
        HandlerBuilderBuffer.check(buffer);
        return HandlerBuilderBuffer.length();
    }

    public static short copy(byte buffer, byte[] dst, short off, short len) {
        HandlerBuilderBuffer.check(buffer);
        return HandlerBuilderBuffer.copy(dst, off, len);
    }
}
