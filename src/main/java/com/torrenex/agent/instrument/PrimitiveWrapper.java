/*
 * Emits the instructions that turn a value of a given type into an object reference for an
 * argument. References and arrays are left as they are and void pushes null. Each primitive is
 * passed to a static wrap method on PrimitiveCallee whose descriptor boxDescriptor picks by type
 * sort.
 */
package com.torrenex.agent.instrument;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import com.torrenex.agent.callee.PrimitiveCallee;

/**
 * Generates instructions to insert necessary primitive type wrapping calls.
 */
public class PrimitiveWrapper {
    /**
     * Internal name with slashes, the form bytecode method owners require.
     */
    private final static String calleeOwner = PrimitiveCallee.class.getName().replace('.', '/');

    public static void wrapArgument(MethodVisitor visitor, Type t) {
        // objects (10) and arrays (9) need no wrapping
        if (t.getSort() == 10 || t.getSort() == 9)
            return;
        // Void leaves no value to box, so null is pushed to supply a reference.
        if (t == Type.VOID_TYPE)
            visitor.visitInsn(1); // ACONST_NULL
        else
            visitor.visitMethodInsn(184, calleeOwner, "__ejt_wrap", boxDescriptor(t), false); // INVOKESTATIC
    }

    /**
     * Maps each primitive sort to a one-argument descriptor returning its wrapper; for example,
     * sort 5 (int) gives (I)Ljava/lang/Integer;.
     */
    private static String boxDescriptor(Type type) {
        switch (type.getSort()) {
        case 1: // boolean
            return "(Z)Ljava/lang/Boolean;";
        case 2: // char
            return "(C)Ljava/lang/Character;";
        case 4: // short
            return "(S)Ljava/lang/Short;";
        case 3: // byte
            return "(B)Ljava/lang/Byte;";
        case 5: // int
            return "(I)Ljava/lang/Integer;";
        case 7: // long
            return "(J)Ljava/lang/Long;";
        case 6: // float
            return "(F)Ljava/lang/Float;";
        case 8: // double
            return "(D)Ljava/lang/Double;";
        }
        // Reached for sorts without a case; wrapArgument handles void, array and object types
        // before calling this.
        return null;
    }
}
