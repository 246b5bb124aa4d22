/*
 * Nested annotation giving the display unit, scale and chart flags of a custom telemetry; with
 * @Target({}) it can appear only as an element value, as in Metric's format.
 */
package com.torrenex.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Display format of a custom telemetry.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface TelemetryFormat {
    enum Unit { PLAIN, PERCENT, BYTES, MILLISECONDS, MICROSECONDS, NANOSECONDS }

    Unit value() default Unit.PLAIN;

    int scale() default 0;

    boolean stacked() default false;

    boolean groupAverage() default true;
}
