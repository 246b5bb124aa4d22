package com.torrenex.agent.base.hibernate.tracking;

import com.torrenex.agent.base.snapshot.ObjectIdentity;

/**
 * Records the statements of the EclipseLink probe into its persistence context: calls with their
 * text, kind and identity, batched calls, query ends, flush and commit scopes.
 */
public class PersistenceRecorder {
    private final ProbeContext context;

    public PersistenceRecorder(ProbeContext context) {
        this.context = context;
    }

    public ProbeContext.ThreadContext currentContext() {
        return context.currentContext();
    }

    public boolean shouldRecord(ProbeContext.ThreadContext tc) {
        return context.isActive();
    }

    public ObjectIdentity newIdentity(ProbeContext.ThreadContext tc) {
        return new ObjectIdentity();
    }

    /**
     * A call of the session: a statement named by the cached entry's text (or the object's
     * class), with the given kind, linked to the identity of the key.
     */
    public void recordCall(ProbeContext.ThreadContext tc, Object key, Object object, int kind, boolean linked, boolean fresh) {
        if (!shouldRecord(tc)) {
            return;
        }
        String name;
        ObjectIdentity identity;
        if (object instanceof ProbeContext.CacheEntry) {
            ProbeContext.CacheEntry entry = (ProbeContext.CacheEntry) object;
            name = entry.name;
            identity = entry;
        } else {
            name = object == null ? String.valueOf(key) : object.getClass().getName();
            identity = object == null ? null : tc.identities.get(object);
        }
        if (name == null && key != null) {
            name = key.toString();
        }
        if (identity == null && linked) {
            identity = newIdentity(tc);
            if (object != null) {
                tc.identities.put(object, identity);
            }
        }
        ProbeContext.SqlStatement statement = new ProbeContext.SqlStatement(context, name, kind, identity);
        statement.finish();
    }

    /**
     * A batched call whose batch grew: recorded as a batch statement (type 4).
     */
    public void recordPending(ProbeContext.ThreadContext tc, Object key, Object target) {
        if (!shouldRecord(tc)) {
            return;
        }
        String name = target == null ? String.valueOf(key) : target.toString();
        new ProbeContext.SqlStatement(context, name, 4, tc.identities.get(target)).finish();
    }

    public void endQuery(ProbeContext.ThreadContext tc) {
        ProbeContext.SqlStatement s = tc.statement.sql;
        if (s != null) {
            s.finish();
        }
        tc.statement.clear();
    }

    public void failQuery(ProbeContext.ThreadContext tc) {
        ProbeContext.SqlStatement s = tc.statement.sql;
        if (s != null) {
            s.fail();
        }
        tc.statement.clear();
    }

    /**
     * An entity read by a query is linked to a new identity unless it has one.
     */
    public void recordEntity(ProbeContext.ThreadContext tc, Object entity, boolean replace) {
        if (entity != null && (replace || !tc.identities.containsKey(entity))) {
            tc.identities.put(entity, newIdentity(tc));
        }
    }

    public void recordResult(Object result) {
        recordEntity(currentContext(), result, false);
    }

    public void recordRegistration(ProbeContext.ThreadContext tc, Object object) {
        recordEntity(tc, object, false);
    }

    public void beginFlush() {
        currentContext().flush.set(true, currentContext().flush.commit);
    }

    public void abortFlush() {
        ProbeContext.ThreadContext tc = currentContext();
        tc.flusher.flush(true, false);
        tc.flush.set(false, false);
    }

    public void commitBegin() {
        currentContext().flush.set(true, true);
    }

    public void commitEnd() {
        ProbeContext.ThreadContext tc = currentContext();
        tc.flusher.flush(false, false);
        tc.flush.set(false, false);
    }

    /**
     * The transaction is over: the identities of its objects are forgotten.
     */
    public void transactionEnd() {
        ProbeContext.ThreadContext tc = currentContext();
        tc.identities.clear();
        tc.cache.clear();
        tc.flush.set(false, false);
    }
}
