package com.torrenex.agent.definitions.classinfo;

import com.torrenex.agent.definitions.state.AnnotationRule;
import com.torrenex.annotation.DbOperation;
import com.torrenex.annotation.DevopsTransaction;
import com.torrenex.annotation.Inheritance;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A devops annotation on a class or method that also applies to the subclasses. Its key is the
 * annotation's descriptor followed by its group.
 */
public class InheritedAnnotation {
    private final String annotationClass;
    private final Inheritance annotation;
    private final String declaringClass;
    private final Map<String, Object> attributes;
    private final Pattern filter;

    protected InheritedAnnotation(String annotationClass, Inheritance annotation, String declaringClass,
            Map<String, Object> attributes) {
        this.annotationClass = annotationClass;
        this.annotation = annotation;
        this.declaringClass = declaringClass;
        this.attributes = attributes;
        String f = annotation.filter();
        // the filter is a class name pattern with * as wildcard, empty for all classes
        this.filter = f.isEmpty() ? null : Pattern.compile(Pattern.quote(f).replace("*", "\\E.*\\Q"));
    }

    /**
     * The inherited annotation for a devops annotation of a class, null for other annotations.
     */
    public static InheritedAnnotation create(Annotation context, String className) {
        if (context instanceof DevopsTransaction)
            return AnnotationRule.create((DevopsTransaction) context, className.replace('/', '.'));
        if (context instanceof DbOperation)
            return AnnotationRule.create((DbOperation) context, className.replace('/', '.'));
        return null;
    }

    /**
     * Whether the filter of the annotation accepts the (dotted) class name.
     */
    public boolean matches(String className) {
        return filter == null || filter.matcher(className).matches();
    }

    public String getAnnotationClass() {
        return annotationClass;
    }

    public Inheritance getAnnotation() {
        return annotation;
    }

    public String getDeclaringClass() {
        return declaringClass;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Key of the annotation under which the definitions are looked up.
     */
    protected static String key(String descriptor, String group) {
        return group.isEmpty() ? descriptor : descriptor + group;
    }
}
