/*
 * Before delegating makeAccessible, registers the declaring class of any Member with ProbeRegistry
 * under its package name. registerPackage sends a class and name to the same registry directly.
 */
package com.torrenex.agent.base;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Member;

public class ReflectionAccessOpener extends ComputingMapFactory {

    public ReflectionAccessOpener() {
    }

    @Override
    public void makeAccessible(AccessibleObject m, boolean probeIt) {
        if (m instanceof Member) {
            Class declaringClass = ((Member) m).getDeclaringClass();
            ProbeRegistry.registerProbe(declaringClass, declaringClass.getPackage().getName());
        }

        super.makeAccessible(m, probeIt);
    }

    @Override
    public void registerPackage(Class c, String name) {
        // Calls registerProbe with the given class and name.
        ProbeRegistry.registerProbe(c, name);
    }
}
