package com.torrenex.agent.instrument;

import com.torrenex.agent.base.runtime.CallInfo;
import com.torrenex.agent.base.runtime.MethodIds;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

/**
 * Calls the method-call triggers' interceptor chain (TriggerManager.instrumenter) on entry to a
 * method that a trigger configuration names (MethodIds), on its returns and on the exceptions that leave it.
 */
class TriggerMethodAdapter extends AdviceAdapter {
    private static final String CHAIN = "com/torrenex/agent/base/interception/InterceptorChain";
    private final Type owner;
    private final int id;
    private final Label start = new Label();

    TriggerMethodAdapter(MethodVisitor mv, int access, String name, String desc, Type owner, int id) {
        super(Opcodes.ASM9, mv, access, name, desc);
        this.owner = owner;
        this.id = id;
    }

    /**
     * The id of a method named by a trigger (with its signature or for all overloads), else 0.
     */
    static int idOf(String className, String name, String desc) {
        String dotted = className.replace('/', '.');
        for (CallInfo info : MethodIds.all()) {
            if (dotted.equals(info.getClassName()) && name.equals(info.getMethodName())
                    && (info.getSignature() == null || info.getSignature().equals(desc)))
                return MethodIds.resolve(info);
        }
        return 0;
    }

    private void chain() {
        getStatic(Type.getObjectType("com/torrenex/agent/base/trigger/TriggerManager"), "instrumenter",
                Type.getObjectType(CHAIN));
    }

    @Override
    protected void onMethodEnter() {
        chain();
        push(owner);
        if ((methodAccess & ACC_STATIC) != 0 || "<init>".equals(getName()))
            visitInsn(ACONST_NULL);
        else
            loadThis();
        loadArgArray();
        push(id);
        visitMethodInsn(INVOKEVIRTUAL, CHAIN, "onEnter", "(Ljava/lang/Class;Ljava/lang/Object;[Ljava/lang/Object;I)V", false);
        visitLabel(start);
    }

    /**
     * A catch-all handler after the body: an exception that leaves the method, thrown in it or by a
     * callee, runs the exception exit and is thrown on.
     */
    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        Label handler = new Label();
        visitLabel(handler);
        visitFrame(F_NEW, 0, null, 1, new Object[] {"java/lang/Throwable"});
        visitTryCatchBlock(start, handler, handler, null);
        dup();
        chain();
        swap();
        push(owner);
        push(id);
        visitMethodInsn(INVOKEVIRTUAL, CHAIN, "onThrow", "(Ljava/lang/Throwable;Ljava/lang/Class;I)V", false);
        visitInsn(ATHROW);
        super.visitMaxs(maxStack, maxLocals);
    }

    @Override
    protected void onMethodExit(int opcode) {
        if (opcode == ATHROW) {
            // the catch-all handler of visitMaxs runs the exception exit
            return;
        }
        Type ret = getReturnType();
        if (opcode == RETURN) {
            visitInsn(ACONST_NULL);
        } else if (ret.getSize() == 2) {
            dup2();
            box(ret);
        } else {
            dup();
            box(ret);
        }
        chain();
        swap();
        push(owner);
        push(id);
        visitMethodInsn(INVOKEVIRTUAL, CHAIN, "onExit", "(Ljava/lang/Object;Ljava/lang/Class;I)V", false);
    }
}
