package com.torrenex.agent.definitions.probes;

import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.definitions.model.annotation.AnnotationDef;
import com.torrenex.annotation.DbOperation;

/**
 * The probe of a method annotated as a database operation.
 */
public class OperationProbe extends TypeProbe {
    private final DbOperation operation;
    private final String className;

    public OperationProbe(AnnotationDef def, Handler handler, DbOperation operation, String className) {
        super(def, handler);
        this.operation = operation;
        this.className = className;
    }

    public DbOperation getOperation() {
        return operation;
    }

    /**
     * Group of the operation, or the class name when the operation has none.
     */
    @Override
    public String groupFor(String typeName) {
        return operation.group().isEmpty() ? className : operation.group();
    }
}
