package com.torrenex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One part of a transaction name: a fixed text or a value of the call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface NamingPart {
    enum Kind { TEXT, CLASS, METHOD, PARAMETER }

    Kind value() default Kind.TEXT;

    String text() default "";
}
