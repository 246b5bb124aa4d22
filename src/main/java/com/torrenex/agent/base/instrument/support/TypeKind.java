package com.torrenex.agent.base.instrument.support;

/**
 * The kind of a value that a hook passes: a primitive, an object, void, or not known yet.
 */
public enum TypeKind {
    BOOLEAN("Z"), CHAR("C"), BYTE("B"), SHORT("S"), INT("I"), FLOAT("F"), LONG("J"), DOUBLE("D"),
    OBJECT("Ljava/lang/Object;"), VOID("V"), UNKNOWN(null);

    private final String descriptor;

    TypeKind(String descriptor) {
        this.descriptor = descriptor;
    }

    public String getDescriptor() {
        return descriptor;
    }

    /**
     * The kind of a field descriptor; arrays and classes are OBJECT.
     */
    public static TypeKind fromDescriptor(String descriptor) {
        for (TypeKind kind : values()) {
            if (kind.descriptor != null && kind.descriptor.equals(descriptor)) {
                return kind;
            }
        }
        if (descriptor != null && (descriptor.startsWith("L") || descriptor.startsWith("["))) {
            return OBJECT;
        }
        throw new IllegalArgumentException("no type kind for " + descriptor);
    }
}
