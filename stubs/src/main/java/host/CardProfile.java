// Stands in for the card profile that a chip holds in ROM: reads the settings file
// card-profile.properties (src/main/resources) and hands its records to the runtime through
// NativeMethods.getCardProfile, and its file.N entries to the file system; keeps the host's class
// table, in which the install address of an applet class is its class number, for
// NativeMethods.callInstall.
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

    private static List<String[]> packages;
    private static List<String[]> classes;
    private static List<String[]> applets;
    private static List<String[]> keysets;
    private static List<String[]> files;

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
        List<String[]> pk = list(p, "package", 2, 2);
        List<String[]> cl = list(p, "class", 3, 3);
        List<String[]> ap = list(p, "applet", 3, 4);
        List<String[]> ks = list(p, "keyset", 4, 4);
        List<String[]> fs = list(p, "file", 2, 1000);
        if (!p.isEmpty()) {
            throw new IllegalStateException("card profile: unknown or out-of-sequence entries " + p.keySet());
        }
        for (String[] c : cl) {
            number(c[0], pk.size(), "class's package");
        }
        for (String[] a : ap) {
            number(a[0], cl.size(), "applet's class");
            if (hex(a[2]).length != 3) {
                throw new IllegalStateException("card profile: privileges are 3 bytes: " + a[2]);
            }
        }
        for (String[] k : ks) {
            if (hex(k[0]).length != 1 || hex(k[1]).length != 16 || hex(k[2]).length != 16 || hex(k[3]).length != 16) {
                throw new IllegalStateException("card profile: a key set is a 1-byte KVN and three 16-byte keys");
            }
        }
        packages = pk;
        classes = cl;
        applets = ap;
        keysets = ks;
        files = fs;
    }

    /** @return the file.N entries, split into fields (com.caltevio.uicc.CardFileSystem reads them) */
    public static List<String[]> files() {
        load();
        return files;
    }

    /** Takes kind.1, kind.2, ... out of p, each split into min to max fields. */
    private static List<String[]> list(Properties p, String kind, int min, int max) {
        List<String[]> l = new ArrayList<>();
        for (int n = 1; p.containsKey(kind + "." + n); n++) {
            String v = (String) p.remove(kind + "." + n);
            String[] f = v.trim().split("\\s+");
            if (f.length < min || f.length > max) {
                throw new IllegalStateException("card profile: " + kind + "." + n + " = " + v);
            }
            l.add(f);
        }
        return l;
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
        int n = type & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (kind == PACKAGE && n >= 1 && n <= packages.size()) {
            lv(out, hex(packages.get(n - 1)[0]));
            ByteArrayOutputStream cls = new ByteArrayOutputStream();
            int count = 0;
            for (int c = 1; c <= classes.size(); c++) {
                String[] f = classes.get(c - 1);
                if (Integer.parseInt(f[0]) == n) {
                    lv(cls, hex(f[1]));
                    cls.write(c >> 8);
                    cls.write(c);
                    count++;
                }
            }
            out.write(count);
            out.writeBytes(cls.toByteArray());
        } else if (kind == APPLET && n >= 1 && n <= applets.size()) {
            String[] a = applets.get(n - 1);
            String[] c = classes.get(Integer.parseInt(a[0]) - 1);
            lv(out, hex(c[1]));
            lv(out, hex(packages.get(Integer.parseInt(c[0]) - 1)[0]));
            lv(out, hex(a[1]));
            out.writeBytes(hex(a[2]));
            lv(out, a.length > 3 ? hex(a[3]) : new byte[0]);
        } else if (kind == KEYSET && n >= 1 && n <= keysets.size()) {
            for (String f : keysets.get(n - 1)) {
                out.writeBytes(hex(f));
            }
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
        if (address < 1 || address > classes.size()) {
            throw new IllegalStateException("no applet class at install address " + address);
        }
        String[] c = classes.get(address - 1);
        String name = packages.get(Integer.parseInt(c[0]) - 1)[1] + "." + c[2];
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
}
