/*
 * Holds, in final fields, a hook target described by its name, an int of interception flags, and
 * the value kinds it passes on enter, on exit and as its return. The arrays are stored and
 * returned as given, so the caller and this object share them.
 */
package com.torrenex.agent.base.instrument.support;

/**
 * A hook target given by its name, interception flags and value kinds instead of a descriptor.
 */
public class MethodInfo {
    private final String name;
    private final int flags;
    private final TypeKind[] enterTypes;
    private final TypeKind[] exitTypes;
    private final TypeKind returnType;

    public MethodInfo(String name, int flags, TypeKind[] enterTypes, TypeKind[] exitTypes, TypeKind returnType) {
        this.name = name;
        this.flags = flags;
        this.enterTypes = enterTypes;
        this.exitTypes = exitTypes;
        this.returnType = returnType;
    }

    public String getName() {
        return name;
    }

    public int getFlags() {
        return flags;
    }

    public TypeKind[] getEnterTypes() {
        return enterTypes;
    }

    public TypeKind[] getExitTypes() {
        return exitTypes;
    }

    public TypeKind getReturnType() {
        return returnType;
    }
}
