package com.torrenex.agent.base.probe.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A hook method of a probe class with its flags.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Hook {
    String name();

    int flags() default 0;
}
