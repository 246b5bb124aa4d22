package com.torrenex.agent.definitions.rules;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;

import java.util.Set;

/**
 * A rule that applies only to the methods a class defines itself ("implementing only"). The scan of
 * a class hands it those methods.
 */
public interface InstrumentationRule {
    void setDefinedMethods(Set<InterceptionMethod> methods);
}
