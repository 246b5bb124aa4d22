/*
 * Times each outermost JDBC execute call on a thread and hands its bucket and query to the
 * subclass. The prepare calls of a connection are not timed. Their SQL argument is kept in the
 * thread's Context and, on exit, registered with ValueFormatter against the returned statement.
 * Later execute calls without a String argument pass the statement to ValueFormatter.formatQuery
 * to get their text. That text is normalized so statements differing only in literals share one
 * bucket name. A per-thread depth makes only the outermost execute record, with
 * getRecordingContext deciding whether anything is timed.
 */
package com.torrenex.agent.base.control.webservice;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.calls.CallRecord;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.payload.TelemetrySource;
import com.torrenex.agent.transaction.TransactionContext;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Target of the JDBC probe: times the statements executed through java.sql.Statement and its
 * subtypes, one bucket per SQL text and thread, and hands each finished statement to the
 * subclass.
 */
public abstract class AbstractSqlInterceptor extends TargetSupport implements TelemetrySource {
    /**
     * A single-quoted literal, where a doubled quote '' stays inside it, so 'it''s' is one match.
     */
    private static final Pattern STRING_LITERAL = Pattern.compile("'(?:[^']|'')*'");
    /**
     * A whole number or decimal not preceded or followed by a word character or dot, so 42 and 1.5
     * match while the digits in t1 or col2 do not.
     */
    private static final Pattern NUMBER_LITERAL = Pattern.compile("(?<![\\w.])\\d+(?:\\.\\d+)?(?![\\w.])");

    private final com.torrenex.agent.base.hibernate.tracking.ProbeContext persistenceContext;

    /**
     * There is one Context per thread, so the query, depth and start time of concurrent statements
     * on other threads never mix.
     */
    private final ThreadLocal<Context> contexts = new ThreadLocal<Context>() {
        @Override
        protected Context initialValue() {
            return new Context();
        }
    };

    protected AbstractSqlInterceptor(com.torrenex.agent.base.hibernate.tracking.ProbeContext persistenceContext) {
        super("JDBC");
        this.persistenceContext = persistenceContext;
    }

    /**
     * The state of a thread: its transaction context, the buckets of its statements and the
     * statement running now.
     */
    public static class Context {
        public Object context;
        public Bucket bucket;
        int depth;
        /**
         * This holds the SQL argument between a prepare's enter and exit, and the query of the
         * statement running now.
         */
        Object query;
        Bucket current;
        long start;
    }

    /**
     * The calls of one SQL text; the first bucket of a thread holds the others by text.
     */
    public static class Bucket extends CallRecord {
        private final int kind;
        private Map<String, Bucket> others;

        public Bucket(com.torrenex.agent.base.probe.ProbeContext context, String query, int kind) {
            super(query);
            this.kind = kind;
        }

        /**
         * Returns this bucket when the text equals its own name, with null matching null.
         * Otherwise it finds or creates and caches the bucket for that text in a lazily made map.
         */
        public Bucket lookup(com.torrenex.agent.base.probe.ProbeContext context, String query, int kind) {
            if (query == null ? getName() == null : query.equals(getName())) {
                return this;
            }
            if (others == null) {
                others = new HashMap<String, Bucket>();
            }
            Bucket b = others.get(query);
            if (b == null) {
                others.put(query, b = new Bucket(context, query, kind));
            }
            return b;
        }

        public int getKind() {
            return kind;
        }
    }

    /**
     * This also refreshes context with the current transaction; the interception methods read the
     * ThreadLocal directly.
     */
    protected Context getContext() {
        Context c = contexts.get();
        c.context = TransactionContext.current();
        return c;
    }

    public com.torrenex.agent.base.hibernate.tracking.ProbeContext getPersistenceContext() {
        return persistenceContext;
    }

    protected abstract Context getRecordingContext();

    protected abstract void recordStatement(Context context, Bucket bucket, Object query);

    protected abstract boolean isReplaceDoubleQuotes();

    protected abstract boolean isKeepLiterals();

    protected abstract Bucket getBucket(String query, String prolog, Context context);

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptedClass("java/sql/Statement", "execute", null, InterceptedClass.INHERITED),
                new InterceptedClass("java/sql/Statement", "executeQuery", null, InterceptedClass.INHERITED),
                new InterceptedClass("java/sql/Statement", "executeUpdate", null, InterceptedClass.INHERITED),
                new InterceptedClass("java/sql/Statement", "executeLargeUpdate", null, InterceptedClass.INHERITED),
                new InterceptedClass("java/sql/Statement", "executeBatch", null, InterceptedClass.INHERITED),
                new InterceptedClass("java/sql/Connection", "prepareStatement", null, InterceptedClass.INHERITED),
                new InterceptedClass("java/sql/Connection", "prepareCall", null, InterceptedClass.INHERITED),
        };
    }

    @Override
    public void interceptionEnter(com.torrenex.agent.base.probe.ProbeContext probe, Object o, Class clazz, String className, String methodName,
                                  String signature, Object[] args) {
        Context c = contexts.get();
        // Prepare calls return before depth is touched, so they never count as nesting and are
        // never timed.
        if (methodName.startsWith("prepare")) {
            // the text is kept until the statement is returned
            c.query = args != null && args.length > 0 ? args[0] : null;
            return;
        }
        // The post-increment lets only the first call see 0. Nested calls just raise depth for
        // their exits to lower.
        if (c.depth++ > 0) {
            return; // a driver calling its own execute methods
        }
        // current is cleared first, so when recording is off the matching exit finds null and
        // records nothing.
        c.current = null;
        if (getRecordingContext() == null) {
            return;
        }
        // A String first argument is the SQL itself. Otherwise the statement object stands in, as
        // for a prepared statement's no-argument execute.
        Object query = args != null && args.length > 0 && args[0] instanceof String ? args[0] : o;
        c.query = query;
        // The bucket is looked up before start is taken, so the lookup is not part of the measured
        // time.
        c.current = getBucket(normalize(ValueFormatter.formatQuery(query)), null, c);
        c.start = System.nanoTime();
    }

    @Override
    public void interceptionExit(com.torrenex.agent.base.probe.ProbeContext probe, Class clazz, String className, String methodName,
                                 String signature, Object returnValue) {
        Context c = contexts.get();
        if (methodName.startsWith("prepare")) {
            // Only String text is registered. In every case the query is cleared afterwards.
            if (c.query instanceof String) {
                ValueFormatter.registerPrepared(returnValue, (String) c.query);
            }
            c.query = null;
            return;
        }
        // The short-circuit keeps depth at or above zero. Only the exit that returns depth to 0
        // records, and only if enter chose a bucket.
        if (c.depth > 0 && --c.depth == 0 && c.current != null) {
            Bucket bucket = c.current;
            c.current = null;
            // Elapsed nanoseconds over 1000 give truncated microseconds. setCall resets the bucket
            // to count 1 with this time.
            bucket.setCall((System.nanoTime() - c.start) / 1000);
            // enter does not set context, so it is refreshed here for recordStatement.
            c.context = TransactionContext.current();
            recordStatement(c, bucket, c.query);
        }
    }

    /**
     * The text a bucket is named by: literals replaced by ? unless they are kept, double quotes
     * replaced by nothing if so configured.
     */
    protected String normalize(String query) {
        if (query == null) {
            return null;
        }
        // Trimming first means leading or trailing spaces never split buckets.
        String q = query.trim();
        if (!isKeepLiterals()) {
            // String literals go first, so digits inside quotes vanish with the literal. For
            // example a = 'x1' AND b = 42 becomes a = ? AND b = ?.
            q = NUMBER_LITERAL.matcher(STRING_LITERAL.matcher(q).replaceAll("?")).replaceAll("?");
        }
        if (isReplaceDoubleQuotes()) {
            // Every double quote is dropped, so "Users" becomes Users.
            q = q.replace("\"", "");
        }
        return q;
    }
}
