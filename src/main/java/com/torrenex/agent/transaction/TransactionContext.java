package com.torrenex.agent.transaction;

import com.torrenex.agent.base.control.calls.CallRecord;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.monitor.PolicyEvaluator;
import com.torrenex.agent.payload.AggregatingPayloadEntry;
import com.torrenex.agent.probe.ProbeContext;
import com.torrenex.agent.probe.ProbeFlags;
import com.torrenex.agent.sampling.SamplerThread;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The agent's state of one running transaction on a thread.
 * <p>
 * Each thread has one context ({@link #current()}); it holds the thread's running transactions,
 * innermost last, and the SQL texts already formatted for the thread's statement objects. A
 * finished transaction is classed by its policy and handed to the listener.
 */
public class TransactionContext {
	/** Slots of a transaction's statement data: 0-2 JDBC, 3-5 operations, 6-8 statements. */
	public static final int DATA_SIZE = 9;

	private static final ThreadLocal<TransactionContext> CURRENT = new ThreadLocal<TransactionContext>() {
		@Override
		protected TransactionContext initialValue() {
			return new EndUserSamplingContext();
		}
	};

	private static final AtomicLong ids = new AtomicLong();

	/** Average durations (count, total ns) of the finished transactions by name: the baselines. */
	private static final Map<String, long[]> baselines = new ConcurrentHashMap<String, long[]>();

	private static volatile Listener listener;

	/**
	 * Adds the values of one statement or operation to a transaction's data.
	 */
	public interface Updater {
		void update(long[] data, CallRecord cr, boolean recorded);
	}

	/**
	 * Told each finished transaction.
	 */
	public interface Listener {
		void transactionFinished(Transaction transaction);
	}

	/**
	 * One transaction: its name, type, policy, start, statement data and payloads; after its end
	 * its duration, error and policy event.
	 */
	public static class Transaction {
		public final long id;
		public final String name;
		public final TransactionType type;
		public final PolicyDef policyDef;
		public final Object definition;
		public final Object environment;
		public final long startNanos = System.nanoTime();
		public final long startTime = System.currentTimeMillis();
		public final long[] data = new long[DATA_SIZE];
		public final AggregatingPayloadEntry payloads = new AggregatingPayloadEntry();
		public SpanContext origin;
		public long duration = -1;
		public String error;
		public PolicyEventType event;
		public boolean endUserSampled;
		/** The sampling state while the transaction is sampled. */
		public ProbeFlags sampling;

		Transaction(long id, String name, TransactionType type, PolicyDef policyDef, Object definition, Object environment) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.policyDef = policyDef;
			this.definition = definition;
			this.environment = environment;
		}

		public Policy getPolicy() {
			return policyDef == null ? null : policyDef.getPolicy();
		}
	}

	private final ArrayDeque<Transaction> running = new ArrayDeque<Transaction>();
	private final Map<Object, String> queryCache = new WeakHashMap<Object, String>();
	private SpanContext pendingSpan;
	private long pendingSpanId;
	private Policy forcedSampling;
	private Transaction ending;

	public static TransactionContext current() {
		return CURRENT.get();
	}

	public static void setListener(Listener l) {
		listener = l;
	}

	/**
	 * Starts a transaction on this thread and returns its id.
	 *
	 * @param environment the naming environment (web or method), may be null
	 * @param definition  the definition that matched (RMI), may be null
	 */
	public long createTransaction(String name, Object environment, TransactionType type, boolean root, PolicyDef policyDef, Object definition) {
		Transaction t = new Transaction(ids.incrementAndGet(), name, type, policyDef, definition, environment);
		if (pendingSpan != null) {
			t.origin = pendingSpan;
		}
		running.addLast(t);
		Policy policy = t.getPolicy();
		if (policy != null && SamplerThread.getInstance().isAlive()) {
			long threshold = new PolicyEvaluator(policy).getSamplingThreshold(this);
			if (threshold >= 0) {
				t.sampling = ProbeContext.current().start(this, t, threshold, policy.getOverdueValue() > 0);
			}
		}
		return t.id;
	}

	/**
	 * Continues a call of another VM: the transactions started until the span is finished record
	 * it as their origin.
	 */
	public long startSpan(SpanContext spanContext, int kind) {
		pendingSpan = spanContext;
		return pendingSpanId = ids.incrementAndGet();
	}

	/**
	 * Ends the transaction (or span) with the given id and those started inside it. The status is
	 * the exception or HTTP status the call ended with, null for success.
	 */
	public void finish(long id, Object status) {
		if (id == pendingSpanId) {
			pendingSpan = null;
			pendingSpanId = 0;
			return;
		}
		for (Iterator<Transaction> it = running.descendingIterator(); it.hasNext(); ) {
			Transaction t = it.next();
			it.remove();
			end(t, t.id == id ? status : null);
			if (t.id == id) {
				return;
			}
		}
	}

	/**
	 * Ends the innermost transaction.
	 */
	public void finishCurrent(Object status) {
		Transaction t = running.peekLast();
		if (t != null) {
			finish(t.id, status);
		}
	}

	private void end(Transaction t, Object status) {
		// while it ends, the transaction is the one this context names
		ending = t;
		try {
			endInt(t, status);
		} finally {
			ending = null;
		}
	}

	private void endInt(Transaction t, Object status) {
		t.duration = System.nanoTime() - t.startNanos;
		Policy policy = t.getPolicy();
		if (policy != null) {
			t.error = policy.getUsedError(status);
			t.endUserSampled = policy.isEndUserSampling(this);
			t.event = new PolicyEvaluator(policy).evaluate(t.error, t.duration, this);
		} else {
			t.error = status == null ? null : status.toString();
			t.event = t.error != null ? PolicyEventType.ERROR : null;
		}
		long[] baseline = baselines.get(t.name);
		if (baseline == null) {
			baselines.put(t.name, baseline = new long[2]);
		}
		synchronized (baseline) {
			baseline[0]++;
			baseline[1] += t.duration;
		}
		if (t.sampling != null) {
			PolicyEventType event = t.event == null && t.sampling.isOverdue() ? PolicyEventType.OVERDUE : t.event;
			ProbeContext.current().finish(t.sampling, event, true);
		}
		Listener l = listener;
		if (l != null) {
			l.transactionFinished(t);
		}
	}

	/**
	 * The innermost running transaction, null if none.
	 */
	public Transaction getCurrent() {
		return running.peekLast();
	}

	public String getName() {
		Transaction t = ending != null ? ending : running.peekLast();
		return t == null ? null : t.name;
	}

	/**
	 * The id of the innermost transaction's type, -1 without a transaction.
	 */
	public int getTypeId() {
		Transaction t = ending != null ? ending : running.peekLast();
		return t == null || t.type == null ? -1 : t.type.getId();
	}

	public Map<Object, String> getQueryCache() {
		return queryCache;
	}

	/**
	 * The average duration in ns of the finished transactions with the current transaction's name,
	 * -1 if there is none.
	 */
	public long getBaselineDuration() {
		Transaction t = ending != null ? ending : running.peekLast();
		long[] baseline = t == null ? null : baselines.get(t.name);
		if (baseline == null) {
			return -1;
		}
		synchronized (baseline) {
			return baseline[0] == 0 ? -1 : baseline[1] / baseline[0];
		}
	}

	/**
	 * Whether every call of the transactions with the policy is sampled (set while a sampling
	 * trigger forces it).
	 */
	public boolean isSamplingForced(Policy policy) {
		return forcedSampling != null && forcedSampling == policy;
	}

	public void setSamplingForced(Policy policy) {
		forcedSampling = policy;
	}
}
