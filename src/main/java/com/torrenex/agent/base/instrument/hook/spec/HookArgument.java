package com.torrenex.agent.base.instrument.hook.spec;

import org.objectweb.asm.Type;

/**
 * One argument of a handler method: what is passed, its declared type and, for parameters, the
 * position in the method's enter values.
 */
public class HookArgument {
    public enum Kind {
        THIS, DECLARING_CLASS, PARAMETER, EXCEPTION, RETURN, CONTEXT
    }

    private final Kind kind;
    private final Type type;
    private final int index;

    public HookArgument(Kind kind, Type type, int index) {
        this.kind = kind;
        this.type = type;
        this.index = index;
    }

    public Kind getKind() {
        return kind;
    }

    public Type getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }
}
