package com.torrenex.agent.base.instrument.hook.spec;

import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.instrument.hook.TargetDefinition;
import com.torrenex.agent.base.instrument.support.TypeKind;

import org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * One hooked method: its validated definition, the handler calls of its phases, and how calls are
 * recorded. The enter hook receives (Class, Object this, enter values...); the values kept for the
 * exit and exception hooks (the stack types) are this, if kept, and the first enter values, one
 * for each exit value.
 */
public class MethodSpec {
    public enum PayloadKind {
        NONE, PAYLOAD, OTHER
    }

    private final InterceptedClass target;
    private final TargetDefinition definition;
    private HookSpec enterHook;
    private HookSpec exitHook;
    private HookSpec exceptionHook;
    private PayloadKind payloadKind = PayloadKind.NONE;
    private boolean payload;
    private boolean split;
    private boolean payloadSplit;
    private boolean reentrant;
    private boolean thisInStack;

    public MethodSpec(InterceptedClass target, TargetDefinition definition) {
        this.target = target;
        this.definition = definition;
    }

    public MethodSpec hooks(HookSpec enterHook, HookSpec exitHook, HookSpec exceptionHook) {
        this.enterHook = enterHook;
        this.exitHook = exitHook;
        this.exceptionHook = exceptionHook;
        return this;
    }

    public MethodSpec recording(PayloadKind payloadKind, boolean payload, boolean split, boolean payloadSplit) {
        this.payloadKind = payloadKind;
        this.payload = payload;
        this.split = split;
        this.payloadSplit = payloadSplit;
        return this;
    }

    public MethodSpec stack(boolean reentrant, boolean thisInStack) {
        this.reentrant = reentrant;
        this.thisInStack = thisInStack;
        return this;
    }

    public InterceptedClass getTarget() {
        return target;
    }

    public TargetDefinition getDefinition() {
        return definition;
    }

    public boolean hasEnterHook() {
        return definition.isEnterUsed();
    }

    public boolean hasExitHook() {
        return definition.isExitUsed();
    }

    public boolean hasExceptionHook() {
        return definition.isExceptionUsed();
    }

    public boolean isExceptionAsExit() {
        return (target.getFlags() & InterceptedClass.EXCEPTION_AS_EXIT) != 0;
    }

    public boolean hasThisArgument() {
        return definition.isPassThisForExit();
    }

    public HookSpec getEnterHook() {
        return enterHook;
    }

    public HookSpec getExitHook() {
        return exitHook;
    }

    public HookSpec getExceptionHook() {
        return exceptionHook;
    }

    public PayloadKind getPayloadKind() {
        return payloadKind;
    }

    public boolean isPayload() {
        return payload;
    }

    public boolean isSplit() {
        return split;
    }

    public boolean isPayloadSplit() {
        return payloadSplit;
    }

    public boolean isReentrant() {
        return reentrant;
    }

    public boolean isThisInStack() {
        return thisInStack;
    }

    public String getEnterDescriptor() {
        StringBuilder desc = new StringBuilder("(Ljava/lang/Class;Ljava/lang/Object;");
        for (TypeKind kind : definition.getEnterTypes()) {
            desc.append(kind.getDescriptor());
        }
        return desc.append(")V").toString();
    }

    /**
     * The local of enter value i: the hook itself, the class and this come first.
     */
    public int getLocalIndex(int index) {
        int local = 3;
        for (int i = 0; i < index; i++) {
            local += toType(definition.getEnterTypes()[i]).getSize();
        }
        return local;
    }

    /**
     * The first local after the enter values.
     */
    public int getStateIndex() {
        return getLocalIndex(definition.getEnterTypes().length);
    }

    public List<Type> getStackTypes() {
        List<Type> types = new ArrayList<Type>();
        if (hasExitHook() || hasExceptionHook()) {
            if (thisInStack) {
                types.add(Type.getType(Object.class));
            }
            for (TypeKind kind : definition.getExitTypes()) {
                types.add(toType(kind));
            }
        }
        return types;
    }

    private static Type toType(TypeKind kind) {
        return Type.getType(kind.getDescriptor());
    }

    /**
     * Values are kept as primitives or plain objects.
     */
    public static Type toStoredType(Type type) {
        if (type.getSort() == Type.ARRAY || type.getSort() == Type.OBJECT) {
            return Type.getType(Object.class);
        }
        return type;
    }
}
