/*
 * Runs a single daemon thread that, about every samplingNanos, takes the stacks of registered
 * probe threads in one reflective Thread.dumpThreads call and adds them to each probe's
 * SampleTree. Threads join samplingThreads through registerThread, or through the periodic probe
 * scan in the loop when the filter includes everything. They leave in finishSample. finishSample
 * queues finished trees into pendingSamples. Every transmitSamplingMultiplier ticks the loop moves
 * that queue into one SampleResultBatch, sent once and then appended to until clearPending drops
 * it.
 */
package com.torrenex.agent.sampling;

import com.torrenex.agent.Agent;
import com.torrenex.agent.AgentThreads;
import com.torrenex.agent.Config;
import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.agent.base.reflect.ReflectionHelper;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.message.SampleResultBatch;
import com.torrenex.agent.message.SampleResultEntry;
import com.torrenex.agent.probe.ProbeContext;
import com.torrenex.agent.probe.ProbeFlags;
import com.torrenex.agent.protocol.Command;
import com.torrenex.agent.protocol.ProtocolConstants;
import com.torrenex.agent.transaction.TransactionContext;
import com.torrenex.agent.AgentLog;
import com.torrenex.agent.util.Comparisons;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import javax.annotation.concurrent.GuardedBy;

public class SamplerThread extends Thread {
	public static enum FrameFilter {
		UNFILTERED, COMPACT, IGNORE;
	}

	private static final long samplingNanos = Config.getLong("samplingNanos", 5000000L);
	private static final int checkSamplingMultiplier = Config.getInt("checkSamplingMultiplier", 10);// check running probes every 10th sample
	private static final int checkOverdueMultiplier = Config.getInt("checkOverdueMultiplier", 200);// check overdue every 200th sample
	private static final int transmitSamplingMultiplier = Config.getInt("transmitSamplingMultiplier", 1000);// transmit pending samples every 1000th sample
	private static final int pendingSamplesThresholdMinRemove = Config.getInt("pendingSamplesThresholdMinRemove", 20);// drop at least 20 samples
	/**
	 * With the defaults this is 100 + 20 = 120 entries.
	 */
	private static final int pendingSamplesThreshold = Config.getInt("pendingSamplesThreshold", 100)+pendingSamplesThresholdMinRemove;// start dropping above 120
	public static final String[] ignoredPrefixes = new String[] { Comparisons.getPackagePrefix(false), "com.torrenex.agent.", "com.torrenex.annotation.", "__ejt" };
	/**
	 * Concurrent because registerThread and finishSample change it from probe threads while the
	 * sampler thread iterates it.
	 */
	private final Map<ProbeContext, Thread> samplingThreads = new ConcurrentHashMap<>();
	private AtomicLong sampleCounter = new AtomicLong();
	private static SamplerThread instance = new SamplerThread();
	private final Method dumpThreadsMethod;
	@GuardedBy("nextEntries")
	private static final List<SampleResultEntry> pendingSamples = new ArrayList<>();
	private volatile SamplingFilter filterState;
	private boolean crossVmSampling = true;

	public static SamplerThread getInstance() {
		return instance;
	}

	/**
	 * If dumpThreads cannot be looked up, the error is logged, the method stays null and the loop
	 * never takes stacks.
	 */
	private SamplerThread() {
		super(AgentThreads.threadGroup, "_torrenex_sampler");
		setDaemon(true);
		setPriority(MAX_PRIORITY);
		configure(new SamplingOptions().initDefault(), false);
		Method dumpThreadsMethod = null;
		try {
			dumpThreadsMethod = AccessController.doPrivileged(new PrivilegedExceptionAction<Method>() {
				@Override
				public Method run() throws Exception {
					Method dumpThreadsMethod = Thread.class.getDeclaredMethod("dumpThreads", Thread[].class);
					ReflectionHelper.setAccessible(dumpThreadsMethod, true);
					return dumpThreadsMethod;
				}
			});
		} catch (Exception e) {
			AgentLog.log(MetricCategory.COMMON, 0, true, e);
		}
		this.dumpThreadsMethod = dumpThreadsMethod;
	}

	public void configure(SamplingOptions options, boolean forDomainSampling) {
		this.filterState = SamplingFilter.create(options, forDomainSampling);
		this.crossVmSampling = options.isCrossVmSampling();
	}

	@Override
	public void run() {
		try {
			sampleLoop();
		} catch (Throwable th) {
			AgentLog.log(MetricCategory.COMMON, 0, true, th);
		}
	}

	/**
	 * The loop never exits on its own; any throwable ends it in run. By default a tick is a 5 ms
	 * park plus the work, so probes are scanned every 10 ticks and samples are transmitted every
	 * 1000.
	 */
	private void sampleLoop() {
		long last = System.nanoTime();
		long nextCheckMetadata = last;
		SamplingTreeNode pathStart = new SamplingTreeNode();
		ArrayList<ProbeContext> pending = new ArrayList<>();
		ArrayList<Thread> threads = new ArrayList<>();
		ArrayList<ProbeContext> probes = new ArrayList<>();
		ArrayList<ProbeFlags> flags = new ArrayList<>();
		List<SampleResultEntry> transmit = new ArrayList<>();
		SamplingFilter filterState = this.filterState;
		long tick = 0;
		while (true) {
			tick++;
			if (tick % checkSamplingMultiplier == 0) {
				// The filter is re-read only at scan ticks, so a configure call takes effect
				// within checkSamplingMultiplier ticks.
				filterState = this.filterState;
				if (filterState.includeAll) {
					boolean overdueCheck = tick % checkOverdueMultiplier == 0;
					Agent.getInstance().collectProbeContexts(pending);
					for (ProbeContext probe : pending) {
						if (probe.checkSampling(nextCheckMetadata, overdueCheck, pathStart)) {
							Thread thread = probe.getThread();
							if (thread != null) {
								AgentLog.log(MetricCategory.SAMPLING, 5, true, "timing sample for %s\n", thread);
								samplingThreads.put(probe, thread);
							}
						}
					}
					pending.clear();
				}
			}
			if (samplingThreads.size() > 0) {
				// Copies the map into parallel lists so that index i of the dumpThreads result
				// lines up with probes.get(i).
				for (Map.Entry<ProbeContext, Thread> entry : samplingThreads.entrySet()) {
					probes.add(entry.getKey());
					threads.add(entry.getValue());
				}
				if (threads.size() > 0 && dumpThreadsMethod != null) {
					try {
						// Elapsed time between the last two loop timestamps; every stack from this
						// dump is credited with it.
						long diff = nextCheckMetadata - last;
						StackTraceElement[][] stacks = (StackTraceElement[][]) dumpThreadsMethod.invoke(null, new Object[] { threads.toArray(new Thread[threads.size()]) });
						for (int i = 0; i < stacks.length; i++) {
							StackTraceElement[] stack = stacks[i];
							if (stack != null) {
								recordSample(flags, probes.get(i), stack, nextCheckMetadata, diff, pathStart,filterState);
							}
						}
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				threads.clear();
				probes.clear();
			}
			LockSupport.parkNanos(samplingNanos);
			if (tick % transmitSamplingMultiplier == 0) {
				drainPending(transmit);
				if (transmit.size() > 0) {
					// pushLock serializes this with clearPending. While a batch exists, new
					// entries are appended to it instead of being sent.
					synchronized (pushLock) {
						if (pendingBatch == null) {
							pendingBatch = new SampleResultBatch();
							pendingBatch.getEntries().addAll(transmit);
							AgentLog.log(MetricCategory.SAMPLING, 6, true, "pushing %d samples\n", transmit.size());
							ProtocolConstants.getInstance().send(Command.SAMPLE_DATA, null, pendingBatch, null, 0L);
						} else {
							AgentLog.log(MetricCategory.SAMPLING, 6, true, "append %d pending samples\n", transmit.size());
							try {
								List<SampleResultEntry> pendingEntries = pendingBatch.getEntries();
								// Drops the oldest entries. With 130 pending and 5 new, the
								// minimum of 20 is removed, leaving 110 before the append. With 30
								// new, 30 are removed.
								if (pendingEntries.size() > pendingSamplesThreshold) {
									int remove = pendingSamplesThresholdMinRemove;
									if (transmit.size() > remove) {
										remove = transmit.size();
									}
									AgentLog.log(MetricCategory.SAMPLING, 6, true, "dropping %d pending samples\n", remove);
									if (remove > pendingEntries.size()) {
										pendingBatch.setEntries(new ArrayList<SampleResultEntry>());
									} else {
										pendingBatch.setEntries(new ArrayList<SampleResultEntry>(pendingEntries.subList(remove, pendingEntries.size())));
									}
								}
							} catch (Throwable t) {
								AgentLog.log(MetricCategory.COMMON, 0, true, t);
								pendingBatch.setEntries(new ArrayList<SampleResultEntry>());
							}
							pendingBatch.getEntries().addAll(transmit);
						}
					}
				}
			}
			// Shifts the timestamps so the next diff covers this tick's park and work.
			last = nextCheckMetadata;
			nextCheckMetadata = System.nanoTime();
		}
	}

	/**
	 * tail is a reused scratch list: the probe fills it with its flags, and it is cleared before
	 * returning.
	 */
	private void recordSample(ArrayList<ProbeFlags> tail, ProbeContext probe, StackTraceElement[] stack, long now, long diff, SamplingTreeNode pathStart, SamplingFilter filterState) {
		probe.collectFlags(tail);
		for (int i = 0; i < tail.size(); i++) {
			ProbeFlags context = tail.get(i);
			SampleTree tree = context.getSampleTree();
			if (tree != null) {
				long created = tree.addStack(filterState, stack, diff, pathStart);
				// Nanoseconds are floored to whole seconds: 12_500_000_000 gives 12, which counts
				// as overdue when minimumSeconds is 10 or less.
				if (context.canBeOverdue() && (now - created) / 1000 / 1000 / 1000 >= filterState.minimumSeconds) {
					probe.markOverdue(now, context);
				}
			}
		}
		tail.clear();
	}

	public long nextSampleId() {
		// Ids start at 1 and increase by one per call across all threads.
		return sampleCounter.addAndGet(1);
	}

	public void registerThread(ProbeContext probe) {
		Thread thread = Thread.currentThread();
		AgentLog.log(MetricCategory.SAMPLING, 5, false, "adding thread %s: %s\n",probe,thread);
		samplingThreads.put(probe, thread);
	}

	private void drainPending(Collection<SampleResultEntry> transmit) {
		transmit.clear();
		synchronized (pendingSamples) {
			transmit.addAll(pendingSamples);
			pendingSamples.clear();
		}

	}

	public void finishSample(ProbeContext probe, PolicyEventType eventType, ProbeFlags context, long now, boolean outstanding) {
		SampleTree tree = context.getSampleTree();
		if (tree != null) {
			TransactionContext data = (TransactionContext) context.getNode().getInfo();
			if (data != null) {
				AgentLog.log(MetricCategory.SAMPLING, 5, true, "finished sample for %s,%s,%s\n", data.getName(), outstanding, eventType);
				if (AgentLog.isEnabled(MetricCategory.SAMPLING, 10)) {
					AgentLog.log(MetricCategory.SAMPLING, 10, false, tree);
				}
				tree.markBelow(now);
				synchronized (pendingSamples) {
					if (tree.getSpanContext() == null) {
						// Without a span context the entry carries the transaction's own name and
						// type. Otherwise it is named by the encoded origin and call ids and typed
						// SAMPLE_REMOTE.
						pendingSamples.add(new SampleResultEntry(data.getName(), data.getTypeId(), eventType, tree.getStartTime(), tree.getTree(), tree.getClassKeys(), tree.getContext()));
					} else {
						String trxName = SamplingTreeNode.encodeIdPair(tree.getSpanContext().getOriginId(), tree.getSpanContext().getCallId());
						pendingSamples.add(new SampleResultEntry(trxName, TransactionType.SAMPLE_REMOTE.getId(), eventType, tree.getStartTime(), tree.getTree(), tree.getClassKeys(), tree.getContext()));
					}
				}
			}
		}
		// outstanding keeps the thread sampled after the entry is queued; otherwise the probe
		// stops being sampled.
		if (!outstanding) {
			samplingThreads.remove(probe);
		}
	}

	public boolean isCrossVmSampling() {
		return crossVmSampling;
	}
	
	private final Object pushLock = new Object();
	@GuardedBy("transmitLock")
	private SampleResultBatch pendingBatch;
	
	public void clearPending() {
		synchronized (pushLock) {
			pendingBatch=null;
		}
	}
}
