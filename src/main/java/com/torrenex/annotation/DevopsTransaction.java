package com.torrenex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the public methods of a type as business transactions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DevopsTransaction {
    NamingPart[] naming() default {};

    String group() default "";

    Inheritance inheritance() default @Inheritance;
}
