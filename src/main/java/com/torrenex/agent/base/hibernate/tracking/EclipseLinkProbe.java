/*
 * Turns calls from hooks placed inside EclipseLink persistence internals into activity events for
 * the shared recorder, and declares which of those internal methods get hooked. Most public
 * handlers do nothing unless contextImpl.isEnabled(); they take the per-thread
 * ProbeContext.ThreadContext and update its statement slot, its identities map and its
 * SessionState, which holds the call slot, the queue of pending calls and the current key.
 * Handlers run in pairs or sequences: beginCapture or startCall opens a statement,
 * captureArguments or traceMapping fills the call slot, traceCall records it, and endCall or
 * endStatement clears it; enqueueCall, afterQueryExecution, completePending and discardPending
 * work the pending queue from its head. EclipseLink methods and fields are looked up by reflection
 * through QueryMembers and cached there; a lookup that throws IllegalArgumentException is retried
 * once with direct set to true.
 */
package com.torrenex.agent.base.hibernate.tracking;

import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.snapshot.ObjectIdentity;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.util.collection.CallQueue;
import com.torrenex.agent.base.reflect.MemberAccessBase;
import com.torrenex.agent.base.reflect.MethodInfo;
import com.torrenex.agent.base.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

/**
 * Tracks activity in EclipseLink applications.
 */
public class EclipseLinkProbe extends ProbeBase {
    /**
     * Slash-separated JVM class names, used as hook targets in getEntityHooks and getQueryHooks.
     */
    private static final String PARAMETERIZED_BATCH_WRITER = "org/eclipse/persistence/internal/databaseaccess/ParameterizedSQLBatchWritingMechanism";
    private static final String DYNAMIC_BATCH_WRITER = "org/eclipse/persistence/internal/databaseaccess/DynamicSQLBatchWritingMechanism";
    private static final String EJB_QUERY_IMPL = "org/eclipse/persistence/internal/jpa/EJBQueryImpl";
    private static final String ENTITY_MANAGER_IMPL = "org/eclipse/persistence/internal/jpa/EntityManagerImpl";
    private static final String UNIT_OF_WORK_IMPL = "org/eclipse/persistence/internal/sessions/UnitOfWorkImpl";
    private static final String MANY_TO_MANY_MAPPING = "org/eclipse/persistence/mappings/ManyToManyMapping";
    /**
     * Prefix that stripPrefix removes, together with the closing parenthesis, from call text.
     */
    private static final String SQL_CALL_PREFIX = "SQLCall(";

    /**
     * Both arguments go straight to ProbeBase; this class adds no state of its own beyond the
     * constants.
     */
    public EclipseLinkProbe(ProbeContext context, boolean hibernate) {
        super(context, hibernate);
    }

    // start a statement from the call's text, if none is active
    public void startCall(Class owner, Object target, Object call) {
        // Opens a statement from the call's string form, unless a statement is already active.
        if (contextImpl.isEnabled()) {
            ProbeContext.ThreadContext tc = getThreadContext();
            ProbeContext.StatementSlot statementSlot = tc.statement;
            // An existing statement, for example one opened by beginCapture, is never overwritten
            // here.
            if (statementSlot.sql == null) {
                // Marks the slot as taken; traceCall only rewrites statement text while the slot
                // reports isFree().
                statementSlot.setFree(false);

                String sqlText = call.toString();

                // Keeps the text between the first "(" and the next space; for
                // "DatabaseCall(SELECT ID FROM T)" the "(" is at 12, the space at 19, giving
                // "SELECT".
                int prefixIndex = sqlText.indexOf("(");
                int arrowIndex = sqlText.indexOf(" ", prefixIndex);
                // If either index is missing, the whole toString() text is used as it stands.
                if (prefixIndex > -1 && arrowIndex > -1) {
                    sqlText = sqlText.substring(prefixIndex + 1, arrowIndex);
                }

                statementSlot.sql = new ProbeContext.SqlStatement(contextImpl, sqlText,
                        4, null);
            }
        }
    }

    // flush start
    public void beforeFlush(Class owner) {
        // Opens a flush on the recorder; onException closes it as aborted.
        recorder.beginFlush();
    }

    // flush failed
    public void onException(Throwable e, Class owner) {
        recorder.abortFlush();
    }

    // add a new identity for these two newly linked entities
    public void linkEntityKeys(Class owner, Object target, Object id, Object parentKey) {
        if (contextImpl.isEnabled()) {
            ProbeContext.ThreadContext tc = getThreadContext();
            // One identity is shared by both keys, so a later lookup through either id or
            // parentKey finds the same identity.
            ObjectIdentity identity = recorder.newIdentity(tc);
            tc.identities.put(id, identity);
            tc.identities.put(parentKey, identity);
        }
    }

    // make this entity an identity, if it isn't already
    public void mapEntityKeys(Class owner, Object target, Object id, Object entity) {
        // A null id is ignored, so no identity is created for it.
        if (contextImpl.isEnabled() && id != null) {
            ProbeContext.ThreadContext tc = getThreadContext();
            Map map = tc.identities;
            // An id that is already known keeps its identity; only the first sighting creates one.
            ObjectIdentity identity = (ObjectIdentity) map.get(id);
            if (identity == null) {
                identity = recorder.newIdentity(tc);
                map.put(id, identity);
            }

            // map the entity to the same identity
            if (entity != null) {
                // The entity is mapped to the id's identity, so lookups by entity object and by id
                // agree.
                map.put(entity, identity);
            }
        }
    }

    // start capture of a call, and record it
    public void traceCall(Class owner, Object target, Object entity, Object call) {
        if (contextImpl.isEnabled()) {
            ProbeContext.ThreadContext tc = getThreadContext();
            SessionState state = tc.getSessionState();

            // endCall later uses this key to cache the slot's statement.
            state.currentKey = entity;
            CallSlot slot = state.slot;

            // The non-direct member set is tried first; matchClass binds it to the first owner
            // class, and a different owner falls back to the direct set.
            QueryMembers members = (QueryMembers) state.membersFor(owner, false);
            if (!members.matchClass(owner)) {
                members = (QueryMembers) state.membersFor(owner, true);
            }

            // Resolves the modify-query class and its getObject method from the call, if not
            // already cached.
            members.captureQuery(call);
            // Calls that are modify queries are recorded with the object they write, classified by
            // classifyQuery from the call's class name.
            if (members.queryClass != null && members.queryClass.isAssignableFrom(call.getClass())) {
                try {
                    Object object = members.invoke(true, members.getObjectMethod, call);
                    recorder.recordCall(tc, entity, object, classifyQuery(call.getClass()), true, true);
                } catch (Throwable e) {
                    // Reflection or recording failures go to ProbeControl instead of leaving this
                    // handler.
                    ProbeControl.handleThrowable(e);
                }
            } else {
                // use previous captured target, if any, for non-queries
                if (slot.entry != null) {
                    // A reusable entry that had no name when assigned takes its name from the
                    // entity text; "SQLCall(UPDATE T SET A=?)" becomes "UPDATE T SET A=?".
                    if (slot.reusable && slot.keyless) {
                        slot.entry.name = stripPrefix(SQL_CALL_PREFIX, entity.toString());
                    }

                    // The last argument is the inverse of reusable, so entries from
                    // captureParameters are passed with false and mapping entries with true.
                    recorder.recordCall(tc, entity, slot.entry, slot.kind, true, !slot.reusable);
                } else {
                    // otherwise update the text of the active statement
                    ProbeContext.StatementSlot statement = tc.statement;
                    // Fills in text only for a statement that is free, exists and has a non-null
                    // entity.
                    if (statement.isFree() && statement.sql != null && entity != null) {
                        statement.setTextResolved(true);
                        String text = entity.toString();
                        String stripped = stripPrefix(SQL_CALL_PREFIX, text);
                        // Reference comparison works because stripPrefix returns the same String
                        // when nothing was stripped, so the text is replaced only when the prefix
                        // was removed.
                        if (text != null && stripped != text) {
                            statement.sql.setText(contextImpl, stripped);
                        }
                    }
                }
            }
        }
    }

    // clear the captured call, restoring it first to cache if reusable
    public void endCall(Class owner) {
        ProbeContext.ThreadContext tc = getThreadContext();
        SessionState state = tc.getSessionState();

        // Caching happens only when the recorder wants this thread recorded and the context is
        // enabled.
        if (recorder.shouldRecord(tc) && contextImpl.isEnabled()) {
            CallSlot slot = state.slot;
            // A reusable entry captured during this call becomes a finished SqlStatement, is
            // passed to ProbeControl.restoreRecord and is cached under the key set by traceCall.
            if (state.currentKey != null && slot.entry != null && slot.reusable) {
                ProbeContext.SqlStatement cached = new ProbeContext.SqlStatement(contextImpl, slot.entry.name, slot.kind,
                        slot.entry);
                cached.finish();
                ProbeControl.restoreRecord(contextImpl.probe(), cached);
                tc.cache.put(state.currentKey, cached);
            }
        }

        // Cleared in every case, so the next traceCall starts with no key.
        state.currentKey = null;
    }

    // on exception, clear the current key
    public void clearCallState(Throwable ex, Class owner) {
        // Takes the context from the recorder and only resets the key; the slot entry is left for
        // endStatement or onSessionEnd.
        ProbeContext.ThreadContext tc = recorder.currentContext();
        SessionState state = tc.getSessionState();
        state.currentKey = null;
    }

    public void onCommitStart(Class owner, Object session) {
        // Commit start is guarded by isEnabled, but onCommitEnd calls the recorder
        // unconditionally.
        if (contextImpl.isEnabled()) {
            recorder.commitBegin();
        }
    }

    public void onCommitEnd(Class owner) {
        recorder.commitEnd();
    }

    // removed object
    public void recordRemovedObject(Class owner, Object target, Object[] args) {
        if (contextImpl.isEnabled() && (args != null && args.length > 0)) {
            // Only events whose first element equals "objectRemoved" are handled.
            if (args[0].equals("objectRemoved")) {
                ProbeContext.ThreadContext tc = getThreadContext();
                ProbeContext.CacheEntry entry = tc.getSessionState().slot.entry;
                if (entry != null) {
                    // The args array itself is the map key, so only finishRemovedObject called
                    // with this same array instance finds the entry.
                    tc.identities.put(args, entry);
                }
            }
        }
    }

    // removed object
    public void finishRemovedObject(Class owner, Object target, Object[] args) {
        if (contextImpl.isEnabled() && (args != null && args.length > 0)) {
            if (args[0].equals("objectRemoved")) {
                ProbeContext.ThreadContext tc = getThreadContext();
                CallSlot slot = tc.getSessionState().slot;
                // Looks up the entry stored by recordRemovedObject under the same args array.
                Object entry = tc.identities.get(args);
                if (entry instanceof ProbeContext.CacheEntry) {
                    // Reassigns that entry to the slot with kind 8, not reusable.
                    slot.assign((ProbeContext.CacheEntry) entry, 8, false);
                }
            }
        }
    }

    // start capture of a mapping, and resolve it
    public void traceMapping(int activity, Class owner, Object target, Object entity) {
        if (contextImpl.isEnabled()) {
            try {
                // The first attempt uses the non-direct members; on IllegalArgumentException it
                // retries once with direct, and a second failure propagates.
                resolveMapping(false, activity, target, entity);
            } catch (IllegalArgumentException e) {
                resolveMapping(true, activity, target, entity);
            }
        }
    }

    // assign the mapped attribute of the entity to the call slot
    private void resolveMapping(boolean direct, int activity, Object target, Object entity) {
        ProbeContext.ThreadContext tc = getThreadContext();
        SessionState state = tc.getSessionState();
        CallSlot slot = tc.getSessionState().slot;

        // Members are keyed by the entity object here, unlike the owner class used by the other
        // lookups.
        QueryMembers members = (QueryMembers) state.membersFor(entity, direct);
        members.captureQuery(entity);

        // getAttributeName is looked up once on the DatabaseMapping class found from target, then
        // reused from the cache.
        if (members.attributeNameMethod == MemberAccessBase.UNSET_METHOD) {
            members.attributeNameMethod = ReflectionHelper.findMethodOf(
                    ReflectionHelper.findClassFromObject(target,
                            "org.eclipse.persistence.mappings.DatabaseMapping"), "getAttributeName",
                    CLASSES_NO_PARAMETERS).method;
        }

        // The entity's getObject result is the key looked up in the thread's identities.
        Object entityKey = members.invoke(direct, members.getObjectMethod, entity);
        ObjectIdentity identity = tc.identities.get(entityKey);
        // Unknown keys produce no entry; a known key gives an entry named class plus attribute,
        // such as "com.x.Order" and "items" giving "com.x.Order.items".
        if (identity != null) {
            ProbeContext.CacheEntry entry = new ProbeContext.CacheEntry(identity, entityKey.getClass().getName() + "."
                    + members.invoke(direct, members.attributeNameMethod, target));
            // The caller's activity becomes the slot kind, and the entry is not reusable.
            slot.assign(entry, activity, false);
        }
    }

    // end capture of a mapping or statement
    public void endStatement(int ignored, Class context) {
        ProbeContext.ThreadContext tc = getThreadContext();
        CallSlot slot = tc.getSessionState().slot;
        // Only the entry is dropped; kind and flags stay until the next assign overwrites them.
        slot.clear();
    }

    // queue a call together with its current row count
    public void enqueueCall(boolean direct, Class owner, Object target, Object key) {
        if (contextImpl.isEnabled()) {
            ProbeContext.ThreadContext tc = getThreadContext();
            SessionState state = tc.getSessionState();
            // Takes a row-count baseline now so flushPending can tell later whether the call
            // gained rows.
            int rowCount = countRows(state, target, direct, owner);
            state.pending.add(new PendingCall(key, target, rowCount));
        }
    }

    // record the head pending call if it grew, then drop it
    public void completePending(boolean direct, Class owner) {
        // numChanged is true here, so the head call is removed after the check.
        flushPending(getThreadContext(), owner, direct, true);
    }

    // drop the head pending call after an exception
    public void discardPending(boolean direct, Throwable e, Class owner) {
        CallQueue<PendingCall> pending = getThreadContext().getSessionState().pending;
        // Removes only the head and does nothing on an empty queue.
        if (!pending.isEmpty()) {
            pending.removeHead();
        }
    }

    public void onResult(Class owner, Object result) {
        if (contextImpl.isEnabled()) {
            recorder.recordResult(result);
        }
    }

    // record the head pending call if it grew, keeping it queued, then the result entity
    public void afterQueryExecution(boolean direct, Class context, Object result) {
        if (contextImpl.isEnabled()) {
            ProbeContext.ThreadContext tc = getThreadContext();
            // numChanged is false, so the head call stays queued for completePending or
            // discardPending.
            flushPending(tc, context, direct, false);
            recorder.recordEntity(tc, result, false);
        }
    }

    public void finishQuery(boolean direct, Class owner) {
        ProbeContext.ThreadContext tc = getThreadContext();
        // Closes the query on the recorder before the pending row count is refreshed.
        recorder.endQuery(tc);
        updatePending(direct, owner, tc);
    }

    public void finishQueryOnError(boolean direct, Throwable e, Class owner) {
        ProbeContext.ThreadContext tc = getThreadContext();
        recorder.failQuery(tc);
        updatePending(direct, owner, tc);
    }

    // refresh the row count of the head pending call
    private void updatePending(boolean direct, Class owner, ProbeContext.ThreadContext tc) {
        // Flushes the thread's buffered data before recounting.
        tc.flusher.flush(false, false);

        SessionState state = tc.getSessionState();

        CallQueue<PendingCall> pending = state.pending;
        // Only the head call is refreshed; a later flushPending records it only if the count rises
        // above this new baseline.
        if (!pending.isEmpty()) {
            PendingCall call = pending.peekHead();
            call.rowCount = countRows(state, call.key, direct, owner);
        }
    }

    // record a registration
    public void onObjectRegistered(Class owner, Object session, Object flags) {
        if (contextImpl.isEnabled()) {
            ProbeContext.ThreadContext tc = getThreadContext();
            // The flags object is passed to the recorder as received.
            recorder.recordRegistration(tc, flags);
        }
    }

    public void onTransactionEnd(Class owner) {
        // Called whether or not the context is enabled.
        recorder.transactionEnd();
    }

    // add new identity to current entity
    public void registerEntity(Class owner, Object clone, Object entity) {
        if (contextImpl.isEnabled()) {
            ProbeContext.ThreadContext tc = getThreadContext();
            // Each call creates a new identity, replacing any identity already mapped to this
            // entity.
            tc.identities.put(entity, recorder.newIdentity(tc));
        }
    }

    // add new identity to current entity and clone
    public void registerEntityPair(Class owner, Object target, Object clone, Object entity) {
        if (contextImpl.isEnabled()) {
            ProbeContext.ThreadContext tc = getThreadContext();

            ObjectIdentity identity = recorder.newIdentity(tc);

            tc.identities.put(entity, identity);
            // A String or Number clone is not mapped; only the entity gets the identity then.
            if (!(clone instanceof String || clone instanceof Number)) {
                tc.identities.put(clone, identity);
            }
        }
    }

    // capture the query text into the call slot
    public void captureArguments(Class owner, Object target) {
        // Same two-step attempt as traceMapping: non-direct first, then direct on
        // IllegalArgumentException.
        if (contextImpl.isEnabled()) {
            ProbeContext.ThreadContext tc = getThreadContext();
            try {
                captureParameters(false, owner, target, tc);
            } catch (IllegalArgumentException e) {
                captureParameters(true, owner, target, tc);
            }
        }
    }

    // capture the query text into the call slot
    private void captureParameters(boolean direct, Class owner, Object target, ProbeContext.ThreadContext tc) {
        SessionState state = tc.getSessionState();
        QueryMembers members = (QueryMembers) state.membersFor(owner, direct);
        CallSlot slot = state.slot;

        // The query methods must be resolved before any invoke below.
        members.resolveQueryMethods(owner);

        // The DatabaseQuery behind the target, which supplies the JPQL and SQL text.
        Object query = members.invoke(direct, members.databaseQueryMethod, target);

        // 0: JPQL text, 1: SQL text, 2: no text
        int kind = 0;
        String name = (String) members.invoke(direct, members.jpqlMethod, query);
        // With JPQL text the kind stays 0; with only SQL text it is 1; with neither it is 2 and
        // the name stays null.
        if (name == null) {
            name = (String) members.invoke(direct, members.sqlMethod, query);
            if (name != null) {
                kind = 1;
            } else {
                kind = 2;
            }
        }

        // Each capture gets a fresh identity; the slot is marked reusable, so endCall caches it,
        // and a null name makes it keyless for traceCall to fill.
        ProbeContext.CacheEntry entry = new ProbeContext.CacheEntry(recorder.newIdentity(tc), name);
        slot.assign(entry, kind, true);
    }

    // capture the query text as the active statement
    public void beginCapture(Class owner, Object target) {
        if (contextImpl.isEnabled()) {
            ProbeContext.ThreadContext tc = getThreadContext();
            ProbeContext.StatementSlot statementSlot = tc.statement;
            // Only opens a statement when none is active, as startCall does.
            if (statementSlot.sql == null) {
                statementSlot.setFree(false);
                try {
                    captureStatement(false, owner, target, tc, statementSlot);
                } catch (IllegalArgumentException e) {
                    captureStatement(true, owner, target, tc, statementSlot);
                }
            }
        }
    }

    // capture the query text as the active statement
    private void captureStatement(boolean direct, Class owner, Object target, ProbeContext.ThreadContext tc,
            ProbeContext.StatementSlot statementSlot) {
        SessionState state = tc.getSessionState();
        QueryMembers members = (QueryMembers) state.membersFor(owner, direct);
        // The query methods must be resolved before any invoke below.
        members.resolveQueryMethods(owner);

        Object query = members.invoke(direct, members.databaseQueryMethod, target);

        // Kinds follow captureParameters: 0 for JPQL, 1 for SQL, 2 for neither.
        int kind = 0;
        String sqlText = (String) members.invoke(direct, members.jpqlMethod, query);
        if (sqlText == null) {
            sqlText = (String) members.invoke(direct, members.sqlMethod, query);
            if (sqlText != null) {
                kind = 1;
            } else {
                kind = 2;
                // With no text the slot is marked free again, so traceCall can later fill the text
                // from the call.
                statementSlot.setFree(true);
            }
        }
        // The statement is created even when sqlText is null.
        statementSlot.sql = new ProbeContext.SqlStatement(contextImpl, sqlText, kind, null);
    }

    private static String stripPrefix(String prefix, String text) {
        // Needs both the prefix and a trailing ")"; "SQLCall(SELECT 1)" gives "SELECT 1", and any
        // other text comes back as the same reference.
        if (text != null && text.startsWith(prefix) && text.endsWith(")")) {
            text = text.substring(prefix.length(), text.length() - 1);
        }
        return text;
    }

    public void onAbort(Class ownerClass) {
        // An abort is recorded as a flush; onAbortError marks it aborted.
        recorder.beginFlush();
    }

    public void onAbortError(Throwable ex, Class ownerClass) {
        recorder.abortFlush();
    }

    /**
     * Records the head call only when its row count grew; numChanged says whether to remove it
     * afterwards.
     */
    private void flushPending(ProbeContext.ThreadContext tc, Class owner, boolean direct, boolean numChanged) {
        SessionState state = tc.getSessionState();

        CallQueue<PendingCall> pending = state.pending;

        if (!pending.isEmpty()) {
            PendingCall call = pending.peekHead();
            try {
                int rowCount = countRows(state, call.key, direct, owner);
                // Strict growth is required, so an equal count or a failed recount of -1 never
                // records; a baseline of -1 followed by 2 does.
                if (call.rowCount < rowCount) {
                    recorder.recordPending(tc, call.key, call.target);
                }
            } finally {
                // In the finally block, so the head is removed even if counting or recording
                // throws.
                if (numChanged) {
                    pending.removeHead();
                }
            }
        }
    }

    // size of the SQL strings or parameters of the key, -1 if unavailable
    private int countRows(SessionState state, Object key, boolean direct, Class context) {
        int delta = -1;
        try {
            ArrayList list;
            // direct selects the sqlStrings field, otherwise the parameters field; each fetcher
            // runs its own direct fallback.
            if (direct) {
                list = state.fetchSqlStrings(context, key);
            } else {
                list = state.fetchParameters(context, key);
            }

            // A null list leaves the result at -1.
            if (list != null) {
                delta = list.size();
            }
        } catch (Throwable e) {
            // Any failure is passed to ProbeControl and the count stays -1.
            ProbeControl.handleThrowable(e);
        }
        return delta;
    }

    private int classifyQuery(Class type) {
        String name = type.getName();
        // Matches on class name suffix: "...InsertObjectQuery" gives 6, "...DeleteObjectQuery"
        // gives 5, and any other class, such as an update query, gives 7.
        if (name.endsWith("InsertObjectQuery")) {
            return 6;
        } else if (name.endsWith("DeleteObjectQuery")) {
            return 5;
        }
        return 7;
    }

    public void onSessionEnd(Class ownerClass) {
        ProbeContext.ThreadContext tc = getThreadContext();
        SessionState state = tc.getSessionState();
        // Only the slot entry is cleared; pending calls and the current key remain.
        state.slot.clear();
    }

    @Override
    public InterceptionMethod[] getQueryHooks() {
        // LEGACY_API selects both the hook name and the flags used for the executeUpdate hooks.
        final String readType = LEGACY_API ? "executeRead" : "executeUpdate";
        final int updateFlags = LEGACY_API ? 256 : 16640;

        // The same three methods are hooked on two query implementation classes, each with the
        // hook names given by named.
        return new InterceptionMethod[] {
                new InterceptedClass(EJB_QUERY_IMPL, "executeReadQuery", "()Ljava/lang/Object;", InterceptedClass.NO_RETURN_VALUE)
                        .named("executeRead"),
                new InterceptedClass(EJB_QUERY_IMPL, "executeUpdate", "()I", updateFlags)
                        .named(readType),
                new InterceptedClass(EJB_QUERY_IMPL, "performPreQueryFlush", "()V", InterceptedClass.EXCEPTION_AS_EXIT)
                        .named("preQueryFlush"),
                new InterceptedClass("org/eclipse/persistence/internal/jpa/QueryImpl", "executeReadQuery", "()Ljava/lang/Object;", InterceptedClass.NO_RETURN_VALUE)
                        .named("executeRead"),
                new InterceptedClass("org.eclipse.persistence.internal.jpa.QueryImpl", "executeUpdate", "()I", updateFlags)
                        .named(readType),
                new InterceptedClass("org/eclipse/persistence/internal/jpa/QueryImpl", "performPreQueryFlush", "()V", InterceptedClass.EXCEPTION_AS_EXIT)
                        .named("preQueryFlush"),

        };
    }

    @Override
    public InterceptionMethod[] getEntityHooks() {
        // Each entry pairs a class name, method name and JVM descriptor with a flag value and a
        // hook name; overloads such as the two populateAttributesForClone descriptors share one
        // hook name.
        return new InterceptionMethod[] {
                // retrieval
                new InterceptedClass(ENTITY_MANAGER_IMPL,
                        "findInternal",
                        "(Lorg/eclipse/persistence/descriptors/ClassDescriptor;Lorg/eclipse/persistence/internal/sessions/AbstractSession;Ljava/lang/Object;Ljavax/persistence/LockModeType;Ljava/util/Map;)Ljava/lang/Object;",
                        256)
                        .named("findInternal")
                        .withArgs(new int[]{0}),

                new InterceptedClass("org/eclipse/persistence/internal/descriptors/ObjectBuilder",
                        "populateAttributesForClone",
                        "(Ljava/lang/Object;Lorg/eclipse/persistence/internal/identitymaps/CacheKey;Ljava/lang/Object;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V",
                        6144)
                        .named("populateAttributes")
                        .withArgs(0, 2),

                // registration
                new InterceptedClass(UNIT_OF_WORK_IMPL,
                        "registerNewObjectClone",
                        "(Ljava/lang/Object;Ljava/lang/Object;Lorg/eclipse/persistence/descriptors/ClassDescriptor;)V",
                        6144)
                        .named("registerNewClone")
                        .withArgs(0, 1),

                // unregistered new objects
                new InterceptedClass(UNIT_OF_WORK_IMPL,
                        "discoverAndPersistUnregisteredNewObjects",
                        "(Ljava/lang/Object;ZLjava/util/Map;Ljava/util/Map;Ljava/util/Map;Ljava/util/Set;)V",
                        16384)
                        .named("discoverAndPersist")
                        .withArgs(new int[]{0}),

                // call execution
                new InterceptedClass("org/eclipse/persistence/internal/sessions/AbstractSession",
                        "basicExecuteCall",
                        "(Lorg/eclipse/persistence/queries/Call;Lorg/eclipse/persistence/internal/sessions/AbstractRecord;Lorg/eclipse/persistence/queries/DatabaseQuery;)Ljava/lang/Object;",
                        256)
                        .named("basicExecuteCall")
                        .withArgs(0, 2),

                // batch writing
                new InterceptedClass(PARAMETERIZED_BATCH_WRITER,
                        "appendCall",
                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V",
                        0)
                        .named("appendCall_0")
                        .withArgs(new int[]{1}),
                new InterceptedClass(PARAMETERIZED_BATCH_WRITER,
                        "clear",
                        "()V",
                        6144)
                        .named("clearWritingMechanism"),
                new InterceptedClass(PARAMETERIZED_BATCH_WRITER,
                        "executeBatchedStatements",
                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V",
                        0)
                        .named("executeBatched_0"),
                new InterceptedClass(DYNAMIC_BATCH_WRITER,
                        "appendCall",
                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;Lorg/eclipse/persistence/internal/databaseaccess/DatabaseCall;)V",
                        0)
                        .named("appendCall_1")
                        .withArgs(new int[]{1}),
                new InterceptedClass(DYNAMIC_BATCH_WRITER,
                        "clear",
                        "()V",
                        6144)
                        .named("clearWritingMechanism"),
                new InterceptedClass(DYNAMIC_BATCH_WRITER,
                        "executeBatchedStatements",
                        "(Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V",
                        0)
                        .named("executeBatched_1"),
                new InterceptedClass(MANY_TO_MANY_MAPPING,
                        "insertIntoRelationTable",
                        "(Lorg/eclipse/persistence/queries/WriteObjectQuery;)V",
                        16384)
                        .named("manyToMany_9")
                        .withArgs(new int[]{0}),
                new InterceptedClass(MANY_TO_MANY_MAPPING,
                        "insertAddedObjectEntry",
                        "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V",
                        16384)
                        .named("manyToMany_9")
                        .withArgs(new int[]{0}),
                new InterceptedClass(MANY_TO_MANY_MAPPING,
                        "earlyPreDelete",
                        "(Lorg/eclipse/persistence/queries/DeleteObjectQuery;Ljava/lang/Object;)V",
                        16384)
                        .named("manyToMany_8")
                        .withArgs(new int[]{0}),
                new InterceptedClass(MANY_TO_MANY_MAPPING,
                        "objectOrderChangedDuringUpdate",
                        "(Lorg/eclipse/persistence/queries/WriteObjectQuery;Ljava/lang/Object;I)V",
                        16384)
                        .named("manyToMany_9")
                        .withArgs(new int[]{0}),
                new InterceptedClass(MANY_TO_MANY_MAPPING,
                        "objectRemovedDuringUpdate",
                        "(Lorg/eclipse/persistence/queries/ObjectLevelModifyQuery;Ljava/lang/Object;Ljava/util/Map;)V",
                        16384)
                        .named("manyToMany_8")
                        .withArgs(new int[]{0}),
                new InterceptedClass(MANY_TO_MANY_MAPPING,
                        "performDataModificationEvent",
                        "([Ljava/lang/Object;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V",
                        6144)
                        .named("performDataModEvent")
                        .withArgs(new int[]{0}),
                new InterceptedClass("org/eclipse/persistence/internal/sessions/CommitManager",
                        "addDataModificationEvent",
                        "(Lorg/eclipse/persistence/mappings/DatabaseMapping;[Ljava/lang/Object;)V",
                        6144)
                        .named("addDataModEvent")
                        .withArgs(new int[]{1}),
                new InterceptedClass("org/eclipse/persistence/internal/indirection/UnitOfWorkQueryValueHolder", "setValue",
                        "(Ljava/lang/Object;)V",
                        6144)
                        .named("updateOrigin")
                        .withArgs(new int[]{0}),
                new InterceptedClass("org.eclipse.persistence.indirection.IndirectSet", "raiseAddChangeEvent",
                        "(Ljava/lang/Object;)V",
                        6144)
                        .named("updateOrigin")
                        .withArgs(new int[]{0}),
                new InterceptedClass("org.eclipse.persistence.indirection.IndirectList", "raiseAddChangeEvent",
                        "(Ljava/lang/Object;Ljava/lang/Integer;Z)V",
                        6144)
                        .named("updateOrigin")
                        .withArgs(new int[]{0}),
                new InterceptedClass("org/eclipse/persistence/indirection/IndirectMap",
                        "put",
                        "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;",
                        6144)
                        .named("put")
                        .withArgs(0, 1),
                new InterceptedClass("org/eclipse/persistence/internal/descriptors/ObjectBuilder",
                        "populateAttributesForClone",
                        "(Ljava/lang/Object;Lorg/eclipse/persistence/internal/identitymaps/CacheKey;Ljava/lang/Object;Ljava/lang/Integer;Lorg/eclipse/persistence/internal/sessions/AbstractSession;)V",
                        6144)
                        .named("populateAttributes")
                        .withArgs(0, 2),
        };
    }

    /**
     * A queued call with the row count taken at enqueue time; updatePending can change rowCount
     * later.
     */
    private static class PendingCall {
        private Object target;
        private Object key;
        int rowCount;

        private PendingCall(Object key, Object target, int count) {
            this.target = key;
            this.key = target;
            this.rowCount = count;
        }
    }

    /**
     * Per-session slot for the entry being captured, its kind, and the flags set by assign.
     */
    private static class CallSlot {
        ProbeContext.CacheEntry entry;
        int kind;
        private boolean reusable;
        private boolean keyless;

        /**
         * entry must not be null, because keyless reads entry.name; keyless records whether the
         * entry had no name when assigned.
         */
        public void assign(ProbeContext.CacheEntry entry, int kind, boolean b) {
            this.entry = entry;
            this.kind = kind;
            reusable = b;
            keyless = entry.name == null;
        }

        public void clear() {
            entry = null;
        }
    }

    /**
     * Reflective members for EclipseLink types, resolved lazily; the UNSET sentinels mean a member
     * has not been looked up yet.
     */
    static class QueryMembers extends MemberAccessBase {

        Class matchedClass = UNSET_CLASS;
        Class<?> queryClass = UNSET_CLASS;
        Method getObjectMethod = UNSET_METHOD;
        Method attributeNameMethod = UNSET_METHOD;
        Field parametersField = UNSET_FIELD;
        Field sqlStringsField = UNSET_FIELD;

        Method databaseQueryMethod = UNSET_METHOD;
        Method jpqlMethod = UNSET_METHOD;
        Method sqlMethod = UNSET_METHOD;

        /**
         * Binds to the first class it sees: with A first, A returns true now and later, and any
         * other class B returns false.
         */
        boolean matchClass(Class cls) {
            if (cls == matchedClass) {
                return true;
            } else if (matchedClass == UNSET_CLASS) {
                matchedClass = cls;
                return true;
            }
            return false;
        }

        /**
         * Resolves the modify-query class from the object and getObject on that class; both are
         * kept in these fields.
         */
        void captureQuery(Object query) {
            queryClass = resolveClass(
                    queryClass,
                    query,
                    "org.eclipse.persistence.queries.ObjectLevelModifyQuery");
            getObjectMethod = resolveMethod(getObjectMethod, queryClass, "getObject");
        }

        void resolveQueryMethods(Class owner) {
            databaseQueryMethod = resolveMethod(databaseQueryMethod, owner,
                    "getDatabaseQueryInternal");

            // The DatabaseQuery class info is looked up at most once per call and shared by both
            // methods; each method is resolved only while still UNSET.
            MethodInfo info = null;
            if (jpqlMethod == UNSET_METHOD) {
                info = ReflectionHelper.findClassFromClass(owner, "org.eclipse.persistence.queries.DatabaseQuery");
                jpqlMethod = ReflectionHelper.findMethodOf(info, "getJPQLString", new Class[0]).method;
            }
            if (sqlMethod == UNSET_METHOD) {
                if (info == null) {
                    info = ReflectionHelper.findClassFromClass(owner, "org.eclipse.persistence.queries.DatabaseQuery");
                }
                sqlMethod = ReflectionHelper.findMethodOf(info, "getSQLString", new Class[0]).method;
            }
        }

        /**
         * Resolves the sqlStrings field on the owner class and reads it from query.
         */
        public ArrayList getSqlStrings(boolean direct, Class owner, Object query) {
            sqlStringsField = resolveField(sqlStringsField, owner, "sqlStrings");
            return (ArrayList) readField(direct, sqlStringsField, query);
        }

        /**
         * Resolves the parameters field on the owner class and reads it from query.
         */
        public ArrayList getParameters(boolean direct, Class owner, Object query) {
            parametersField = resolveField(parametersField, owner, "parameters");
            return (ArrayList) readField(direct, parametersField, query);
        }
    }

    /**
     * Per-session state for this probe, reached through ThreadContext.getSessionState().
     */
    public static class SessionState extends MemberAccessBase.AbstractQueryState {
        CallSlot slot = new CallSlot();
        CallQueue<PendingCall> pending = new CallQueue<PendingCall>();
        Object currentKey;

        /**
         * Provides the QueryMembers instances that membersFor hands out.
         */
        @Override
        protected Object createMembers() {
            return createQueryState();
        }

        protected QueryMembers createQueryState() {
            return new QueryMembers();
        }

        /**
         * Tries the non-direct member set first and falls back to the direct set on
         * IllegalArgumentException; fetchParameters follows the same pattern.
         */
        public ArrayList fetchSqlStrings(Class owner, Object target) {
            try {
                return ((QueryMembers) membersFor(owner, false)).getSqlStrings(false, owner, target);
            } catch (IllegalArgumentException e) {
                return ((QueryMembers) membersFor(owner, true)).getSqlStrings(true, owner, target);
            }
        }

        public ArrayList fetchParameters(Class owner, Object target) {
            try {
                return ((QueryMembers) membersFor(owner, false)).getParameters(false, owner, target);
            } catch (IllegalArgumentException e) {
                return ((QueryMembers) membersFor(owner, true)).getParameters(true, owner, target);
            }
        }
    }
}
