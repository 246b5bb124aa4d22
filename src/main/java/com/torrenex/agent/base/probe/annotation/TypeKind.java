package com.torrenex.agent.base.probe.annotation;

/**
 * Kinds of parameter and return types of an intercepted method.
 */
public enum TypeKind {
    ANY, VOID, OBJECT, PRIMITIVE
}
