package com.torrenex.agent.base.hibernate.tracking;

import com.torrenex.agent.base.snapshot.ObjectIdentity;

/**
 * The scope hooks of the Hibernate probe, on the calling thread's persistence state: the
 * statement of the outermost query ends or fails, action, cascade and flush scopes open and
 * close, and new identities are handed out.
 */
public class ProbeHooks {

    public static void enterAction() {
        ProbeContext.current().actionDepth++;
    }

    public static void exitAction() {
        ProbeContext.ThreadContext context = ProbeContext.current();
        if (context.actionDepth > 0) {
            context.actionDepth--;
        }
    }

    /**
     * The statement in the thread's slot has ended: it is recorded and the slot is freed.
     */
    public static void exitQuery() {
        ProbeContext.StatementSlot slot = ProbeContext.current().statementSlot;
        ProbeContext.SqlStatement statement = slot.statement;
        slot.statement = null;
        if (statement != null) {
            statement.finish();
        }
    }

    public static void failQuery() {
        ProbeContext.StatementSlot slot = ProbeContext.current().statementSlot;
        ProbeContext.SqlStatement statement = slot.statement;
        slot.statement = null;
        if (statement != null) {
            statement.fail();
        }
    }

    public static ObjectIdentity newIdentity(ProbeContext.ThreadContext context) {
        return new ObjectIdentity();
    }

    /**
     * The statements of the iterated actions end with the iteration.
     */
    public static void exitIterate(ProbeContext.ThreadContext context) {
        for (ProbeContext.SqlStatement statement : context.batch.drain()) {
            statement.finish();
        }
    }

    public static void failIterate() {
        for (ProbeContext.SqlStatement statement : ProbeContext.current().batch.drain()) {
            statement.fail();
        }
    }

    /**
     * The entity being flushed or saved: it gets an identity if it has none.
     */
    public static void enterEntity(ProbeContext.ThreadContext context, Object entity) {
        context.entity = entity;
        if (entity != null && !context.identities.containsKey(entity)) {
            context.identities.put(entity, newIdentity(context));
        }
        context.cascadeDepth++;
    }

    /**
     * A cascade from an entity (or a filter on a collection, with no cascade flag) starts.
     */
    public static void enterCascade(ProbeContext.ThreadContext context, Object entity, Boolean cascade) {
        context.entity = entity;
        if (cascade != null) {
            context.cascadeDepth++;
        }
    }

    public static void exitCascade() {
        ProbeContext.ThreadContext context = ProbeContext.current();
        if (context.cascadeDepth > 0) {
            context.cascadeDepth--;
        }
        if (context.cascadeDepth == 0) {
            context.entity = null;
        }
    }

    /**
     * A flush ends: the statements it left open end with it.
     */
    public static void exitFlush(ProbeContext.ThreadContext context) {
        for (com.torrenex.agent.base.control.record.CallRecord record : context.records.values()) {
            if (record instanceof ProbeContext.SqlStatement && ((ProbeContext.SqlStatement) record).isActive()) {
                ((ProbeContext.SqlStatement) record).finish();
            }
        }
        context.records.clear();
        exitIterate(context);
    }
}
