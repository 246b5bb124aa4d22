package com.torrenex.agent.base.hibernate.tracking;

import com.torrenex.agent.base.reflect.MemberAccessBase;

import java.lang.reflect.Method;

/**
 * Text of a Hibernate criteria query: "CriteriaImpl(" entity or class name ")". The method is
 * looked up on the first criteria seen.
 */
public class CriteriaFormatter extends MemberAccessBase {
    private Method entityNameMethod = UNRESOLVED_METHOD;

    public String format(boolean useApplicationClassLoader, Object criteria) {
        entityNameMethod = resolveMethod(entityNameMethod, criteria.getClass(), "getEntityOrClassName");
        Object name = invoke(useApplicationClassLoader, entityNameMethod, criteria);
        return name == null ? criteria.toString() : "CriteriaImpl(" + name + ")";
    }
}
