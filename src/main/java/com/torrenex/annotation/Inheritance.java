package com.torrenex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a devops annotation applies to the subclasses and implementations of the annotated type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Inheritance {
    enum Mode { NONE, ALL_SUBCLASSES }
    enum NamingMode { WITH_DECLARING_CLASS_NAME, WITH_SUBCLASS_NAMES }

    Mode value() default Mode.NONE;

    /** Only the methods that the annotated type defines are instrumented in subclasses. */
    boolean implementingOnly() default false;

    NamingMode naming() default NamingMode.WITH_DECLARING_CLASS_NAME;

    /** Class name filter for the subclasses, empty for all. */
    String filter() default "";
}
