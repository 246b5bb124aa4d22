/*
 * Rewrites three boot-loaded RMI classes as they load and leaves every other class alone. In
 * StreamRemoteCall it puts a hook call at the start of executeCall, of the four-argument
 * constructor, of releaseInputStream and of getResultStream, and replaces the stream constructions
 * in each method with hook factory calls. In dispatch it routes Method.invoke through the hooks,
 * and in serviceCall it calls a hook right after the object id is read.
 */
package com.torrenex.agent.instrument;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

/**
 * Joins the RMI streams (sun.rmi.transport, patched into module java.rmi) to the JDK's RMI calls:
 * StreamRemoteCall creates them and links the calls of UnicastRef.invoke (operation -1), the call
 * is sent with the link, and the server reads it and runs the call in the caller's span until its
 * result is written; UnicastServerRef.dispatch invokes the remote method as an invocation of the
 * RMI probe (calls of sun.rmi.transport.TorrenexRmiHooks).
 */
public class RmiTransformer implements ClassFileTransformer {
    private static final String HOOKS = "sun/rmi/transport/TorrenexRmiHooks";
    private static final String CALL = "sun/rmi/transport/StreamRemoteCall";
    private static final String IN = "sun/rmi/transport/ConnectionInputStream";
    private static final String OUT = "sun/rmi/transport/ConnectionOutputStream";

    /** Whether the RMI streams are in module java.rmi (README's flags). */
    public static boolean available() {
        try {
            // A null loader searches the boot loader only, and initialize false keeps the check
            // free of static initialization.
            Class.forName(HOOKS.replace('/', '.'), false, null);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> type, ProtectionDomain domain, byte[] bytes) {
        // Only classes of the boot loader qualify, so a same-named class from another loader is
        // never touched.
        if (loader != null || !(CALL.equals(className) || "sun/rmi/transport/Transport".equals(className)
                || "sun/rmi/server/UnicastServerRef".equals(className))) {
            return null;
        }
        ClassReader reader = new ClassReader(bytes);
        // Passing the reader lets unchanged methods be copied as they are, and COMPUTE_MAXS covers
        // the extra stack slots that the hook calls need.
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        // Flags 0 keep frames and debug data; the inserted calls add no branches, so the existing
        // frames stay valid.
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (className.equals(CALL)) {
                    if (name.equals("executeCall") && desc.equals("()V")) {
                        // The hook call is emitted ahead of the method's own first instruction, so
                        // it runs on every entry with the current out stream.
                        mv.visitCode();
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitFieldInsn(Opcodes.GETFIELD, CALL, "out", "L" + OUT + ";");
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "beforeCall", "(L" + OUT + ";)V", false);
                    } else if (name.equals("<init>") && desc.equals("(Lsun/rmi/transport/Connection;Ljava/rmi/server/ObjID;IJ)V")) {
                        mv.visitCode();
                        // Locals of this constructor are 0 this, 1 Connection, 2 ObjID, 3 the int
                        // and 4 to 5 the long, so slot 3 passes the int argument.
                        mv.visitVarInsn(Opcodes.ILOAD, 3);
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "linkNextCall", "(I)V", false);
                    } else if (name.equals("releaseInputStream") && desc.equals("()V")) {
                        mv.visitCode();
                        mv.visitVarInsn(Opcodes.ALOAD, 0);
                        mv.visitFieldInsn(Opcodes.GETFIELD, CALL, "in", "L" + IN + ";");
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "released", "(L" + IN + ";)V", false);
                    } else if (name.equals("getResultStream") && desc.equals("(Z)Ljava/io/ObjectOutput;")) {
                        mv.visitCode();
                        mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "resultStarted", "()V", false);
                    }
                    // Each StreamRemoteCall method, whether hooked at entry or not, also has its
                    // stream creations replaced.
                    return new StreamCreation(mv);
                }
                if (name.equals("dispatch") && desc.equals("(Ljava/rmi/Remote;Ljava/rmi/server/RemoteCall;)V")) {
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String n, String d, boolean itf) {
                            if (owner.equals("java/lang/reflect/Method") && n.equals("invoke")) {
                                // The static hook takes the Method as an added first argument.
                                // Dropping the opening parenthesis turns
                                // (Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object; into
                                // (Ljava/lang/reflect/Method;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;,
                                // so the operands the virtual call expected stay in place.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "invoke", "(Ljava/lang/reflect/Method;" + d.substring(1), false);
                            } else {
                                super.visitMethodInsn(opcode, owner, n, d, itf);
                            }
                        }
                    };
                }
                if (name.equals("serviceCall")) {
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String n, String d, boolean itf) {
                            super.visitMethodInsn(opcode, owner, n, d, itf);
                            // The hook runs after ObjID.read returns and is given local 1 as the
                            // RemoteCall.
                            if (owner.equals("java/rmi/server/ObjID") && n.equals("read")) {
                                super.visitVarInsn(Opcodes.ALOAD, 1);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "headerRead", "(Ljava/rmi/server/RemoteCall;)V", false);
                            }
                        }
                    };
                }
                return mv;
            }
        }, 0);
        return writer.toByteArray();
    }

    /**
     * new ConnectionOutputStream(conn, result) and new ConnectionInputStream(conn.getInputStream())
     * become calls of the hooks' output(conn, result) and input(conn).
     */
    private static class StreamCreation extends MethodVisitor {
        /**
         * Set by a NEW of either stream type so the following DUP is dropped; the static factory
         * returns the stream itself, so no uninitialized copy is needed.
         */
        private boolean skipDup;
        /**
         * Marks an input stream construction in progress; its getInputStream call is dropped so
         * that the Connection itself reaches the input factory.
         */
        private boolean input;

        StreamCreation(MethodVisitor mv) {
            super(Opcodes.ASM9, mv);
        }

        @Override
        public void visitTypeInsn(int opcode, String type) {
            if (opcode == Opcodes.NEW && (type.equals(IN) || type.equals(OUT))) {
                skipDup = true;
                input = type.equals(IN);
                // Skipping NEW leaves only the constructor arguments on the stack.
                return;
            }
            super.visitTypeInsn(opcode, type);
        }

        @Override
        public void visitInsn(int opcode) {
            if (skipDup && opcode == Opcodes.DUP) {
                skipDup = false;
                return;
            }
            super.visitInsn(opcode);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            if (input && name.equals("getInputStream") && owner.equals("sun/rmi/transport/Connection")) {
                // Dropping the call leaves the Connection on the stack where its stream would have
                // been.
                return;
            }
            if (opcode == Opcodes.INVOKESPECIAL && name.equals("<init>") && (owner.equals(IN) || owner.equals(OUT))) {
                // The constructor call becomes the factory call on the same operands, and its
                // returned stream sits where the DUPed reference would have been.
                input = false;
                if (owner.equals(IN)) {
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "input", "(Lsun/rmi/transport/Connection;)L" + IN + ";", false);
                } else {
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "output", "(Lsun/rmi/transport/Connection;Z)L" + OUT + ";", false);
                }
                return;
            }
            super.visitMethodInsn(opcode, owner, name, desc, itf);
        }
    }
}
