// Stands in for the chip's native linker: after compilation it binds each native method m of a
// class p.C to the static method p.CHost.m of the chip stand-in, when that class has one with the
// same parameters (an instance native passes the object first) and the same return type. Natives
// with no host method stay native; calling one throws UnsatisfiedLinkError naming it.
package host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class Binder {

    /** Marks a method the binder has bound, so that a second run over the same classes counts it. */
    private static final String BOUND = "Lhost/Bound;";

    private Binder() {
    }

    /** Binds the natives of the classes under args[0] (the build's output directory). */
    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]);
        Map<String, ClassNode> classes = new HashMap<>();
        Map<String, Path> files = new HashMap<>();
        List<Path> all = new ArrayList<>();
        try (Stream<Path> s = Files.walk(root)) {
            s.filter(p -> p.toString().endsWith(".class")).forEach(all::add);
        }
        for (Path p : all) {
            ClassNode cn = new ClassNode();
            new ClassReader(Files.readAllBytes(p)).accept(cn, 0);
            classes.put(cn.name, cn);
            files.put(cn.name, p);
        }
        int bound = 0;
        int already = 0;
        int unbound = 0;
        for (ClassNode cn : classes.values()) {
            ClassNode host = classes.get(cn.name + "Host");
            boolean changed = false;
            for (MethodNode m : cn.methods) {
                if (isBound(m)) {
                    already++;
                    continue;
                }
                if ((m.access & Opcodes.ACC_NATIVE) == 0) {
                    continue;
                }
                boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;
                String desc = isStatic ? m.desc : "(L" + cn.name + ";" + m.desc.substring(1);
                if (host != null && hasStatic(host, m.name, desc)) {
                    bind(m, isStatic, cn.name, host.name, desc);
                    bound++;
                    changed = true;
                } else {
                    unbound++;
                    if (host != null && hasName(host, m.name)) {
                        System.err.println("binder: " + host.name + "." + m.name
                                + " does not match " + cn.name + "." + m.name + m.desc);
                    }
                }
            }
            if (changed) {
                ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
                cn.accept(cw);
                Files.write(files.get(cn.name), cw.toByteArray());
            }
        }
        System.out.println("binder: bound " + bound + " natives to the chip stand-in"
                + (already > 0 ? " (" + already + " bound before)" : "")
                + ", " + unbound + " left native");
    }

    private static boolean isBound(MethodNode m) {
        if (m.invisibleAnnotations != null) {
            for (AnnotationNode a : m.invisibleAnnotations) {
                if (a.desc.equals(BOUND)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasStatic(ClassNode host, String name, String desc) {
        for (MethodNode h : host.methods) {
            if (h.name.equals(name) && h.desc.equals(desc) && (h.access & Opcodes.ACC_STATIC) != 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasName(ClassNode host, String name) {
        for (MethodNode h : host.methods) {
            if (h.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Gives the native a body that passes its arguments to the host method and returns its result. */
    private static void bind(MethodNode m, boolean isStatic, String owner, String host, String desc) {
        m.access &= ~Opcodes.ACC_NATIVE;
        InsnList code = new InsnList();
        int slot = 0;
        if (!isStatic) {
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            slot = 1;
        }
        for (Type t : Type.getArgumentTypes(m.desc)) {
            code.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
            slot += t.getSize();
        }
        code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, host, m.name, desc, false));
        code.add(new InsnNode(Type.getReturnType(m.desc).getOpcode(Opcodes.IRETURN)));
        m.instructions = code;
        m.tryCatchBlocks = new ArrayList<>();
        m.maxLocals = slot;
        if (m.invisibleAnnotations == null) {
            m.invisibleAnnotations = new ArrayList<>();
        }
        m.invisibleAnnotations.add(new AnnotationNode(BOUND));
    }
}
