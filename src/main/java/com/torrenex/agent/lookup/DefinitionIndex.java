package com.torrenex.agent.lookup;

import com.torrenex.agent.config.transactions.MethodInterceptionTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transaction definitions by the class name they name: a lookup gives the definition of that
 * exact class and the definition whose policy applies (the first with an active policy).
 */
public class DefinitionIndex<T extends MethodInterceptionTransactionDef> {
    private final Map<String, Match<T>> byClass = new HashMap<String, Match<T>>();
    private final Match<T> none = new Match<T>(null, null);

    /**
     * The result of a lookup; both parts may be null.
     */
    public static class Match<T> {
        public final T exact;
        public final TransactionDef policySource;

        Match(T exact, TransactionDef policySource) {
            this.exact = exact;
            this.policySource = policySource;
        }
    }

    private DefinitionIndex(List<T> defs) {
        Map<String, T> exact = new HashMap<String, T>();
        Map<String, TransactionDef> policies = new HashMap<String, TransactionDef>();
        for (T def : defs) {
            String className = def.getClassName();
            if (className == null) {
                continue;
            }
            if (!exact.containsKey(className)) {
                exact.put(className, def);
            }
            if (!policies.containsKey(className) && def.isPolicyActive()) {
                policies.put(className, def);
            }
        }
        for (Map.Entry<String, T> e : exact.entrySet()) {
            byClass.put(e.getKey(), new Match<T>(e.getValue(), policies.get(e.getKey())));
        }
    }

    public static <T extends MethodInterceptionTransactionDef> DefinitionIndex<T> of(List<T> defs) {
        return new DefinitionIndex<T>(defs);
    }

    public Match<T> find(String className) {
        Match<T> m = byClass.get(className);
        return m == null ? none : m;
    }
}
