/*
 * Records generic operations per transaction. The base interceptor resolves a Bucket for each call
 * through the getBucketFor methods, which all create or look up in one bucket tree per Context.
 * recordBucket hands that bucket to the telemetry probe along with operationUpdater, which adds
 * counts and times into slots 3 to 5 of the data array. computeValues turns those slots into
 * recorded and unrecorded counts and an average time. setRecorder must run before any recording,
 * because getRecordingContext and recordBucket dereference the probe it stores.
 */
package com.torrenex.agent.recorders;

import com.torrenex.agent.base.core.api.model.SampleKind;
import com.torrenex.agent.base.control.webservice.AbstractOperationInterceptor;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.probe.AbstractProbeRecorder;
import com.torrenex.agent.base.control.calls.CallRecord;
import com.torrenex.agent.payload.TelemetryProbe;
import com.torrenex.agent.payload.TelemetrySource;
import com.torrenex.agent.transaction.TransactionContext;

import java.util.List;

/**
 * Records information about generic operations executed within transactions.
 */
public class OperationRecorder extends AbstractOperationInterceptor implements TelemetrySource {

	/**
	 * Assigned only in setRecorder and null until then.
	 */
	private TelemetryProbe recorder;

	/**
	 * Sample keys registered in describeTelemetry.
	 */
	public static final String RECORDED_KEY = "or";

	public static final String UNRECORDED_KEY = "ou";

	@Override
	protected Context getRecordingContext() {
		// A null return means this call is not recorded, because the probe rejected the current
		// transaction context.
		Context c = getContext();
		if (recorder.accepts((TransactionContext)c.context)) {
			return c;
		} else {
			return null; // ignored
		}
	}

	@Override
	protected void describeTelemetry(ProbeReader snapshot) {
		snapshot.addTotal("Executed Operations", true, "eo", true);
		snapshot.addSample("Recorded Operations", SampleKind.COUNT, 0, RECORDED_KEY, true);
		snapshot.addSample("Unrecorded Operations", SampleKind.COUNT, 0, UNRECORDED_KEY, true);
		snapshot.beginSection("Average Operation Execution Time");
		snapshot.addSample("Average Operation Execution Time", SampleKind.TIME, 0, "at", true);
	}

	@Override
	public void setRecorder(AbstractProbeRecorder recorder) {
		super.setRecorder(recorder);
		this.recorder = (TelemetryProbe)recorder;
	}

	@Override
	public void computeValues(long[] snapshot, long[] computed) {
		// Reads the same slots 3, 4 and 5 that operationUpdater writes.
		SqlStatementRecorder.computeStatistics(snapshot, computed, 3, 4, 5);
	}

	private static final TransactionContext.Updater operationUpdater = new TransactionContext.Updater() {

		@Override
		public void update(long[] data, CallRecord cr, boolean recorded) {
			// Calls go to slot 3 when recorded and slot 4 when not, while slot 5 sums measurement
			// 1 in both cases, so it is the numerator of the average.
			data[recorded ? 3 : 4] += cr.getCount();
			data[5] += cr.getMeasurement(1);
		}
	};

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
		recorder.record(context.context, bucket, operationUpdater);
	}
	
	@Override
	protected Bucket getBucketForCall(Context context, Object call, StringBuilder keyHolder, int maxKeys) {
		// With no keys left, the key gets " other operations" appended, so the overflow calls
		// share one bucket.
		if (maxKeys == 0) {
			keyHolder.append(" other operations");
		}
		return getOrCreateBucket(context, maxKeys, keyHolder.toString());
	}

	@Override
	protected Bucket getBucketForMethod(Object method, Context context, StringBuilder key) {
		// Method-based and name-based keys always use index 3.
		return getOrCreateBucket(context, 3, key.toString());
	}
	
	@Override
	protected Bucket getBucketForAddress(Context context, Object method, String key, Object tsName, int maxKeys, String address) {
		return getOrCreateBucket(context, maxKeys, address);
	}
	
	@Override
	protected Bucket getBucketForNames(List names, Context context, StringBuilder method) {
		return getOrCreateBucket(context, 3, method.toString());
	}
	
	/**
	 * The first call in a context creates the root bucket and returns it directly. Later calls
	 * look up or create a child by index and address under that root, with the address serving as
	 * both name arguments.
	 */
	private Bucket getOrCreateBucket(Context context, int index, String address) {
		Bucket b = (Bucket)context.bucket;
		if (b == null) {
			context.bucket = b = new Bucket(contextImpl, index, address, address, null);
		} else {
			return b.lookup(contextImpl, index, address, address, null);
		}
		return b;
	}
	


}
