package com.torrenex.agent.definitions;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;

import java.util.Set;

/**
 * Finds what the scans of a class hierarchy recorded.
 */
public interface HierarchyResolver {
    /**
     * The methods of a class (dotted name) that carry the annotation (descriptor), null when none
     * were recorded.
     */
    Set<InterceptionMethod> findAnnotatedMethods(String className, String annotation);
}
