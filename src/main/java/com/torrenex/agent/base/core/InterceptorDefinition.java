package com.torrenex.agent.base.core;

/**
 * An interceptor defined in the configuration, held per class loader matcher.
 */
public interface InterceptorDefinition {
}
