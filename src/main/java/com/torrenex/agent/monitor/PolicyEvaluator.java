/*
 * Classifies a transaction against one policy's slow, very slow and overdue thresholds, and
 * derives the duration above which the transaction is sampled. Each threshold is either a
 * millisecond value or a percentage of the context's baseline duration, while the durations passed
 * in are in nanoseconds. The baseline is read from the TransactionContext only when the policy has
 * a percent threshold, which the constructor decides once.
 */
package com.torrenex.agent.monitor;

import com.torrenex.agent.config.transactions.DurationType;
import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.SamplingThreshold;
import com.torrenex.agent.config.transactions.WebTransactionPolicy;
import com.torrenex.agent.transaction.TransactionContext;

public class PolicyEvaluator {
	private Policy policy;
	private boolean webPolicy;
	private boolean percentBased;

	public PolicyEvaluator(Policy policy) {
		this.policy = policy;
		this.webPolicy = policy instanceof WebTransactionPolicy;
		// percentBased is true when any enabled threshold (value above 0) is a percentage;
		// otherwise getElapsedTime never asks the context for its baseline.
		percentBased = (policy.getSlowValue() > 0 && policy.getSlowDurationType() == DurationType.PERCENT)
				|| (policy.getVerySlowValue() > 0 && policy.getVerySlowDurationType() == DurationType.PERCENT)
				|| (policy.getOverdueValue() > 0 && policy.getOverdueDurationType() == DurationType.PERCENT);
	}

	public boolean isOverdue(long currentDuration, TransactionContext context) {
		boolean overdue = false;
		if (policy.getOverdueValue() > 0) {
			long elapsedTime = getElapsedTime(context);
			overdue = exceedsThreshold(currentDuration, elapsedTime, policy.getOverdueDurationType(), policy.getOverdueValue());
		}
		return overdue;
	}

	/**
	 * 
	 * @param throwable
	 *            the error, if any
	 * @param duration
	 *            the current wall time of the transaction, in nanos
	 * @param context
	 *            the {@link TransactionContext}
	 * @return the event type, or null if no event applies
	 */
	public PolicyEventType evaluate(String throwable, long duration, TransactionContext context) {
		// An error wins over timing, and very slow is tested before slow, so a transaction over
		// both thresholds is reported as VERY_SLOW.
		long elapsedTime = getElapsedTime(context);
		if (throwable != null) {
			return PolicyEventType.ERROR;
		} else if (exceedsThreshold(duration, elapsedTime, policy.getVerySlowDurationType(), policy.getVerySlowValue())) {
			return PolicyEventType.VERY_SLOW;
		} else if (exceedsThreshold(duration, elapsedTime, policy.getSlowDurationType(), policy.getSlowValue())) {
			return PolicyEventType.SLOW;
		}
		return null;
	}

	/**
	 * Milliseconds are scaled to nanoseconds, so 250 ms compares against 250,000,000. Any other
	 * type is a percentage of the baseline: a baseline of 200,000,000 ns and a duration of
	 * 300,000,000 ns give 150, which meets a value of 150. A value of 0 or less, or a baseline of
	 * 0 or less, never exceeds.
	 */
	private static boolean exceedsThreshold(long duration, long elapsedTime, DurationType durationType, long durationValue) {
		if (durationValue > 0) {
			if (durationType == DurationType.MILLIS) {
				if (duration >= durationValue * 1000 * 1000) {
					return true;
				}
			} else {
				if (elapsedTime > 0 && ((duration * 100) / elapsedTime) >= durationValue) {
					return true;
				}
			}
		}
		return false;
	}

	private long getElapsedTime(TransactionContext context) {
		// -1 stands for no baseline, which makes every percent threshold inapplicable.
		return percentBased ? context.getBaselineDuration() : -1;
	}

	public Policy getPolicy() {
		return policy;
	}

	/**
	 * @return a threshold for sampling, 0 if the context forces sampling for this policy, or -1 if no threshold
	 *         applies.
	 */
	public long getSamplingThreshold(TransactionContext context) {
		return context.isSamplingForced(policy) ? 0 : computeSamplingThreshold(context);
	}

	/**
	 * Returns the smallest threshold that the sampling mode includes. SLOW takes slow, very slow
	 * and overdue; VERY_SLOW takes very slow and overdue; any other mode except NONE takes only
	 * overdue. A percent threshold is baseline times value over 100, so a 400,000,000 ns baseline
	 * and a value of 150 give 600,000,000 ns.
	 */
	private long computeSamplingThreshold(TransactionContext context) {
		SamplingThreshold samplingThreshold = policy.getSamplingThreshold();
		if (samplingThreshold != SamplingThreshold.NONE) {
			long threshold = Long.MAX_VALUE;
			// -2 marks the baseline as not yet fetched, so getElapsedTime runs at most once per
			// call.
			long elapsedTime = -2;
			if (samplingThreshold == SamplingThreshold.SLOW) {
				long val = policy.getSlowValue();
				if (val > 0) {
					if (policy.getSlowDurationType() == DurationType.MILLIS) {
						threshold = val * 1000 * 1000;
					} else {
						elapsedTime = getElapsedTime(context);
						if (elapsedTime > 0) {
							threshold = elapsedTime * val / 100;
						}
					}
				}
			}
			if (samplingThreshold == SamplingThreshold.SLOW || samplingThreshold == SamplingThreshold.VERY_SLOW) {
				long verySlowThreshold = Long.MAX_VALUE;
				long val = policy.getVerySlowValue();
				if (val > 0) {
					if (policy.getVerySlowDurationType() == DurationType.MILLIS) {
						verySlowThreshold = val * 1000 * 1000;
					} else {
						if (elapsedTime == -2) {
							elapsedTime = getElapsedTime(context);
						}
						if (elapsedTime > 0) {
							verySlowThreshold = elapsedTime * val / 100;
						}
					}
				}
				if (verySlowThreshold < threshold) {
					threshold = verySlowThreshold;
				}
			}
			long overdueThreshold = Long.MAX_VALUE;
			long val = policy.getOverdueValue();
			if (val > 0) {
				if (policy.getOverdueDurationType() == DurationType.MILLIS) {
					overdueThreshold = val * 1000 * 1000;
				} else {
					if (elapsedTime == -2) {
						elapsedTime = getElapsedTime(context);
					}
					if (elapsedTime > 0) {
						overdueThreshold = elapsedTime * val / 100;
					}
				}
			}
			if (overdueThreshold < threshold) {
				threshold = overdueThreshold;
			}
			// Long.MAX_VALUE left over means no enabled threshold, which is reported as -1.
			return threshold == Long.MAX_VALUE ? -1 : threshold;
		} else {
			return -1;
		}
	}

	public boolean isWebPolicy() {
		return webPolicy;
	}
}
