package com.torrenex.agent.base.probe.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One intercepted method of a probe class: name, modifiers and types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface MethodInfo {
    String name();

    int modifiers() default 0;

    TypeKind parameterType() default TypeKind.ANY;

    TypeKind returnType() default TypeKind.ANY;
}
