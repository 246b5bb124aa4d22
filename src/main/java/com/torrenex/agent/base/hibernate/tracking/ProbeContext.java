package com.torrenex.agent.base.hibernate.tracking;

import com.torrenex.agent.base.control.ConfigurationElement;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.probe.ConfigurableProbe;
import com.torrenex.agent.base.probe.AbstractProbeRecorder;
import com.torrenex.agent.base.probe.SymbolTable;
import com.torrenex.agent.base.probe.config.ConfigState;
import com.torrenex.agent.base.snapshot.ObjectIdentity;
import com.torrenex.agent.base.util.collections.map.StringPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The state shared by the persistence probes (Hibernate, EclipseLink, JPA) and the JDBC recorder:
 * whether recording is on, the probe it records to, and per thread the statement being recorded
 * with the identities that link statements on the same objects.
 */
public class ProbeContext implements Target, ConfigurableProbe {
    private static final ThreadLocal<ThreadContext> threadContexts = new ThreadLocal<ThreadContext>() {
        @Override
        protected ThreadContext initialValue() {
            return new ThreadContext();
        }
    };

    private volatile boolean disabled;
    private volatile com.torrenex.agent.base.probe.ProbeContext probe;
    private volatile AbstractProbeRecorder probeRecorder;

    public ProbeContext(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * The probe the statements are recorded to (the persistence probe built around this context).
     */
    public com.torrenex.agent.base.probe.ProbeContext probe() {
        return probe;
    }

    public AbstractProbeRecorder getProbeRecorder() {
        return probeRecorder;
    }

    /**
     * Recording is on while this context is not disabled and its probe records.
     */
    public boolean isActive() {
        com.torrenex.agent.base.probe.ProbeContext p = probe;
        return !disabled && p != null && !p.isDisabled() && p.isActive();
    }

    public boolean isEnabled() {
        return isActive();
    }

    /**
     * The calling thread's state.
     */
    public ThreadContext currentContext() {
        return threadContexts.get();
    }

    public static ThreadContext current() {
        return threadContexts.get();
    }

    @Override
    public Object getMetaData() {
        return null;
    }

    @Override
    public void setContext(com.torrenex.agent.base.probe.ProbeContext context) {
        this.probe = context;
    }

    @Override
    public void setRecorder(AbstractProbeRecorder recorder) {
        this.probeRecorder = recorder;
    }

    @Override
    public String getOverrideTargetClassName(String className) {
        return null;
    }

    @Override
    public void setConfiguration(ConfigurationElement config, ConfigState state, boolean attach) {
        if (state != ConfigState.UNCHANGED) {
            disabled = state == ConfigState.DISABLED;
        }
    }

    @Override
    public ProbeState loadSpecial(DataReader reader, StringPool pool, SymbolTable table, int version) {
        return null;
    }

    /**
     * A recorded statement: its text (query, criteria or entity name), its type code and the
     * identity of the object it works on.
     * Type codes: 0-3 query kinds, 2 criteria, 4 batch, 5 delete, 6 insert, 7 update,
     * 8 collection remove, 9 collection update or recreate.
     */
    public static class SqlStatement extends CallRecord {
        private final ProbeContext context;
        private final int statementType;
        private final ObjectIdentity identity;
        private String text;
        private long started;
        private boolean active;

        public SqlStatement(ProbeContext context, String text, int statementType, ObjectIdentity identity) {
            super(context == null ? null : context.probe(), text);
            this.context = context;
            this.text = text;
            this.statementType = statementType;
            this.identity = identity;
            this.started = System.nanoTime();
        }

        public String getText() {
            return text;
        }

        public int getStatementType() {
            return statementType;
        }

        /**
         * The statement's type code, under which its payload is recorded.
         */
        @Override
        public int getType() {
            return statementType;
        }

        public ObjectIdentity getIdentity() {
            return identity;
        }

        public boolean isActive() {
            return active;
        }

        public void setText(ProbeContext context, String text) {
            this.text = text;
            setEntry(ProbeControl.entryFor((Object) text));
        }

        /**
         * The statement starts: it goes to the probe's recorder.
         */
        public void activate() {
            if (!active) {
                active = true;
                started = System.nanoTime();
                com.torrenex.agent.base.probe.ProbeContext p = context == null ? null : context.probe();
                if (p != null) {
                    ProbeControl.beginRecord(p, this);
                }
            }
        }

        /**
         * The statement ends normally.
         */
        public void finish() {
            end(false);
        }

        public void fail() {
            end(true);
        }

        private void end(boolean failed) {
            com.torrenex.agent.base.probe.ProbeContext p = context == null ? null : context.probe();
            if (p != null) {
                if (!active) {
                    // timed from its creation
                    ProbeControl.beginRecord(p, this);
                    setTime(started);
                }
                if (failed) {
                    ProbeControl.failRecord(p, this);
                } else {
                    ProbeControl.endRecord(p, this);
                }
            }
            active = false;
        }

        @Override
        public String toString() {
            return "SqlStatement{type=" + statementType + ", text=" + text + ", identity=" + identity + "}";
        }
    }

    /**
     * The statement being recorded on a thread: only the outermost probe call fills it.
     */
    public static class StatementSlot {
        public SqlStatement statement;
        public SqlStatement sql;
        private boolean free = true;
        private boolean textResolved;

        public boolean isFree() {
            return free;
        }

        public void setFree(boolean free) {
            this.free = free;
        }

        public boolean isTextResolved() {
            return textResolved;
        }

        public void setTextResolved(boolean textResolved) {
            this.textResolved = textResolved;
        }

        void clear() {
            statement = null;
            sql = null;
            free = true;
            textResolved = false;
        }
    }

    /**
     * A cached call text together with the identity of its object.
     */
    public static class CacheEntry extends ObjectIdentity {
        public String name;

        public CacheEntry(ObjectIdentity identity, String name) {
            super(identity);
            this.name = name;
        }
    }

    /**
     * JDBC batching on a thread: while it is on, loaded entities are not tracked; statements of
     * iterated actions wait here until the batch ends.
     */
    public static class Batch {
        public boolean enabled;
        final Map<Object, SqlStatement> statements = new WeakHashMap<Object, SqlStatement>();

        public void register(Object key, SqlStatement statement) {
            if (key != null && statement != null) {
                statements.put(key, statement);
            }
        }

        List<SqlStatement> drain() {
            List<SqlStatement> list = new ArrayList<SqlStatement>(statements.values());
            statements.clear();
            return list;
        }
    }

    /**
     * Whether a flush is running on the thread, and whether it was started by a commit.
     */
    public static class Flush {
        public boolean active;
        public boolean commit;

        public void set(boolean active, boolean commit) {
            this.active = active;
            this.commit = commit;
        }
    }

    /**
     * Ends the statement of a thread that is still open (a query whose results were read).
     */
    public static class Flusher {
        private final ThreadContext context;

        Flusher(ThreadContext context) {
            this.context = context;
        }

        public void flush(boolean failed, boolean keep) {
            SqlStatement s = context.statement.sql;
            if (s != null && s.isActive()) {
                if (failed) {
                    s.fail();
                } else {
                    s.finish();
                }
            }
            if (!keep) {
                context.statement.clear();
            }
        }
    }

    /**
     * The persistence state of one thread.
     */
    public static class ThreadContext {
        public final Batch batch = new Batch();
        public final Map<Object, ObjectIdentity> identities = new WeakHashMap<Object, ObjectIdentity>();
        public final Map<Object, CallRecord> records = new WeakHashMap<Object, CallRecord>();
        public final StatementSlot statementSlot = new StatementSlot();
        public final StatementSlot statement = statementSlot;
        public final Flush flush = new Flush();
        public final Flusher flusher = new Flusher(this);
        public final Map<Object, SqlStatement> cache = new WeakHashMap<Object, SqlStatement>();
        int actionDepth;
        int cascadeDepth;
        Object entity;
        private HibernateInstrumentation.ContextAccessor accessor;
        private EclipseLinkProbe.SessionState sessionState;

        public HibernateInstrumentation.ContextAccessor accessor() {
            if (accessor == null) {
                accessor = new HibernateInstrumentation.ContextAccessor();
            }
            return accessor;
        }

        public EclipseLinkProbe.SessionState getSessionState() {
            if (sessionState == null) {
                sessionState = new EclipseLinkProbe.SessionState();
            }
            return sessionState;
        }
    }
}
