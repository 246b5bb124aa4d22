/*
 * Times each outermost execute call a thread makes on a driver session and hands the filled bucket
 * to the subclass. interceptionEnter raises a per-thread depth and, for the first level only, asks
 * getBucket for a bucket named after the statement and notes the start time. interceptionExit
 * lowers the depth and, at zero, writes the elapsed microseconds into that bucket and calls
 * recordBucket. getRecordingContext decides whether anything is timed, and all this state sits in
 * a per-thread Context.
 */
package com.torrenex.agent.base.control.webservice;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.calls.CallRecord;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.payload.TelemetrySource;
import com.torrenex.agent.transaction.TransactionContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Target of the statement probes of wide-column stores (Cassandra): times the statements a
 * session executes, one bucket per statement text and thread, and hands each finished statement
 * to the subclass.
 */
public abstract class AbstractTimedInterceptor extends TargetSupport implements TelemetrySource {

    protected AbstractTimedInterceptor() {
        super("Cassandra");
    }

    /**
     * Enter and exit of the same call use this thread's Context, which keeps their depth and start
     * time together.
     */
    private final ThreadLocal<Context> contexts = new ThreadLocal<Context>() {
        @Override
        protected Context initialValue() {
            return new Context();
        }
    };

    /**
     * The state of a thread: its transaction context, its buckets and the statement running now.
     */
    public static class Context {
        public Object context;
        public Object bucket;
        int depth;
        Bucket current;
        long start;
    }

    /**
     * The calls of one statement; the first bucket of a thread holds the others by name.
     */
    public static class Bucket extends CallRecord {
        private final int index;
        private final Object info;
        private Map<String, Bucket> others;

        public Bucket(ProbeContext context, int index, String name, Object info) {
            super(name);
            this.index = index;
            this.info = info;
        }

        /**
         * Returns this bucket when the name equals its own, with null matching null. Otherwise it
         * finds or creates and caches the bucket for that name in a lazily made map.
         */
        public Bucket lookup(ProbeContext context, int index, String name, Object info) {
            if (name == null ? getName() == null : name.equals(getName())) {
                return this;
            }
            if (others == null) {
                others = new HashMap<String, Bucket>();
            }
            Bucket b = others.get(name);
            if (b == null) {
                others.put(name, b = new Bucket(context, index, name, info));
            }
            return b;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * This also refreshes context with the transaction that is current at the time of the call.
     */
    protected Context getContext() {
        Context c = contexts.get();
        c.context = TransactionContext.current();
        return c;
    }

    protected abstract Context getRecordingContext();

    protected abstract boolean isResetPayload();

    protected abstract boolean isPerTransaction();

    protected abstract void recordBucket(Context context, Bucket bucket);

    protected abstract Bucket getBucket(Context context, int index, String name);

    /**
     * The execute methods of the Cassandra Java drivers' sessions (3.x and 4.x).
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
                new InterceptedClass("com/datastax/driver/core/Session", "execute", null, InterceptedClass.INHERITED),
                new InterceptedClass("com/datastax/oss/driver/api/core/CqlSession", "execute", null, InterceptedClass.INHERITED),
        };
    }

    @Override
    public void interceptionEnter(ProbeContext probe, Object o, Class clazz, String className, String methodName,
                                  String signature, Object[] args) {
        Context c = contexts.get();
        // The post-increment lets only the first call go on. Nested calls just raise depth.
        if (c.depth++ > 0) {
            return;
        }
        // current is cleared before the recording check, so an exit with recording off records
        // nothing.
        c.current = null;
        if (getRecordingContext() == null) {
            return;
        }
        // The statement is named by its first argument's String.valueOf. With no argument, or a
        // null one, the method name is used.
        String name = args != null && args.length > 0 && args[0] != null ? String.valueOf(args[0]) : methodName;
        // Index 0 is passed for every call.
        c.current = getBucket(c, 0, name);
        c.start = System.nanoTime();
    }

    @Override
    public void interceptionExit(ProbeContext probe, Class clazz, String className, String methodName, String signature,
                                 Object returnValue) {
        Context c = contexts.get();
        // Depth never drops below zero. Only the outermost exit, with a bucket chosen at enter,
        // records.
        if (c.depth > 0 && --c.depth == 0 && c.current != null) {
            Bucket bucket = c.current;
            c.current = null;
            // The bucket is reset to count 1 with the truncated microseconds, so 1,999 ns gives 1.
            bucket.setCall((System.nanoTime() - c.start) / 1000);
            c.context = TransactionContext.current();
            recordBucket(c, bucket);
        }
    }
}
