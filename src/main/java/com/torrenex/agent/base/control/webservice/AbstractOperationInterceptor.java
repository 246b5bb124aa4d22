/*
 * Times each outermost call a thread makes to the listed collection operations and hands the
 * filled bucket to the subclass. interceptionEnter keeps a per-thread nesting depth, asks the
 * subclass for a bucket and notes the start nanoTime. interceptionExit lowers the depth and, at
 * zero, stores the elapsed microseconds in that bucket and calls recordBucket. getRecordingContext
 * decides whether a call is timed at all, and the getBucketFor methods decide where it goes. All
 * this state lives in a per-thread Context, so enter and exit must run on the same thread.
 */
package com.torrenex.agent.base.control.webservice;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.calls.CallRecord;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.payload.TelemetrySource;
import com.torrenex.agent.transaction.TransactionContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Target of the operation probes of document stores (MongoDB): times the operations a client
 * executes, one bucket per operation name and thread, and hands each finished operation to the
 * subclass.
 */
public abstract class AbstractOperationInterceptor extends TargetSupport implements TelemetrySource {
    /** Buckets of one kind of key kept per thread before further keys share one bucket. */
    protected static final int MAX_KEYS = 100;

    protected AbstractOperationInterceptor() {
        super("MongoDB");
    }

    /**
     * There is one Context per thread, created on first use, so the enter and exit of a call see
     * the same depth, bucket and start time.
     */
    private final ThreadLocal<Context> contexts = new ThreadLocal<Context>() {
        @Override
        protected Context initialValue() {
            return new Context();
        }
    };

    /**
     * The state of a thread: its transaction context, its buckets and the operation running now.
     */
    public static class Context {
        public Object context;
        public Object bucket;
        /**
         * depth counts open intercepted calls, and current and start belong to the outermost one.
         * names and keys track the distinct method names admitted under MAX_KEYS.
         */
        int depth;
        Bucket current;
        long start;
        int keys;
        final Set<String> names = new HashSet<String>();
    }

    /**
     * The calls of one operation; the first bucket of a thread holds the others by key.
     */
    public static class Bucket extends CallRecord {
        private final int index;
        private final String address;
        private final Object info;
        private Map<String, Bucket> others;

        public Bucket(ProbeContext context, int index, String key, String address, Object info) {
            super(key);
            this.index = index;
            this.address = address;
            this.info = info;
        }

        /**
         * Returns this bucket when the key equals its own name, with null matching null. Otherwise
         * it finds the bucket for that key in a lazily made map, or creates and caches one there,
         * so a repeated key reuses the same bucket.
         */
        public Bucket lookup(ProbeContext context, int index, String key, String address, Object info) {
            if (key == null ? getName() == null : key.equals(getName())) {
                return this;
            }
            if (others == null) {
                others = new HashMap<String, Bucket>();
            }
            Bucket b = others.get(key);
            if (b == null) {
                others.put(key, b = new Bucket(context, index, key, address, info));
            }
            return b;
        }

        public int getIndex() {
            return index;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * The interception methods read the ThreadLocal directly; this also refreshes context with the
     * transaction that is current when it is called.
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

    protected abstract Bucket getBucketForCall(Context context, Object call, StringBuilder keyHolder, int maxKeys);

    protected abstract Bucket getBucketForMethod(Object method, Context context, StringBuilder key);

    protected abstract Bucket getBucketForAddress(Context context, Object method, String key, Object tsName, int maxKeys, String address);

    protected abstract Bucket getBucketForNames(List names, Context context, StringBuilder method);

    /**
     * The operations of the MongoDB Java driver's collections.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        String[] operations = {"find", "insertOne", "insertMany", "updateOne", "updateMany", "replaceOne", "deleteOne",
                "deleteMany", "countDocuments", "aggregate", "findOneAndUpdate", "findOneAndDelete", "bulkWrite"};
        InterceptionMethod[] methods = new InterceptionMethod[operations.length];
        for (int i = 0; i < operations.length; i++) {
            methods[i] = new InterceptedClass("com/mongodb/client/MongoCollection", operations[i], null, InterceptedClass.INHERITED);
        }
        return methods;
    }

    @Override
    public void interceptionEnter(ProbeContext probe, Object o, Class clazz, String className, String methodName,
                                  String signature, Object[] args) {
        Context c = contexts.get();
        // The post-increment lets the first call see 0 and go on. A nested call only raises depth,
        // so its exit can lower it again.
        if (c.depth++ > 0) {
            return; // nested operation of the same call
        }
        // current is cleared before the recording check, so a call entered while recording is off
        // leaves current null and its exit records nothing.
        c.current = null;
        if (getRecordingContext() == null) {
            return;
        }
        StringBuilder key = new StringBuilder(methodName);
        boolean known = c.names.contains(methodName);
        // A known name, or any name while fewer than 100 are known, goes to getBucketForMethod.
        // Once 100 are known, a new 101st name goes to getBucketForCall with a limit of 0.
        c.current = known || c.keys < MAX_KEYS ? getBucketForMethod(className, c, key) : getBucketForCall(c, o, key, 0);
        // Only names admitted under the limit are counted, so keys stops at MAX_KEYS.
        if (!known && c.keys < MAX_KEYS) {
            c.names.add(methodName);
            c.keys++;
        }
        c.start = System.nanoTime();
    }

    @Override
    public void interceptionExit(ProbeContext probe, Class clazz, String className, String methodName, String signature,
                                 Object returnValue) {
        Context c = contexts.get();
        // The short-circuit keeps depth from dropping below zero on an exit that had no enter.
        // Only the exit that brings depth back to 0 records, and only when enter chose a bucket.
        if (c.depth > 0 && --c.depth == 0 && c.current != null) {
            Bucket bucket = c.current;
            c.current = null;
            // Dividing nanoseconds by 1000 gives truncated microseconds, so 2,500,900 ns becomes
            // 2500. setCall sets count to 1 and the time to this value, replacing what the bucket
            // held.
            bucket.setCall((System.nanoTime() - c.start) / 1000);
            // Set here because enter never sets it, so recordBucket sees the transaction that is
            // current at exit.
            c.context = TransactionContext.current();
            recordBucket(c, bucket);
        }
    }
}
