/*
 * A runtime-retained type annotation that lists the methods a probe class intercepts, each given
 * as a MethodInfo.
 */
package com.torrenex.agent.base.probe.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The methods a probe class intercepts.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InterceptedMethods {
    MethodInfo[] methods();
}
