package com.torrenex.agent.definitions.classinfo;

import com.torrenex.agent.base.model.config.filter.ClassLoaderMatcher;

import java.lang.annotation.Annotation;
import java.util.Set;

/**
 * What restricts the probes that are collected for a class.
 */
public interface ClassFilter {
    /**
     * Class loaders whose classes the probes leave alone, null for none.
     */
    Set<ClassLoaderMatcher> getExcludedClassLoaders();

    /**
     * The devops annotation of the class that inherited annotation probes are created with, or null.
     */
    Annotation getContext();
}
