// Stands in for the card profile that a chip holds in ROM: reads the settings file
// card-profile.properties (src/main/resources) and hands its records to the runtime through
// NativeMethods.getCardProfile, its file.N entries to the file system and its rf.N entries (the RF
// gates' registries) to the contactless front end; keeps the host's class
// table, in which the install address of an applet class is its class number, for
// NativeMethods.callInstall. The class table also names, by class AID, the applet classes of load files that are not in ROM (package number 0, fully
// qualified class name): the install of an applet of a loaded package runs the install of the
// class whose AID that package's Applet component gives. Entry numbers may leave gaps; the records
// of packages, applets, key sets and keys are handed out in number order. The pin.N entries are
// the PINs of the card (com.caltevio.uicc.BrowserServices).
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

public final class CardProfile {

    public static final String RESOURCE = "/card-profile.properties";

    private static final int PACKAGE = 1;
    private static final int APPLET = 2;
    private static final int KEYSET = 3;
    private static final int KEY = 4;

    private static List<String[]> packages;
    private static List<String[]> classes;
    private static List<String[]> applets;
    private static List<String[]> keysets;
    private static List<String[]> keys;
    private static List<String[]> files;
    private static List<String[]> pins;
    private static List<String[]> rf;

    private CardProfile() {
    }

    private static synchronized void load() {
        if (packages != null) {
            return;
        }
        Properties p = new Properties();
        try (InputStream in = CardProfile.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("no card profile " + RESOURCE + " on the class path");
            }
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("card profile: " + e.getMessage(), e);
        }
        List<String[]> pk = list(p, "package", 2, 3);
        List<String[]> cl = list(p, "class", 3, 3);
        List<String[]> ap = list(p, "applet", 3, 4);
        List<String[]> ks = list(p, "keyset", 4, 4);
        List<String[]> ky = list(p, "key", 4, 5);
        List<String[]> fs = list(p, "file", 2, 1000);
        List<String[]> pn = list(p, "pin", 3, 3);
        List<String[]> rg = list(p, "rf", 3, 3);
        if (!p.isEmpty()) {
            throw new IllegalStateException("card profile: unknown or out-of-sequence entries " + p.keySet());
        }
        for (String[] c : cl) {
            if (c != null && !c[0].equals("0") && pk.get(number(c[0], pk.size(), "class's package") - 1) == null) {
                throw new IllegalStateException("card profile: no class's package number " + c[0]);
            }
        }
        for (String[] a : ap) {
            if (a == null) {
                continue;
            }
            if (cl.get(number(a[0], cl.size(), "applet's class") - 1) == null) {
                throw new IllegalStateException("card profile: no applet's class number " + a[0]);
            }
            if (hex(a[2]).length != 3) {
                throw new IllegalStateException("card profile: privileges are 3 bytes: " + a[2]);
            }
        }
        for (String[] k : ks) {
            if (k != null && (hex(k[0]).length != 1 || hex(k[1]).length != 16 || hex(k[2]).length != 16 || hex(k[3]).length != 16)) {
                throw new IllegalStateException("card profile: a key set is a 1-byte KVN and three 16-byte keys");
            }
        }
        packages = pk;
        classes = cl;
        applets = ap;
        keysets = ks;
        keys = ky;
        files = fs;
        pins = pn;
        rf = rg;
    }

    /** @return the pin.N entries: key reference (hex), PIN and unblock PIN (digits) */
    public static List<String[]> pins() {
        load();
        return pins;
    }

    /** @return the value of the parameter of the RF gate (rf.N, ETSI TS 102 622 registry), or null */
    public static byte[] rfParameter(byte gate, byte parameter) {
        load();
        for (String[] r : rf) {
            if (r != null && hex(r[0])[0] == gate && hex(r[1])[0] == parameter) {
                return hex(r[2]);
            }
        }
        return null;
    }

    /** @return the file.N entries, split into fields (com.caltevio.uicc.CardFileSystem reads them) */
    public static List<String[]> files() {
        load();
        return files;
    }

    /** Takes kind.1, kind.2, ... out of p, each split into min to max fields; null for a gap. */
    private static List<String[]> list(Properties p, String kind, int min, int max) {
        List<String[]> l = new ArrayList<>();
        for (int n = 1, left = count(p, kind); left > 0; n++) {
            String v = (String) p.remove(kind + "." + n);
            if (v == null) {
                l.add(null);
                continue;
            }
            left--;
            String[] f = v.trim().split("\\s+");
            if (f.length < min || f.length > max) {
                throw new IllegalStateException("card profile: " + kind + "." + n + " = " + v);
            }
            l.add(f);
        }
        return l;
    }

    private static int count(Properties p, String kind) {
        int n = 0;
        for (Object k : p.keySet()) {
            if (((String) k).matches(kind + "\\.[1-9][0-9]{0,2}")) {
                n++;
            }
        }
        return n;
    }

    /** @return the written number of the n-th entry of l that is not a gap, or 0 */
    private static int nth(List<String[]> l, int n) {
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i) != null && --n == 0) {
                return i + 1;
            }
        }
        return 0;
    }

    private static int number(String s, int count, String what) {
        int n = Integer.parseInt(s);
        if (n < 1 || n > count) {
            throw new IllegalStateException("card profile: no " + what + " number " + s);
        }
        return n;
    }

    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static void lv(ByteArrayOutputStream out, byte[] v) {
        out.write(v.length);
        out.writeBytes(v);
    }

    /**
     * Writes the record (kind << 8) | N of the profile from val[0].
     *
     * @return its length, or 0 if the profile has no such record
     */
    public static short record(short type, byte[] val) {
        load();
        int kind = (type >> 8) & 0xFF;
        int n = nth(kind == PACKAGE ? packages : kind == APPLET ? applets : kind == KEYSET ? keysets
                : kind == KEY ? keys : new ArrayList<>(), type & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (kind == PACKAGE && n >= 1) {
            String[] pk = packages.get(n - 1);
            lv(out, hex(pk[0]));
            ByteArrayOutputStream cls = new ByteArrayOutputStream();
            int count = 0;
            for (int c = 1; c <= classes.size(); c++) {
                String[] f = classes.get(c - 1);
                if (f != null && Integer.parseInt(f[0]) == n) {
                    lv(cls, hex(f[1]));
                    cls.write(c >> 8);
                    cls.write(c);
                    count++;
                }
            }
            out.write(count);
            out.writeBytes(cls.toByteArray());
            // the package's version, major.minor (0.0 if not given), minor first
            String[] v = (pk.length > 2 ? pk[2] : "0.0").split("\\.");
            out.write(Integer.parseInt(v[1]));
            out.write(Integer.parseInt(v[0]));
        } else if (kind == APPLET && n >= 1) {
            String[] a = applets.get(n - 1);
            String[] c = classes.get(Integer.parseInt(a[0]) - 1);
            lv(out, hex(c[1]));
            lv(out, hex(packages.get(Integer.parseInt(c[0]) - 1)[0]));
            lv(out, hex(a[1]));
            out.writeBytes(hex(a[2]));
            lv(out, a.length > 3 ? hex(a[3]) : new byte[0]);
        } else if (kind == KEYSET && n >= 1) {
            for (String f : keysets.get(n - 1)) {
                out.writeBytes(hex(f));
            }
        } else if (kind == KEY && n >= 1) {
            // [domain AID LV][KVN][key type][value LV][RSA exponent LV]
            String[] k = keys.get(n - 1);
            lv(out, hex(k[0]));
            out.writeBytes(hex(k[1]));
            out.writeBytes(hex(k[2]));
            lv(out, hex(k[3]));
            lv(out, k.length > 4 ? hex(k[4]) : new byte[0]);
        } else {
            return 0;
        }
        byte[] r = out.toByteArray();
        System.arraycopy(r, 0, val, 0, r.length);
        return (short) r.length;
    }

    /** @return the static install(byte[], short, byte) of the applet class at this install address */
    public static Method installMethod(short address) {
        load();
        if (address < 1 || address > classes.size() || classes.get(address - 1) == null) {
            throw new IllegalStateException("no applet class at install address " + address);
        }
        String[] c = classes.get(address - 1);
        String name = c[0].equals("0") ? c[2] : packages.get(Integer.parseInt(c[0]) - 1)[1] + "." + c[2];
        try {
            Method m = Class.forName(name, true, CardProfile.class.getClassLoader())
                    .getMethod("install", byte[].class, short.class, byte.class);
            if (!Modifier.isStatic(m.getModifiers())) {
                throw new IllegalStateException(name + ".install is not static");
            }
            return m;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("applet class " + name + ": " + e, e);
        }
    }

    /** @return the static install(byte[], short, byte) of the load file applet class with the AID */
    public static Method loadFileInstallMethod(byte[] classAID) {
        load();
        for (int c = 1; c <= classes.size(); c++) {
            String[] f = classes.get(c - 1);
            if (f != null && f[0].equals("0") && java.util.Arrays.equals(hex(f[1]), classAID)) {
                return installMethod((short) c);
            }
        }
        throw new IllegalStateException("no load file applet class " + HexFormat.of().formatHex(classAID)
                + " in the card profile");
    }
}
