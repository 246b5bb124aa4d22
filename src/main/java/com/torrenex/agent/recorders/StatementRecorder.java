/*
 * Records timed statements per transaction through the same pattern as the other recorders. A
 * per-Context bucket tree holds the calls. recordBucket passes each bucket to the telemetry probe
 * with statementUpdater, which fills slots 6 to 8. computeValues reuses
 * SqlStatementRecorder.computeStatistics on those slots. setRecorder must run first, since the
 * stored probe is dereferenced while recording.
 */
package com.torrenex.agent.recorders;

import com.torrenex.agent.base.core.api.model.SampleKind;
import com.torrenex.agent.base.control.webservice.AbstractTimedInterceptor;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.probe.AbstractProbeRecorder;
import com.torrenex.agent.base.control.calls.CallRecord;
import com.torrenex.agent.payload.TelemetryProbe;
import com.torrenex.agent.payload.TelemetrySource;
import com.torrenex.agent.transaction.TransactionContext;

/**
 * Records information about executed statements within transactions. The total statement count is displayed.
 */
public class StatementRecorder extends AbstractTimedInterceptor implements TelemetrySource {

	/**
	 * Null until setRecorder assigns it.
	 */
	private TelemetryProbe recorder;

	@Override
	protected Context getRecordingContext() {
		Context c = getContext();
		if (recorder.accepts((TransactionContext)c.context)) {
			return c;
		} else {
			// Returning null skips recording for transactions the probe does not accept.
			return null; // ignored
		}
	}

	@Override
	protected void describeTelemetry(ProbeReader snapshot) {
		snapshot.addTotal("Executed Statements", true, "es", true);
		snapshot.addSample("Recorded Statements", SampleKind.COUNT, 0, "er", true);
		snapshot.addSample("Unrecorded Statements", SampleKind.COUNT, 0, "eu", true);
		snapshot.beginSection("Average Statement Execution Time");
		snapshot.addSample("Average Statement Execution Time", SampleKind.TIME, 0, "at", true);
	}

	@Override
	public void setRecorder(AbstractProbeRecorder recorder) {
		super.setRecorder(recorder);
		this.recorder = (TelemetryProbe)recorder;
	}

	private static final TransactionContext.Updater statementUpdater = new TransactionContext.Updater() {

		@Override
		public void update(long[] data, CallRecord cr, boolean recorded) {
			// Slot 6 counts recorded statements and slot 7 unrecorded ones, while slot 8 sums
			// measurement 1 for the average.
			data[recorded ? 6 : 7] += cr.getCount();
			data[8] += cr.getMeasurement(1);
		}
	};

	@Override
	public void computeValues(long[] snapshot, long[] computed) {
		// Reads the same slots 6, 7 and 8 that statementUpdater writes.
		SqlStatementRecorder.computeStatistics(snapshot, computed, 6, 7, 8);
	}

	@Override
	protected boolean isResetPayload() {
		return false;
	}

	@Override
	protected boolean isPerTransaction() {
		return true;
	}

	@Override
	protected void recordBucket(Context context, Bucket bucket) {
		recorder.record(context.context, bucket, statementUpdater);
	}

	@Override
	protected Bucket getBucket(Context context, int index, String name) {
		// The first call sets the context's root bucket and returns it, and later calls look up or
		// create by index and name beneath it.
		Bucket b = (Bucket)context.bucket;
		if (b == null) {
			context.bucket = b = new Bucket(contextImpl, index, name, null);
		} else {
			return b.lookup(contextImpl, index, name, null);
		}
		return b;
	}
}
