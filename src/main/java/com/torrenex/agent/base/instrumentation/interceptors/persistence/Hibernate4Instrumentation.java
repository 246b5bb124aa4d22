/*
 * Adapts the Hibernate 3 interception lists to Hibernate 4. The query and tracked methods of the
 * superclass are rebuilt with each org/hibernate/ name in the class name and in the signature
 * rewritten through PACKAGES. The action package and the save-or-update event class are given
 * their Hibernate 4 names. Handler name, method name, flags and arguments carry over unchanged.
 */
package com.torrenex.agent.base.instrumentation.interceptors.persistence;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.hibernate.tracking.HibernateInstrumentation;
import com.torrenex.agent.base.instrument.InterceptedClass;

/**
 * The Hibernate probe for Hibernate 4, whose implementation classes moved to other packages: the
 * Hibernate 3 interceptions with their class names and descriptors in the new packages.
 */
public class Hibernate4Instrumentation extends HibernateInstrumentation {
    /**
     * Hibernate 3 package (or class) and its Hibernate 4 place, most specific first.
     */
    private static final String[][] PACKAGES = {
            {"org/hibernate/impl/", "org/hibernate/internal/"},
            {"org/hibernate/action/", "org/hibernate/action/internal/"},
            {"org/hibernate/event/def/", "org/hibernate/event/internal/"},
            {"org/hibernate/event/", "org/hibernate/event/spi/"},
            {"org/hibernate/collection/PersistentCollection", "org/hibernate/collection/spi/PersistentCollection"},
            {"org/hibernate/collection/", "org/hibernate/collection/internal/"},
            {"org/hibernate/engine/ActionQueue", "org/hibernate/engine/spi/ActionQueue"},
            {"org/hibernate/engine/StatefulPersistenceContext", "org/hibernate/engine/internal/StatefulPersistenceContext"},
            {"org/hibernate/engine/Cascade", "org/hibernate/engine/internal/Cascade"},
            {"org/hibernate/engine/TwoPhaseLoad", "org/hibernate/engine/internal/TwoPhaseLoad"},
            {"org/hibernate/engine/", "org/hibernate/engine/spi/"},
    };

    public Hibernate4Instrumentation(PersistenceContext context, boolean initiallyDisabled) {
        super(context, initiallyDisabled);
    }

    @Override
    protected String actionPackage() {
        // Dotted form with a trailing dot, unlike the slash form PACKAGES uses.
        return "org.hibernate.action.internal.";
    }

    @Override
    protected String saveOrUpdateEventClass() {
        return "org.hibernate.event.spi.SaveOrUpdateEvent";
    }

    @Override
    public InterceptionMethod[] getQueryMethods() {
        return moved(super.getQueryMethods());
    }

    @Override
    public InterceptionMethod[] getTrackedMethods() {
        return moved(super.getTrackedMethods());
    }

    private static InterceptionMethod[] moved(InterceptionMethod[] methods) {
        InterceptionMethod[] result = new InterceptionMethod[methods.length];
        for (int i = 0; i < methods.length; i++) {
            // The cast requires the superclass lists to hold InterceptedClass instances; any other
            // type throws ClassCastException.
            InterceptedClass c = (InterceptedClass) methods[i];
            result[i] = new InterceptedClass(move(c.getClassName()), c.getMethodName(), move(c.getSignature()), c.getFlags())
                    .hook(c.getHandlerName()).arguments(c.getArguments());
        }
        return result;
    }

    private static String move(String name) {
        if (name == null) {
            return null;
        }
        // Scans left to right. At each org/hibernate/ occurrence the first matching PACKAGES
        // prefix is replaced and the scan jumps past the old prefix, so the replacement is never
        // rescanned. Example: Lorg/hibernate/engine/SessionImplementor; has no specific engine
        // entry, hits org/hibernate/engine/ and becomes
        // Lorg/hibernate/engine/spi/SessionImplementor;.
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < name.length()) {
            String[] hit = null;
            if (name.startsWith("org/hibernate/", i)) {
                // Order matters: org/hibernate/collection/PersistentCollection must be tried
                // before org/hibernate/collection/, or it would land in collection/internal/.
                for (String[] p : PACKAGES) {
                    // The second test leaves names already in their new place alone, so
                    // org/hibernate/event/spi/X is copied as is rather than becoming
                    // event/spi/spi/X.
                    if (name.startsWith(p[0], i) && !name.startsWith(p[1], i)) {
                        hit = p;
                        break;
                    }
                }
            }
            if (hit != null) {
                sb.append(hit[1]);
                i += hit[0].length();
            } else {
                sb.append(name.charAt(i++));
            }
        }
        return sb.toString();
    }
}
