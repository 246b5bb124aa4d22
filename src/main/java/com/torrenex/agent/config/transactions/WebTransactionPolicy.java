/*
 * Extends the base policy for web transactions with a set of HTTP error status codes to ignore and
 * an end-user monitoring percentage that defaults to 20. read and write append a count-prefixed
 * list of codes and then the percentage to the superclass stream format. isEndUserSampling spreads
 * sampling evenly by adding up the percentage in a counter kept on each sampling context, and
 * ignored codes stop matching Integer errors from being reported.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.transaction.TransactionContext;
import com.torrenex.agent.transaction.EndUserSamplingContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Configures the policy for web transactions
 */
public class WebTransactionPolicy extends Policy {
	/**
	 * Property name for the set of error status codes that should be ignored.
	 */
	public static final String PROPERTY_IGNORED_ERROR_STATUS_CODES = "ignoredErrorStatusCodes";

	/**
	 * Property name for the percentage of transactions that are sampled for
	 * end-user monitoring.
	 */
	public static final String PROPERTY_END_USER_MONITORING_PERCENTAGE = "endUserMonitoringPercentage";

	/**
	 * LinkedHashSet keeps insertion order, so write emits codes in the order they were added. read
	 * adds to this set without clearing it first.
	 */
	private Set<Integer> ignoredErrorStatusCodes = new LinkedHashSet<Integer>();
	private int endUserMonitoringPercentage = 20;

	@Override
	public void read(ConfigContext ctx, DataInputStream in) throws IOException {
		super.read(ctx, in);
		// A count of zero or less reads no codes.
		int errStcsSize = in.readInt();
		for (int i = 0; i < errStcsSize; i++) {
			ignoredErrorStatusCodes.add(in.readInt());
		}
		endUserMonitoringPercentage = in.readInt();
	}

	@Override
	public void write(ConfigContext ctx, DataOutputStream out) throws IOException {
		super.write(ctx, out);
		out.writeInt(ignoredErrorStatusCodes.size());
		for (Integer errStc : ignoredErrorStatusCodes) {
			out.writeInt(errStc);
		}
		out.writeInt(endUserMonitoringPercentage);
	}

	@BeanAccessor
	public int getEndUserMonitoringPercentage() {
		return endUserMonitoringPercentage;
	}

	@BeanAccessor
	public void setEndUserMonitoringPercentage(int endUserMonitoringPercentage) {
		int old = this.endUserMonitoringPercentage;
		this.endUserMonitoringPercentage = endUserMonitoringPercentage;
		firePropertyChange(PROPERTY_END_USER_MONITORING_PERCENTAGE, old, endUserMonitoringPercentage);
	}

	@BeanAccessor
	public Set<Integer> getIgnoredErrorStatusCodes() {
		return ignoredErrorStatusCodes;
	}

	@BeanAccessor
	public void setIgnoredErrorStatusCodes(Set<Integer> ignoredErrorStatusCodes) {
		Set<Integer> old = this.ignoredErrorStatusCodes;
		// The given set is stored as-is, so later changes made through the caller's reference
		// affect this policy.
		this.ignoredErrorStatusCodes = ignoredErrorStatusCodes;
		firePropertyChange(PROPERTY_IGNORED_ERROR_STATUS_CODES, old, ignoredErrorStatusCodes);
	}

	@Override
	public boolean isEndUserSampling(TransactionContext ctx) {
		// At 0 percent, or for a context that does not implement EndUserSamplingContext, nothing
		// is sampled and the counter is left unchanged.
		if (endUserMonitoringPercentage == 0 || !(ctx instanceof EndUserSamplingContext)) {
			return false;
		}
		EndUserSamplingContext sctx = (EndUserSamplingContext) ctx;
		if (endUserMonitoringPercentage == 100) {
			return true;
		}
		// accumulate the percentage; sample whenever the total crosses a multiple of 100
		long before = sctx.samplingCounter;
		// At 20 percent the counter goes 0→20→40→60→80→100, and only the step from 80 to 100
		// crosses a hundred, so exactly one call in five samples.
		long after = before + endUserMonitoringPercentage;
		sctx.samplingCounter = after;
		return (before / 100) < (after / 100);
	}

	@Override
	protected String getTransactionTypeSpecificUsedError(Object error) {
		if (error instanceof Integer) {
			// An ignored status code yields null, so it is not treated as an error; any other
			// value is reported by its string form.
			return ignoredErrorStatusCodes.contains(error) ? null : error.toString();
		}
		return error.toString();
	}
}
