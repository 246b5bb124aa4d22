/*
 * Turns a devops transaction or database operation annotation into an inherited annotation rule.
 * The rule's key is built from the annotation's descriptor and its group, and the rule carries the
 * naming and group values as attributes. The scan of a class later hands it the methods that class
 * defines; the set stays null until then.
 */
package com.torrenex.agent.definitions.state;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.definitions.classinfo.InheritedAnnotation;
import com.torrenex.agent.definitions.rules.InstrumentationRule;
import com.torrenex.agent.definitions.rules.annotation.BuiltinAnnotationDef;
import com.torrenex.annotation.DbOperation;
import com.torrenex.annotation.DevopsTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An inherited devops annotation found on a class or method, restricted to the methods the
 * declaring class defines when the annotation asks for that.
 */
public class AnnotationRule extends InheritedAnnotation implements InstrumentationRule {
    private Set<InterceptionMethod> definedMethods;

    private AnnotationRule(String key, com.torrenex.annotation.Inheritance inheritance, String className,
            Map<String, Object> attributes) {
        super(key, inheritance, className, attributes);
    }

    public static AnnotationRule create(DevopsTransaction value, String className) {
        // Both factories store the same two attributes, under the names naming and group. The
        // group is also passed into the key, next to the descriptor of the annotation kind.
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("naming", value.naming());
        attributes.put("group", value.group());
        return new AnnotationRule(key(BuiltinAnnotationDef.DEVOPS_TRANSACTION_DESC, value.group()),
                value.inheritance(), className, attributes);
    }

    public static AnnotationRule create(DbOperation value, String className) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("naming", value.naming());
        attributes.put("group", value.group());
        return new AnnotationRule(key(BuiltinAnnotationDef.DB_OPERATION_DESC, value.group()),
                value.inheritance(), className, attributes);
    }

    @Override
    public void setDefinedMethods(Set<InterceptionMethod> methods) {
        // The set is kept as passed, not copied.
        this.definedMethods = methods;
    }

    /**
     * The methods the declaring class defines, null when the rule is not restricted to them.
     */
    public Set<InterceptionMethod> getDefinedMethods() {
        return definedMethods;
    }

    @Override
    public String toString() {
        return getAnnotationClass() + " on " + getDeclaringClass();
    }
}
