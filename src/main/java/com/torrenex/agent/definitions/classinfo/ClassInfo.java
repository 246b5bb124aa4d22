package com.torrenex.agent.definitions.classinfo;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * A class as seen by the instrumentation: its name, super class and interfaces, and the annotations
 * the scan of its class file found. The super types are looked up by name when needed.
 */
public class ClassInfo {
    public enum Match { TRUE, FALSE, UNDEFINED }

    /**
     * Finds the information of a class by its internal name, null when it is not known.
     */
    public interface Lookup {
        ClassInfo find(String internalName);
    }

    /**
     * Visits a class and its super types. {@link #visit} returns false to not go on above a class.
     */
    public abstract static class ClassInfoVisitor {
        protected ClassInfo rootClass;

        public abstract boolean visit(ClassInfo classInfo);
    }

    /**
     * What the instrumentation of a class reports: the types its hierarchy could not be matched
     * against and the number of probes collected while it was incomplete.
     */
    public static class TelemetryHandle {
        private final Set<String> unresolvedTypes = Collections.synchronizedSet(new HashSet<String>());
        private volatile int probeCount;

        public Set<String> getUnresolvedTypes() {
            return unresolvedTypes;
        }

        public void setProbeCount(int probeCount) {
            this.probeCount = probeCount;
        }

        public int getProbeCount() {
            return probeCount;
        }
    }

    private final String name;
    private final String superName;
    private final String[] interfaces;
    private final Lookup lookup;
    private volatile boolean excluded;
    private volatile Object[] expectedNames;
    private volatile Object[] annotationKeys;

    public ClassInfo(String name, String superName, String[] interfaces, Lookup lookup) {
        this.name = name;
        this.superName = superName;
        this.interfaces = interfaces == null ? new String[0] : interfaces;
        this.lookup = lookup;
    }

    /**
     * Internal (slashed) name.
     */
    public String getName() {
        return name;
    }

    public String getSuperName() {
        return superName;
    }

    /**
     * Whether all direct super types are known.
     */
    public boolean isResolved() {
        if (superName != null && lookup.find(superName) == null)
            return false;
        for (String i : interfaces) {
            if (lookup.find(i) == null)
                return false;
        }
        return true;
    }

    public TelemetryHandle createTelemetryHandle() {
        return new TelemetryHandle();
    }

    /**
     * Whether this class is the given class (dotted or slashed name) or extends or implements it.
     * UNDEFINED when it isn't found but some super type is unknown.
     */
    public Match match(String className) {
        String wanted = className.replace('.', '/');
        boolean undefined = false;
        Set<ClassInfo> seen = Collections.newSetFromMap(new IdentityHashMap<ClassInfo, Boolean>());
        Deque<ClassInfo> todo = new ArrayDeque<>();
        todo.add(this);
        while (!todo.isEmpty()) {
            ClassInfo info = todo.poll();
            if (!seen.add(info))
                continue;
            if (info.name.equals(wanted))
                return Match.TRUE;
            undefined |= info.addSuperTypes(todo);
        }
        return undefined ? Match.UNDEFINED : Match.FALSE;
    }

    /**
     * Adds the known super types; returns whether one is unknown.
     */
    private boolean addSuperTypes(Deque<ClassInfo> todo) {
        boolean unknown = false;
        if (superName != null) {
            ClassInfo s = lookup.find(superName);
            if (s == null)
                unknown = true;
            else
                todo.add(s);
        }
        for (String i : interfaces) {
            ClassInfo s = lookup.find(i);
            if (s == null)
                unknown = true;
            else
                todo.add(s);
        }
        return unknown;
    }

    /**
     * Visits this class, then its super types, each once.
     */
    public void accept(ClassInfoVisitor visitor) {
        visitor.rootClass = this;
        Set<ClassInfo> seen = Collections.newSetFromMap(new IdentityHashMap<ClassInfo, Boolean>());
        Deque<ClassInfo> todo = new ArrayDeque<>();
        todo.add(this);
        while (!todo.isEmpty()) {
            ClassInfo info = todo.poll();
            if (seen.add(info) && visitor.visit(info))
                info.addSuperTypes(todo);
        }
    }

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    /**
     * Descriptors of the visible class annotations and the inherited annotation rules of the class.
     */
    public Object[] getClassAnnotations() {
        return expectedNames;
    }

    public void setExpectedNames(Object[] expectedNames) {
        this.expectedNames = expectedNames;
    }

    /**
     * Descriptors of the visible method annotations and the inherited operation rules of the class.
     */
    public Object[] getMethodAnnotations() {
        return annotationKeys;
    }

    public void setAnnotationKeys(Object[] annotationKeys) {
        this.annotationKeys = annotationKeys;
    }

    @Override
    public String toString() {
        return name;
    }
}
