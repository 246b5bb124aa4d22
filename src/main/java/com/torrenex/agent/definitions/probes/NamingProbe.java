package com.torrenex.agent.definitions.probes;

import com.torrenex.agent.base.model.config.filter.ClassLoaderMatcher;
import com.torrenex.agent.callee.Handler;
import org.objectweb.asm.Type;

import java.util.Set;

/**
 * A type probe whose transaction name is built by a naming rule, optionally from an argument.
 */
public abstract class NamingProbe extends TypeProbe {

    /**
     * The static part of the name, the rule for the dynamic part (null for none) and the index of
     * the argument the rule reads: -1 for all arguments, -2 for none.
     */
    public static class NamingResult {
        private final String name;
        private final String rule;
        private final int argumentIndex;

        public NamingResult(String name, String rule, int argumentIndex) {
            this.name = name;
            this.rule = rule;
            this.argumentIndex = argumentIndex;
        }

        public String name() {
            return name;
        }

        public String rule() {
            return rule;
        }

        public int argumentIndex() {
            return argumentIndex;
        }
    }

    protected NamingProbe(Object options, Set<ClassLoaderMatcher> excludedClassLoaders, Handler handler) {
        super(options, excludedClassLoaders, handler);
    }

    public abstract NamingResult resolveNaming(String typeName, String methodName, boolean isInstance,
            Type[] argumentTypes);

    public abstract String namingKey();

    public abstract int primaryFlag();

    public abstract int secondaryFlag();
}
