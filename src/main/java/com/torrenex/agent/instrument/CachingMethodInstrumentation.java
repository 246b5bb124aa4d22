/*
 * Rewrites a class so that methods with hooks registered in a shared lookup table are wrapped,
 * while all other methods pass through the parent adapter unchanged. register fills the table and
 * a set of the class names that have entries. Instances built from another instance share both
 * collections, so registrations made once are seen by every adapter created later. visit stores
 * the class name before any method is visited, and each visitMethod looks up hooks for that class
 * by the method's name and descriptor.
 */
package com.torrenex.agent.instrument;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CachingMethodInstrumentation extends ProbeClassAdapter {
    private final Map<InterceptionMethod, ProbeHooks> cache;
    private final Set<String> knownNames;
    private String ownerName;
    /**
     * Lookup key reused for every query instead of allocating one per method; findCached
     * overwrites its owner, name and descriptor on each call.
     */
    private InterceptionMethod probeKey = new InterceptionMethod(null, null);
    
    private CachingMethodInstrumentation(ClassVisitor visitor, boolean stats, Map<InterceptionMethod, ProbeHooks> cache, Set<String> knownNames) {
        super(visitor, stats);
        this.cache = cache;
        this.knownNames = knownNames;
    }
    
    public CachingMethodInstrumentation(ClassVisitor visitor, boolean stats) {
        this(visitor, stats, 
                Collections.synchronizedMap(new HashMap<InterceptionMethod, ProbeHooks>()),
                Collections.synchronizedSet(new HashSet<String>()));
    }

    public CachingMethodInstrumentation() {
        super(null, false);
        cache = Collections.synchronizedMap(new HashMap<InterceptionMethod, ProbeHooks>());
        knownNames = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Shares the given instance's table and name set rather than copying them, so later
     * registrations on either are visible to both.
     */
    public CachingMethodInstrumentation(ClassVisitor next, boolean stats, CachingMethodInstrumentation caches) {
        this(next, stats, caches.cache, caches.knownNames);
    }

    public void register(InterceptionMethod key, ProbeHooks hooks) {
        cache.put(key, hooks);
        knownNames.add(key.getClassName());
    }

    public boolean isKnownName(String name) {
        return knownNames.contains(name);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Stored before delegating because findCached keys every lookup on this owner name.
        ownerName = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }
    
    @Override
    public MethodVisitor visitMethod(int access, String name,
            String desc, String signature,
            String[] exceptions) {
        ProbeHooks hooks = findCached(name, desc);
        if (hooks == null) {
            return super.visitMethod(access, name, desc, signature, exceptions);
        } else {
            return wrapMethod(access, name, desc, signature, exceptions, hooks);
        }
    }

    /**
     * Tries the most specific entry first, and null means the method is passed through unwrapped.
     * For method run with descriptor ()V in class C, the keys (C, run, ()V), (C, run, null) and
     * (C, null, null) are tried in that order.
     */
    private ProbeHooks findCached(String name, String desc) {
        ProbeHooks hooks = cache.get(probeKey.set(ownerName, name, desc));
        if (hooks == null)
            hooks = cache.get(probeKey.set(ownerName, name, null));
        if (hooks == null)
            hooks = cache.get(probeKey.set(ownerName, null, null));
        return hooks;
    }
}
