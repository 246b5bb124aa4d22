/*
 * Records SQL statements per transaction. getBucket keeps one bucket tree per Context.
 * recordStatement formats the query, caches the text in the transaction, and passes it to the
 * telemetry probe with statementUpdater, which fills slots 0 to 2. computeStatistics turns those
 * slots into counts and an average and is shared with the operation and statement recorders.
 * setRecorder must precede recording, because the probe it stores is dereferenced there.
 */
package com.torrenex.agent.recorders;

import com.torrenex.agent.Config;
import com.torrenex.agent.base.core.api.model.SampleKind;
import com.torrenex.agent.base.control.webservice.AbstractSqlInterceptor;
import com.torrenex.agent.base.control.webservice.ValueFormatter;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.hibernate.tracking.ProbeContext;
import com.torrenex.agent.base.probe.AbstractProbeRecorder;
import com.torrenex.agent.base.control.calls.CallRecord;
import com.torrenex.agent.payload.TelemetryProbe;
import com.torrenex.agent.payload.TelemetrySource;
import com.torrenex.agent.transaction.TransactionContext;

import java.util.Map;

/**
 * Records information about executed SQL statements within transactions. The total statement count is displayed.
 */
public class SqlStatementRecorder extends AbstractSqlInterceptor implements TelemetrySource {

	/**
	 * Read once at class load, and true when the setting is absent.
	 */
	private static final boolean replaceDoubleQuotes = Config.getBoolean("jdbcReplaceDoubleQuotes", true);

	private static final boolean keepLiterals = Config.getFlag("jdbcKeepLiterals");

	private TelemetryProbe recorder;

	public static final String RECORDED_KEY = "er";

	public static final String UNRECORDED_KEY = "eu";

	public SqlStatementRecorder(ProbeContext ctxImpl) {
		super(ctxImpl);
	}

	@Override
	public void setRecorder(AbstractProbeRecorder recorder) {
		super.setRecorder(recorder);
		this.recorder = (TelemetryProbe)recorder;
	}

	@Override
	protected Context getRecordingContext() {
		Context c = getContext();
		if (recorder.accepts((TransactionContext)c.context)) {
			return c;
		} else {
			return null; // ignored
		}
	}

	@Override
	protected void recordStatement(Context context, Bucket bucket, Object query) {
		TransactionContext transactionContext = ((TransactionContext)context.context);
		String qs = null;
		if (query != null) {
			// try cache first
			Map<Object, String> m = transactionContext.getQueryCache();
			qs = m.get(query);
			if (qs == null) {
				try {
					qs = ValueFormatter.formatQuery(query);
				} catch (Throwable t) {
					// Any failure caches an empty string, so the same query is not formatted again
					// and still gets counted.
					qs = "";
				}
				m.put(query, qs); // cache
			}
		}
		// qs stays null when query is null.
		recorder.recordQuery(transactionContext, bucket, qs, statementUpdater);
	}

	@Override
	protected boolean isReplaceDoubleQuotes() {
		return replaceDoubleQuotes;
	}

	@Override
	protected boolean isKeepLiterals() {
		return keepLiterals;
	}

	@Override
	protected Bucket getBucket(String query, String prolog, Context context) {
		// The first statement in a context becomes the root bucket at index 1, and later ones are
		// looked up under it.
		Bucket b = context.bucket;
		if (b == null) {
			return context.bucket = new Bucket(contextImpl, query, 1);
		} else {
			return b.lookup(contextImpl, query, 1);
		}
	}

	private static final TransactionContext.Updater statementUpdater = new TransactionContext.Updater() {

		@Override
		public void update(long[] data, CallRecord cr, boolean recorded) {
			// Slot 0 counts recorded statements and slot 1 unrecorded ones, while slot 2 sums
			// measurement 1 for both.
			data[recorded ? 0 : 1] += cr.getCount();
			data[2] += cr.getMeasurement(1);
		}
	};

	@Override
	public void computeValues(long[] snapshot, long[] computed) {
		computeStatistics(snapshot, computed, 0, 1, 2);
	}

	/**
	 * computed[2] divides the summed time by the positive counts only. For example, recorded 3,
	 * unrecorded 1 and total 800 give 800 / 4 = 200, with integer division truncating. When
	 * neither count is positive, Long.MIN_VALUE marks that no average exists.
	 */
	public static void computeStatistics(long[] snapshot, long[] computed, int iRecorded, int iUnrecorded, int iAggregate) {
		long recorded = snapshot[iRecorded];
		long unrecorded = snapshot[iUnrecorded];
		long total = snapshot[iAggregate];
		computed[0] = recorded;
		computed[1] = unrecorded;
		long queries = 0;
		if (recorded > 0) {
			queries += recorded;
		}
		if (unrecorded > 0) {
			queries += unrecorded;
		}
		if (queries > 0) {
			computed[2] = total / queries;
		} else {
			computed[2] = Long.MIN_VALUE;
		}
	}

	@Override
	protected void describeTelemetry(ProbeReader snapshot) {
		snapshot.addTotal("Executed Statements", true, "es", true);
		snapshot.addSample("Recorded Statements", SampleKind.COUNT, 0, RECORDED_KEY, true);
		snapshot.addSample("Unrecorded Statements", SampleKind.COUNT, 0, UNRECORDED_KEY, true);
		snapshot.beginSection("Average Statement Execution Time");
		snapshot.addSample("Average Statement Execution Time", SampleKind.TIME, 0, "at", true);
	}

}
