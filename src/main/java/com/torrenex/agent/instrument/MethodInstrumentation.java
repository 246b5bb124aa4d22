/*
 * Scans one class with ASM and collects the instrumentation rules that apply to it; it has no
 * delegate visitor, so it emits no code. visit resolves class info for the type and its supertypes
 * through the resolver. Class and method annotations, method rules and transaction rules then add
 * probe definitions to pendingByKey, filed under the method name and descriptor they target.
 * visitEnd applies exclusions from the annotation state and publishes expected names, annotation
 * keys and implementing-only method sets to the class info and rules. It then runs a definition
 * collector over the class info, and callers read the results through the getters afterwards.
 */
package com.torrenex.agent.instrument;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.agent.base.util.reflection.annotation.callback.ValueCallback;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.callee.PojoHandler;
import com.torrenex.agent.definitions.ClassDefinitionCollector;
import com.torrenex.agent.definitions.ClassResolver;
import com.torrenex.agent.definitions.probes.InstanceProbe;
import com.torrenex.agent.definitions.probes.OperationProbe;
import com.torrenex.agent.definitions.probes.ProbeDefinition;
import com.torrenex.agent.definitions.probes.TypeProbe;
import com.torrenex.agent.definitions.rules.HandlerContextFactory;
import com.torrenex.agent.definitions.rules.InstrumentationRule;
import com.torrenex.agent.definitions.model.annotation.AnnotationDefinition;
import com.torrenex.agent.definitions.model.annotation.AnnotationDef;
import com.torrenex.agent.definitions.rules.annotation.BuiltinAnnotationDef;
import com.torrenex.agent.definitions.model.annotation.DescriptorAnnotationDef;
import com.torrenex.agent.definitions.model.pojo.PojoDefinition;
import com.torrenex.agent.definitions.model.pojo.TransactionOptions;
import com.torrenex.agent.definitions.state.AnnotationRule;
import com.torrenex.agent.definitions.state.AnnotationState;
import com.torrenex.agent.definitions.classinfo.ClassInfo;
import com.torrenex.agent.AgentLog;
import com.torrenex.annotation.DbOperation;
import com.torrenex.annotation.DevopsTransaction;
import com.torrenex.annotation.Inheritance;
import com.torrenex.annotation.Metric;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MethodInstrumentation extends ClassVisitor {
    ClassResolver context;
    /**
     * Reused lookup key; visitMethod and applyMethodRules overwrite it, so its contents only mean
     * something right after a set call.
     */
    InterceptionMethod emptyKey = new InterceptionMethod(null, null);
    private HandlerContextFactory annotationScanner = new HandlerContextFactory();
    /*package*/ HandlerContextFactory.Scoped annotationScanState = new HandlerContextFactory.Scoped();
    private ClassInfo methodContext;
    private ClassInfo.TelemetryHandle handler;
    private Set<ProbeDefinition> collectedMethods = new HashSet<>();
    /**
     * Probes to attach, keyed by a copy of the name and descriptor that a rule matched; a
     * name-only rule leaves the descriptor null.
     */
    private Map<InterceptionMethod, Set<ProbeDefinition>> pendingByKey = new HashMap<>();
    /**
     * Public instance methods of the class; stays null unless an implementing-only rule or
     * annotation applies, and visitMethod collects only while it is non-null.
     */
    private Set<InterceptionMethod> definedMethods;
    /**
     * Identity-based so that distinct rule objects that compare equal are each given the
     * defined-method set.
     */
    private Set<InstrumentationRule> definedMethodOwners = Collections.newSetFromMap(new IdentityHashMap<InstrumentationRule, Boolean>());
    /**
     * Holds interned descriptor strings or AnnotationRule objects; published to the class info in
     * visitEnd as an array, or null when empty.
     */
    private Set<Object> expectedNames = new HashSet<>();
    /*package*/ Set<Object> annotationKeys = new HashSet<>();
    /*package*/ Map<InterceptionMethod, Metric> customTelemetry;
    /*package*/ Map<String, Set<InterceptionMethod>> pendingNames = new HashMap<>();
    private boolean instrumented;
    private int access;
    private String internalName;
    /*package*/String className;
    final boolean scanAnnotations;
    private boolean visitMethodBodies;
    private AnnotationRule dataAnnotationRule;
    private AnnotationState annotationState;
    private AnnotationState classAnnotationState;

    /**
     * @param context
     *            the context containing all currently defined instrumentation rules
     * @param scanAnnotations
     *            whether the annotation state of the class is taken from the context
     *            instead of being read from the visited annotations
     * @param visitMethodBodies
     *            whether method rules are applied and the methods are visited
     */
    public MethodInstrumentation(ClassResolver context, boolean scanAnnotations, boolean visitMethodBodies) {
        super(589824, null); // ASM9 API version (records, sealed classes)
        this.context = context;
        this.scanAnnotations = scanAnnotations;
        this.visitMethodBodies = visitMethodBodies;
    }

    public boolean isInterface() {
        return (access & 0x200) > 0; // ACC_INTERFACE
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.access = access;
        internalName = name;
        className = name.replace('/', '.');
        if (scanAnnotations)
            classAnnotationState = context.getAnnotationState(className);
        // Interned in place, so the caller's interfaces array is modified.
        for (int i = 0; i < interfaces.length; i++)
            interfaces[i] = interfaces[i].intern();
        methodContext = context.getClassInfo(name.intern(), superName == null ? null : superName.intern(), interfaces, visitMethodBodies);
        // Implementing-only type definitions for this exact class become owners of the
        // defined-method set and switch on collection of public instance methods in visitMethod.
        List<PojoDefinition> typeDefinitions = context.getTypeDefinitions().get(methodContext.getName());
        if (typeDefinitions != null) {
            for (PojoDefinition definition : typeDefinitions) {
                if (definition.getOptions().isImplementingOnly()) {
                    definedMethodOwners.add(definition.getOptions());
                    if (definedMethods == null)
                        definedMethods = new HashSet<>();
                }
            }
        }
    }
    
    /**
     * Created lazily; only the state built from this class's own annotations goes through here.
     */
    final AnnotationState getAnnotationState() {
        if (null == annotationState)
            annotationState = new AnnotationState();
        return annotationState;
    }
    
    /**
     * Returns null for every annotation except DevopsTransaction when annotations are not scanned,
     * so ASM skips the values of all the others. Other visible annotations are recorded in
     * expectedNames, and implementing-only descriptor definitions for them become owners of the
     * defined-method set.
     */
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        if (BuiltinAnnotationDef.EXCLUDE_DESC.equals(desc)) {
            getAnnotationState().setExcluded(true);
        } else if (BuiltinAnnotationDef.DEVOPS_TRANSACTION_DESC.equals(desc)) {
            // When scanning, the transaction comes from the resolver's stored state, so the values
            // are not read here.
            if (!scanAnnotations)
                return new AnnotationProxyVisitor<>(DevopsTransaction.class, new ValueCallback<DevopsTransaction>() {
                    @Override
                    public void accept(DevopsTransaction value) {
                        registerAnnotation(value);
                        getAnnotationState().setDevopsTransaction(value);
                    };
                });
        } else if (visible) {
            expectedNames.add(desc.intern());
            List<AnnotationDefinition> methodDefinitions = context.getAnnotationDefinitions().get(desc);
            if (methodDefinitions != null) {
                for (AnnotationDefinition entry : methodDefinitions) {
                    if (entry.getAnnotationDef() instanceof DescriptorAnnotationDef) {
                        DescriptorAnnotationDef def = (DescriptorAnnotationDef) entry.getAnnotationDef();
                        if (def.definesImplementingOnly()) {
                            definedMethodOwners.add(def);
                            if (definedMethods == null)
                                definedMethods = new HashSet<>();
                        }
                    }
                }
            }
        }
        return null;
    }

    private void registerAnnotation(DevopsTransaction value) {
        // Without inheritance the descriptor followed by the group is the expected name. Otherwise
        // a rule object for this class takes its place and, if implementing-only, switches on
        // defined-method collection.
        if (value.inheritance().value() == Inheritance.Mode.NONE) {
            expectedNames.add((BuiltinAnnotationDef.DEVOPS_TRANSACTION_DESC + value.group()).intern());
        } else {
            dataAnnotationRule = AnnotationRule.create(value, className);
            expectedNames.add(dataAnnotationRule);
            if (value.inheritance().implementingOnly() && definedMethods == null)
                definedMethods = new HashSet<>();
        }
    }

    private void addPending(InterceptionMethod key, ProbeDefinition probe) {
        Set<ProbeDefinition> pending = pendingByKey.get(key);
        if (pending == null) {
            pending = new HashSet<>();
            // the key may be the reused lookup key, so a copy is stored
            pendingByKey.put(new InterceptionMethod(key.getName(), key.getDescriptor()), pending);
        }
        pending.add(probe);
    }

    /**
     * Created on the first call with create true; with create false it returns null until then.
     */
    public ClassInfo.TelemetryHandle getTelemetryHandle(boolean create) {
        if (handler == null && create)
            handler = methodContext.createTelemetryHandle();
        return handler;
    }
    
    public boolean isInstrumented() {
        return instrumented;
    }

    public Map<InterceptionMethod, Metric> getCustomTelemetry() {
        return customTelemetry;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // One matching method marks the whole class as instrumented; nothing in this class resets
        // the flag.
        if (InstrumentedMethodFilter.matches(internalName, access, name, desc))
            instrumented = true;
        // only public instance methods, no constructors or static initializers (8 = ACC_STATIC, 1 = ACC_PUBLIC)
        if (this.definedMethods != null && (access & 8) == 0 && (access & 1) > 0 && !name.startsWith("<")) {
            // These methods are later handed to every implementing-only owner in visitEnd.
            InterceptionMethod method = new InterceptionMethod(name, desc);
            definedMethods.add(method);
        }
        // Rules are looked up by name and descriptor and then by name alone. The reused key still
        // holds the current lookup when the apply methods pass it to addPending, so each probe is
        // filed under the form that matched. Interfaces get no rules here.
        if (!isInterface()) {
            applyMethodRules(context.getMethodRules().get(emptyKey.set(null, name, desc)));
            applyMethodRules(context.getMethodRules().get(emptyKey.set(null, name, null)));
            if (visitMethodBodies) {
                applyClassRules(context.getTransactionRules().get(emptyKey.set(null, name, desc)));
                applyClassRules(context.getTransactionRules().get(emptyKey.set(null, name, null)));
                
            }
        }
        // Without method bodies null is returned so ASM skips the method; otherwise a visitor with
        // no delegate reads only the method's annotations.
        return !visitMethodBodies ? null : new MethodVisitor(589824) {
            public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
                AgentLog.log(MetricCategory.INSTRUMENTATION, 20, false, "found method annotation %s (%s) for %s\n", annotationDesc, visible, context.getAnnotationDefinitions());
                if (BuiltinAnnotationDef.METRIC_DESC.equals(annotationDesc)) {
                    // static methods without arguments returning a number (8 = ACC_STATIC)
                    if (!scanAnnotations && (access & 8) > 0 && Type.getArgumentTypes(desc).length == 0) {
                        Type t = Type.getReturnType(desc);
                        // Accepted returns are int, long, short, float, double and their boxed
                        // types; byte, char and boolean returns are ignored.
                        if (t.equals(Type.INT_TYPE) || t.equals(Type.LONG_TYPE) || t.equals(Type.SHORT_TYPE) || t.equals(Type.FLOAT_TYPE)
                                || t.equals(Type.DOUBLE_TYPE) || t.equals(Type.getType(Integer.class))
                                || t.equals(Type.getType(Long.class)) || t.equals(Type.getType(Short.class))
                                || t.equals(Type.getType(Float.class)) || t.equals(Type.getType(Double.class)))
                            return new AnnotationProxyVisitor<>(Metric.class,
                                    new ValueCallback<Metric>() {

                                        public void accept(Metric value) {
                                            AgentLog.log(MetricCategory.INSTRUMENTATION, 1, false,
                                                    "found custom telemetry %s.%s %s\n", className, name, value);
                                            if (customTelemetry == null)
                                                customTelemetry = new HashMap<>();
                                            // Keyed by name and descriptor, so overloads get
                                            // separate entries.
                                            customTelemetry.put(new InterceptionMethod(name, desc),
                                                    value);
                                        }

                                    });
                    }
                } else if (BuiltinAnnotationDef.EXCLUDE_DESC.equals(annotationDesc)) {
                    // Recorded only in the state built from this visit; when scanning, exclusions
                    // come from the resolver's state instead.
                    if (!scanAnnotations) {
                        MethodInstrumentation.this.getAnnotationState().addExcludedMethod(new InterceptionMethod(name, desc));
                    }
                } else if (BuiltinAnnotationDef.DB_OPERATION_DESC.equals(annotationDesc)) {
                    if (!scanAnnotations)
                        return new AnnotationProxyVisitor<>(DbOperation.class,
                                new ValueCallback<DbOperation>() {

                                    public void accept(DbOperation value) {
                                        InterceptionMethod method = new InterceptionMethod(name, desc);
                                        // The operation is also stored in the annotation state
                                        // handed to the resolver in visitEnd. When scanning,
                                        // visitEnd replays operations from the resolver's state
                                        // through addAnnotationRule.
                                        addAnnotationRule(method, value);
                                        getAnnotationState().addOperation(method, value);
                                    }
                                });
                } else if (visible) {
                    List<AnnotationDefinition> methodDefinitions = context.getAnnotationDefinitions().get(annotationDesc);
                    if (methodDefinitions != null) {
                        for (AnnotationDefinition entry : methodDefinitions) {
                            AnnotationDef def = entry.getAnnotationDef();
                            // Only enabled, non-inherited definitions create handlers here; a null
                            // handler adds nothing.
                            if (def.isEnabled() && !def.isInherited()) {
                                Handler handler = entry.createHandler(annotationScanState.create(className, className));
                                if (handler != null)
                                    addPending(new InterceptionMethod(name, desc), new TypeProbe(def, handler));
                            }
                        }
                    }
                    // Tracked annotations collect their methods per descriptor, and visitEnd
                    // registers them with the resolver.
                    String n = annotationDesc.intern();
                    annotationKeys.add(n);
                    if (context.getTrackedAnnotations().contains(n)) {
                        Set<InterceptionMethod> methods = pendingNames.get(n);
                        if (methods == null) {
                            methods = new HashSet<>();
                            pendingNames.put(n, methods);
                        }
                        methods.add(new InterceptionMethod(name, desc));
                    }
                }
                return null;
            };
        };
    }

    /**
     * With group x, definitions stored under the descriptor followed by x are used; if none exist,
     * those for the plain descriptor are used instead. An empty group looks up the plain
     * descriptor only once. Inherited operations become a rule limited to this one method.
     */
    private void addAnnotationRule(InterceptionMethod method, DbOperation op) {
        if (op.inheritance().value() == Inheritance.Mode.NONE) {
            String group = op.group();
            List<AnnotationDefinition> handlers = context.getAnnotationDefinitions().get(BuiltinAnnotationDef.DB_OPERATION_DESC + group);
            if (handlers == null && !group.isEmpty())
                handlers = context.getAnnotationDefinitions().get(BuiltinAnnotationDef.DB_OPERATION_DESC);
            if (handlers != null) {
                for (AnnotationDefinition entry : handlers) {
                    if (entry.getAnnotationDef().isEnabled()) {
                        Handler handler = entry.createHandler(annotationScanState.create(className, className));
                        if (handler != null) {
                            // Built-in definitions get an operation probe carrying the annotation
                            // values and class name; others get a plain type probe.
                            if (entry.getAnnotationDef() instanceof BuiltinAnnotationDef)
                                addPending(method, new OperationProbe(entry.getAnnotationDef(), handler, op, className));
                            else
                                addPending(method, new TypeProbe(entry.getAnnotationDef(), handler));
                        }
                    }
                }
            }
            annotationKeys.add((BuiltinAnnotationDef.DB_OPERATION_DESC + group).intern());
        } else {
            AnnotationRule rule = AnnotationRule.create(op, className);
            rule.setDefinedMethods(Collections.singleton(method));
            annotationKeys.add(rule);
        }
    }

    /**
     * Inherited options match when the class hierarchy resolves to the option's class. If the
     * hierarchy cannot be decided yet, the class name is recorded as unresolved on the telemetry
     * handle and no probe is added. Non-inherited options must name this class exactly, compared
     * in dotted form.
     */
    private void applyClassRules(List<PojoDefinition> typeDefinitions) {
        if (typeDefinitions != null) {
            for (PojoDefinition definition : typeDefinitions) {
                TransactionOptions opt = definition.getOptions();
                if (opt.isInherited()) {
                    ClassInfo.Match result = methodContext.match(opt.getClassName());
                    if (result == ClassInfo.Match.TRUE) {
                        PojoHandler handler = definition.createHandler(annotationScanner.create(className));
                        if (handler != null)
                            addPending(emptyKey, new TypeProbe(opt, handler));
                    } else if (result == ClassInfo.Match.UNDEFINED)
                        getTelemetryHandle(true).getUnresolvedTypes().add(opt.getClassName());
                } else if (opt.getClassName().equals(methodContext.getName().replace('/', '.'))) {
                    PojoHandler handler = definition.createHandler(annotationScanner.create(className));
                    if (handler != null)
                        addPending(emptyKey, new TypeProbe(opt, handler));
                }
            }
        }
    }

    /**
     * A null or empty class name applies the rule to any class. An undecided hierarchy still
     * matches when the type allows unresolved matches; otherwise its name is recorded as
     * unresolved.
     */
    private void applyMethodRules(List<InterceptedClass> interceptedTypes) {
        if (interceptedTypes != null) {
            for (InterceptedClass type : interceptedTypes) {
                if (type.isInherited()) {
                    ClassInfo.Match result = methodContext.match(type.getClassName());
                    if (result == ClassInfo.Match.TRUE)
                        addPending(emptyKey, new InstanceProbe(type));
                    else if (result == ClassInfo.Match.UNDEFINED) {
                        if (type.matchesUnresolved())
                            addPending(emptyKey, new InstanceProbe(type));
                        else
                            getTelemetryHandle(true).getUnresolvedTypes().add(type.getClassName());
                    }
                } else if (type.getClassName() == null || type.getClassName().length() == 0 || type.getClassName().equals(methodContext.getName())) {
                    addPending(emptyKey, new InstanceProbe(type));
                }
            }
        }
    }

    @Override
    public void visitEnd() {
        // When scanning, the state read from the resolver in visit applies; otherwise the state
        // built from this class's own annotations is used, and either may be null.
        AnnotationState effectiveAnnotationState = scanAnnotations ? classAnnotationState : annotationState;

        // Operations and transaction definitions from the stored state are applied here, because
        // the annotations were not read during this visit.
        if (visitMethodBodies && scanAnnotations && classAnnotationState != null) {
            for (Map.Entry<InterceptionMethod, DbOperation> entry : classAnnotationState.getOperations().entrySet())
                addAnnotationRule(entry.getKey(), entry.getValue());
            if (classAnnotationState.getTransactionDefinitions() != null)
                applyClassRules(classAnnotationState.getTransactionDefinitions());
        }
        for (Map.Entry<String, Set<InterceptionMethod>> entry : pendingNames.entrySet())
            context.registerAnnotatedMethods(className, entry.getKey(), entry.getValue());
        boolean autoResetInstrumentations = false;
        if (effectiveAnnotationState != null) {
            // An excluded class drops every pending probe and marks its class info excluded;
            // otherwise only the entries of excluded methods are removed.
            if (effectiveAnnotationState.isExcluded()) {
                autoResetInstrumentations = true;
                pendingByKey.clear();
            } else {
                for (InterceptionMethod method : effectiveAnnotationState.getExcludedMethods())
                    pendingByKey.remove(method);
            }
            // Excluded methods are also taken out of the implementing-only method set before it is
            // published.
            if (definedMethods != null)
                definedMethods.removeAll(effectiveAnnotationState.getExcludedMethods());
        }
        methodContext.setExcluded(autoResetInstrumentations);
        // Stored even when null.
        context.setAnnotationState(className, effectiveAnnotationState);
        if (expectedNames.size() > 0)
            methodContext.setExpectedNames(expectedNames.toArray());
        else
            methodContext.setExpectedNames((Object[]) null);
        if (annotationKeys.size() > 0)
            methodContext.setAnnotationKeys(annotationKeys.toArray());
        else
            methodContext.setAnnotationKeys(null);
        // The same set instance goes to the transaction rule and to every owner, then the field is
        // cleared.
        if (definedMethods != null) {
            if (dataAnnotationRule != null) {
                AgentLog.log(MetricCategory.INSTRUMENTATION, 6, false, "setting defined methods %s for dev ops transaction\n", definedMethods);
                dataAnnotationRule.setDefinedMethods(definedMethods);
            }
            for (InstrumentationRule def : definedMethodOwners) {
                AgentLog.log(MetricCategory.INSTRUMENTATION, 6, false, "setting defined methods %s for %s\n", definedMethods, def);
                def.setDefinedMethods(definedMethods);
            }
            definedMethods = null;
        }
        // Skipped for interfaces, for runs without method bodies and for excluded classes.
        // collectedMethods is handed to the collector, and its size is recorded as the probe count
        // when the collector does not accept the class.
        if (!isInterface() && visitMethodBodies && !autoResetInstrumentations) {
            ClassDefinitionCollector collector = new ClassDefinitionCollector(context.getTypeDefinitions(), 
                    context.getAnnotationDefinitions(), collectedMethods, effectiveAnnotationState, context);
            methodContext.accept(collector);
            if (!collector.isAccepted())
                getTelemetryHandle(true).setProbeCount(collectedMethods.size());
        }
    }

    public Set<ProbeDefinition> getCollectedMethods() {
        return collectedMethods;
    }

    public Map<InterceptionMethod, Set<ProbeDefinition>> getPendingByKey() {
        return pendingByKey;
    }
   
}
