/*
 * Visits each ClassInfo in a class hierarchy and turns the annotation and pojo definitions that
 * apply to it into probes, which it adds to the shared instrumentations set. visit reads the
 * class-level and method-level annotations of a class. It sends plain annotation names to
 * matchAnnotatedMethods and InheritedAnnotation entries to matchInheritedAnnotations, then checks
 * the pojo definitions stored under the class's internal name. Handlers are created through the
 * two HandlerContextFactory instances from the root class name, which visit records when it meets
 * the root class. The accepted flag ends up true only if every visited class was resolved.
 */
package com.torrenex.agent.definitions;

import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.agent.base.model.config.filter.ClassLoaderMatcher;
import com.torrenex.agent.callee.AnnotationHandler;
import com.torrenex.agent.callee.PojoHandler;
import com.torrenex.agent.definitions.classinfo.ClassFilter;
import com.torrenex.agent.definitions.classinfo.ClassInfo;
import com.torrenex.agent.definitions.classinfo.InheritedAnnotation;
import com.torrenex.agent.definitions.rules.HandlerContextFactory;
import com.torrenex.agent.definitions.model.annotation.AnnotationAliases;
import com.torrenex.agent.definitions.model.annotation.AnnotationDef;
import com.torrenex.agent.definitions.model.annotation.AnnotationDefinition;
import com.torrenex.agent.definitions.model.annotation.DescriptorAnnotationDef;
import com.torrenex.agent.definitions.model.pojo.PojoDefinition;
import com.torrenex.agent.definitions.model.pojo.TransactionOptions;
import com.torrenex.agent.definitions.probes.AnnotationProbe;
import com.torrenex.agent.definitions.probes.InheritedAnnotationProbe;
import com.torrenex.agent.definitions.probes.ProbeDefinition;
import com.torrenex.agent.definitions.probes.TypeProbe;
import com.torrenex.agent.AgentLog;
import com.torrenex.annotation.Inheritance;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles {@link ClassInfo} objects and calculates away which annotations or classes / methods got hit by our instrumentation.
 */
public class ClassDefinitionCollector extends ClassInfo.ClassInfoVisitor {
    /**
     * Null is allowed: then no class loaders are excluded, and the alias branch in
     * matchAnnotatedMethods that builds an InheritedAnnotationProbe is not taken.
     */
    private final ClassFilter config;

    /**
     * Used only to find the annotated methods for a method-level, inherited descriptor definition
     * that has no methods of its own.
     */
    private final HierarchyResolver hierarchyResolver;

    /**
     * Starts true and is only ever cleared, so one unresolved class in the walk keeps it false for
     * the rest of this collector's life.
     */
    private boolean accepted = true;

    /**
     * Keyed by the slashed internal class name, as ClassInfo.getName returns it.
     */
    private Map<String, List<PojoDefinition>> pojoDefinitions;

    /**
     * Keyed by annotation class name; a name missing here is retried once through
     * AnnotationAliases.
     */
    private Map<String, List<AnnotationDefinition>> annotationDefinitions;

    /**
     * Output set that matched probes are added to; the collector only adds to it and never
     * removes.
     */
    private Set<ProbeDefinition> instrumentations;

    /**
     * Dotted name of the root class; it is null until visit meets the root class, and it is the
     * context class for every handler created.
     */
    private String className;

    /**
     * Builds handler contexts for pojo handlers from the root class name alone.
     */
    private HandlerContextFactory lookupHelper = new HandlerContextFactory();

    /**
     * Builds handler contexts for annotation handlers from the root class name plus the class name
     * that the lookup should use.
     */
    private HandlerContextFactory.Scoped annotationLookupHelper = new HandlerContextFactory.Scoped();

    public ClassDefinitionCollector(Map<String, List<PojoDefinition>> pojoDefinitions, Map<String, List<AnnotationDefinition>> annotationDefinitions, Set<ProbeDefinition> instrumentations, ClassFilter config,
            HierarchyResolver hierarchyResolver) {
        this.pojoDefinitions = pojoDefinitions;
        this.annotationDefinitions = annotationDefinitions;
        this.instrumentations = instrumentations;
        this.config = config;
        this.hierarchyResolver = hierarchyResolver;
    }

    /**
     * Reports whether every class visited so far was resolved.
     */
    public boolean isAccepted() {
        return accepted;
    }

    @Override
    public boolean visit(ClassInfo classInfo) {
        // Local dotted name of the class being visited; it shadows the field, which holds the root
        // class name.
        String className = classInfo.getName().replace('/', '.');
        // Identity comparison with the root class held by the visitor base class.
        boolean isRootClass = classInfo == rootClass;
        if (isRootClass) {
            this.className = classInfo.getName().replace('/', '.');
        }
        if (!classInfo.isResolved()) {
            accepted = false;
        }

        // Looked up once and passed to every probe created during this visit.
        Set<ClassLoaderMatcher> excludedClassLoaders = config == null ? null : config.getExcludedClassLoaders();
        if (classInfo.getClassAnnotations() != null) {
            for (Object obj : classInfo.getClassAnnotations()) {
                // String entries are annotation class names; InheritedAnnotation entries go
                // through their own filter; entries of any other type are ignored.
                if (obj instanceof String) {
                    matchAnnotatedMethods(classInfo, className, isRootClass, false, excludedClassLoaders, (String) obj);
                } else if (obj instanceof InheritedAnnotation) {
                    InheritedAnnotation annotation = (InheritedAnnotation) obj;
                    matchInheritedAnnotations(className, excludedClassLoaders, annotation);
                }
            }
        }
        if (classInfo.getMethodAnnotations() != null) {
            for (Object obj : classInfo.getMethodAnnotations()) {
                if (obj instanceof String) {
                    // Same matching as above, but with isMethod true, so only method-level
                    // definitions can apply.
                    matchAnnotatedMethods(classInfo, className, isRootClass, true, excludedClassLoaders, (String) obj);
                } else if (obj instanceof InheritedAnnotation) {
                    InheritedAnnotation annotation = (InheritedAnnotation) obj;
                    matchInheritedAnnotations(className, excludedClassLoaders, annotation);
                }
            }
        }
        // Looked up by the slashed internal name, not the dotted one.
        List<PojoDefinition> pojoDefs = pojoDefinitions.get(classInfo.getName());
        if (pojoDefs != null) {
            AgentLog.log(MetricCategory.INSTRUMENTATION, 6, false, "pojo defs for %s: %s\n", classInfo.getName(), pojoDefs);
            for (PojoDefinition def : pojoDefs) {
                // only the root class matches, unless the options are inherited
                TransactionOptions options = def.getOptions();
                if (options.isInherited() || isRootClass) {
                    // A definition that requires methods but has none is logged and skipped, e.g.
                    // requiresMethods true with getMethods null.
                    if (!options.requiresMethods() || options.getMethods() != null) {
                        // The handler context uses the root class name, even when the definition
                        // was found on a superclass.
                        PojoHandler handler = def.createHandler(lookupHelper.create(this.className));
                        if (handler != null) {
                            instrumentations.add(new TypeProbe(options, excludedClassLoaders, handler));
                        }
                    } else {
                        AgentLog.log(MetricCategory.INSTRUMENTATION, 6, false, "did not find methods for %s: %s\n", classInfo.getName(), options);
                    }
                }
            }
        }
        // Always returns true.
        return true;
    }

    /**
     * Turns each applicable definition registered for annotationClass into a probe; declaringClass
     * is the class that carries the annotation, while handlers are keyed to the root class name.
     */
    private void matchAnnotatedMethods(ClassInfo classInfo, String declaringClass, boolean isRootClass, boolean isMethod, Set<ClassLoaderMatcher> excludedClassLoaders, String annotationClass) {
        List<AnnotationDefinition> list = annotationDefinitions.get(annotationClass);

        /*
         * Try to resolve the annotation class using the AnnotationAliases. Move along if that gives the same annotation class again.
         */
        if (list == null) {
            String alias = AnnotationAliases.resolveAlias(annotationClass);
            if (alias != null && !alias.equals(annotationClass)) {
                annotationClass = alias;
                // From here on the alias name is used, including for the hierarchy lookup further
                // down.
                list = annotationDefinitions.get(annotationClass);
            }
        }
        if (list != null) {
            for (AnnotationDefinition def : list) {
                AnnotationDef annotationDef = def.getAnnotationDef();
                if (isApplicable(annotationDef, isRootClass, isMethod)) {
                    AnnotationHandler handler = def.createHandler(annotationLookupHelper.create(className, declaringClass));
                    if (handler != null) {
                        // Alias definitions become inherited probes, filtered on this class's name
                        // within the config context; without a config they fall through to the
                        // branches below.
                        if (annotationDef instanceof AnnotationAliases && config != null) {
                            instrumentations.add(new InheritedAnnotationProbe(annotationDef, excludedClassLoaders, handler, declaringClass, InheritedAnnotation.create(config.getContext(), classInfo.getName()), null));
                        } else if (annotationDef instanceof DescriptorAnnotationDef) {
                            DescriptorAnnotationDef descDef = (DescriptorAnnotationDef) annotationDef;

                            // definitions that need methods but have none are skipped
                            if (!descDef.requiresMethods() || annotationDef.getMethods() != null) {
                                // Only a method-level, inherited definition with no methods of its
                                // own is narrowed; any other definition goes straight on to the
                                // probe.
                                if (!descDef.isMethodLevel() || !descDef.isInherited() || annotationDef.getMethods() != null) {
                                } else {
                                    // restrict the definition to the methods that carry the annotation
                                    Set set = hierarchyResolver.findAnnotatedMethods(declaringClass, annotationClass);
                                    if (set != null) {
                                        // This sets the methods on the object returned by
                                        // getAnnotationDef itself.
                                        annotationDef.setMethods(set);
                                    } else {
                                        // no annotated methods found, so we skip this definition
                                        continue;
                                    }
                                }
                                // Reached by descriptor definitions that either kept their own
                                // methods or were just narrowed.
                                instrumentations.add(new AnnotationProbe(annotationDef, excludedClassLoaders, handler, declaringClass));
                            }
                        } else {
                            instrumentations.add(new AnnotationProbe(annotationDef, excludedClassLoaders, handler, declaringClass));
                        }
                    }
                }
            }
        }
    }

    /**
     * Method-level definitions need a method annotation and the inherited flag; class-level
     * definitions need a class annotation and either the inherited flag or the root class. For
     * example, a non-inherited class-level definition seen on a superclass gives false.
     */
    private boolean isApplicable(AnnotationDef def, boolean isRootClass, boolean isMethod) {
        if (def.isMethodLevel()) {
            return isMethod && def.isInherited();
        }
        return !isMethod && (def.isInherited() || isRootClass);
    }

    /**
     * Adds an inherited probe for each definition of ai's annotation when ai's filter accepts the
     * root class name; otherwise it only logs the rejection.
     */
    private void matchInheritedAnnotations(String declaringClass, Set<ClassLoaderMatcher> excludedClassLoaders, InheritedAnnotation ai) {
        if (ai.matches(className)) {
            String annotation = ai.getAnnotationClass();

            List<AnnotationDefinition> list = annotationDefinitions.get(annotation);

            /*
             * Try to resolve the annotation class using the AnnotationAliases. Move along if that gives the same annotation class again.
             */
            if (list == null) {
                String alias = AnnotationAliases.resolveAlias(annotation);
                if (alias != null && !alias.equals(annotation)) {
                    // Unlike in matchAnnotatedMethods, the alias is used only for this lookup, and
                    // annotation keeps the original name.
                    list = annotationDefinitions.get(alias);
                }
            }
            if (list != null) {
                for (AnnotationDefinition def : list) {
                    AnnotationDef annotationDef = def.getAnnotationDef();
                    String usedClass = declaringClass;
                    // look up by the subclass name if the annotation asks for it, else by the declaring class
                    if (ai.getAnnotation().naming() == Inheritance.NamingMode.WITH_SUBCLASS_NAMES) {
                        usedClass = className;
                    }
                    AnnotationHandler handler = def.createHandler(annotationLookupHelper.create(className, usedClass));
                    if (handler != null) {
                        // The probe keeps declaringClass even when the handler was looked up by
                        // the subclass name.
                        instrumentations.add(new InheritedAnnotationProbe(annotationDef, excludedClassLoaders, handler, declaringClass, ai, ai.getAttributes()));
                    }
                }
            }
        } else {
            // Checked first so the log call is made only when this category and level are enabled.
            if (AgentLog.isEnabled(MetricCategory.USER, 1)) {
                AgentLog.log(MetricCategory.USER, 1, true, "class %s was rejected by inheritance filter '%s' of dev ops annotation declared on class %s\n",
                        className, ai.getAnnotation().filter(), declaringClass);
            }
        }
    }
}
