package com.torrenex.agent.base.instrument.hook.stack;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

import java.util.List;

import org.objectweb.asm.Type;

/**
 * The generated entry and stack classes for one list of kept value types.
 */
public class StackLayout {
    private final String entryClass;
    private final String stackClass;
    private final String pushDescriptor;

    StackLayout(String entryClass, String stackClass, List<Type> types) {
        this.entryClass = entryClass;
        this.stackClass = stackClass;
        StringBuilder desc = new StringBuilder("(");
        for (Type type : types) {
            desc.append(type.getDescriptor());
        }
        pushDescriptor = desc.append(")V").toString();
    }

    /**
     * Writes what every generated hook class needs besides its hooks: the public constructor
     * that calls the no-argument constructor of the base class.
     */
    public static void writeSupportMethods(ClassWriter cw, String baseClass) {
        MethodVisitor mv = cw.visitMethod(1, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(25, 0);
        mv.visitMethodInsn(183, baseClass, "<init>", "()V", false);
        mv.visitInsn(177);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    public String getEntryClass() {
        return entryClass;
    }

    public String getStackClass() {
        return stackClass;
    }

    public String getPushDescriptor() {
        return pushDescriptor;
    }
}
