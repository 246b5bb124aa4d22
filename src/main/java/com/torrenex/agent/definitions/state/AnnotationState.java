package com.torrenex.agent.definitions.state;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.model.config.filter.ClassLoaderMatcher;
import com.torrenex.agent.definitions.classinfo.ClassFilter;
import com.torrenex.agent.definitions.model.pojo.PojoDefinition;
import com.torrenex.annotation.DbOperation;
import com.torrenex.annotation.DevopsTransaction;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the built-in annotations of a class say: excluded class or methods, the devops transaction of
 * the class and the database operations of its methods.
 */
public class AnnotationState implements ClassFilter {
    private boolean excluded;
    private DevopsTransaction devopsTransaction;
    private final Set<InterceptionMethod> excludedMethods = new HashSet<>();
    private final Map<InterceptionMethod, DbOperation> operations = new HashMap<>();
    private List<PojoDefinition> transactionDefinitions;

    public boolean isExcluded() {
        return excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public void setDevopsTransaction(DevopsTransaction devopsTransaction) {
        this.devopsTransaction = devopsTransaction;
    }

    public void addExcludedMethod(InterceptionMethod method) {
        excludedMethods.add(method);
    }

    public Set<InterceptionMethod> getExcludedMethods() {
        return excludedMethods;
    }

    public void addOperation(InterceptionMethod method, DbOperation operation) {
        operations.put(method, operation);
    }

    public Map<InterceptionMethod, DbOperation> getOperations() {
        return operations;
    }

    /**
     * Transaction definitions that the annotations of the class add, null for none.
     */
    public List<PojoDefinition> getTransactionDefinitions() {
        return transactionDefinitions;
    }

    /**
     * The annotations of a class exclude no class loaders.
     */
    @Override
    public Set<ClassLoaderMatcher> getExcludedClassLoaders() {
        return null;
    }

    @Override
    public Annotation getContext() {
        return devopsTransaction;
    }
}
