/*
 * Holds a transaction definition's policy as bean properties: three thresholds, each a value
 * paired with a DurationType, and the SamplingThreshold. Each setter fires a property change,
 * while read and write move the same seven fields through the config stream in one fixed order.
 * Subclasses can change how a non-null error is reported by overriding
 * getTransactionTypeSpecificUsedError.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.transaction.TransactionContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The thresholds under which a transaction counts as slow, very slow or overdue, each in
 * milliseconds or in percent of the transaction's baseline duration (a value of 0 or less turns
 * the threshold off), and from which outcome on its call stacks are sampled.
 */
public class Policy extends AbstractXmlBean {
	/**
	 * These strings are the event names passed to firePropertyChange, so listeners that filter by
	 * property name depend on them.
	 */
	public static final String PROPERTY_SLOW_VALUE = "slowValue";
	public static final String PROPERTY_SLOW_DURATION_TYPE = "slowDurationType";
	public static final String PROPERTY_VERY_SLOW_VALUE = "verySlowValue";
	public static final String PROPERTY_VERY_SLOW_DURATION_TYPE = "verySlowDurationType";
	public static final String PROPERTY_OVERDUE_VALUE = "overdueValue";
	public static final String PROPERTY_OVERDUE_DURATION_TYPE = "overdueDurationType";
	public static final String PROPERTY_SAMPLING_THRESHOLD = "samplingThreshold";

	/**
	 * Defaults: slow at 150 percent and very slow at 300 percent of the baseline, while overdue
	 * starts at 0 and so is off.
	 */
	private int slowValue = 150;
	private DurationType slowDurationType = DurationType.PERCENT;
	private int verySlowValue = 300;
	private DurationType verySlowDurationType = DurationType.PERCENT;
	private int overdueValue = 0;
	private DurationType overdueDurationType = DurationType.MILLIS;
	/**
	 * By default only very slow or overdue calls have their call stacks sampled.
	 */
	private SamplingThreshold samplingThreshold = SamplingThreshold.VERY_SLOW;

	@BeanAccessor
	public int getSlowValue() {
		return slowValue;
	}

	@BeanAccessor
	public void setSlowValue(int slowValue) {
		// The old value is captured before the assignment so that the change event can carry both
		// the old and the new value; the same pattern repeats in every setter below.
		int old = this.slowValue;
		this.slowValue = slowValue;
		firePropertyChange(PROPERTY_SLOW_VALUE, old, slowValue);
	}

	@BeanAccessor
	public DurationType getSlowDurationType() {
		return slowDurationType;
	}

	@BeanAccessor
	public void setSlowDurationType(DurationType slowDurationType) {
		DurationType old = this.slowDurationType;
		this.slowDurationType = slowDurationType;
		firePropertyChange(PROPERTY_SLOW_DURATION_TYPE, old, slowDurationType);
	}

	@BeanAccessor
	public int getVerySlowValue() {
		return verySlowValue;
	}

	@BeanAccessor
	public void setVerySlowValue(int verySlowValue) {
		int old = this.verySlowValue;
		this.verySlowValue = verySlowValue;
		firePropertyChange(PROPERTY_VERY_SLOW_VALUE, old, verySlowValue);
	}

	@BeanAccessor
	public DurationType getVerySlowDurationType() {
		return verySlowDurationType;
	}

	@BeanAccessor
	public void setVerySlowDurationType(DurationType verySlowDurationType) {
		DurationType old = this.verySlowDurationType;
		this.verySlowDurationType = verySlowDurationType;
		firePropertyChange(PROPERTY_VERY_SLOW_DURATION_TYPE, old, verySlowDurationType);
	}

	@BeanAccessor
	public int getOverdueValue() {
		return overdueValue;
	}

	@BeanAccessor
	public void setOverdueValue(int overdueValue) {
		int old = this.overdueValue;
		this.overdueValue = overdueValue;
		firePropertyChange(PROPERTY_OVERDUE_VALUE, old, overdueValue);
	}

	@BeanAccessor
	public DurationType getOverdueDurationType() {
		return overdueDurationType;
	}

	@BeanAccessor
	public void setOverdueDurationType(DurationType overdueDurationType) {
		DurationType old = this.overdueDurationType;
		this.overdueDurationType = overdueDurationType;
		firePropertyChange(PROPERTY_OVERDUE_DURATION_TYPE, old, overdueDurationType);
	}

	@BeanAccessor
	public SamplingThreshold getSamplingThreshold() {
		return samplingThreshold;
	}

	@BeanAccessor
	public void setSamplingThreshold(SamplingThreshold samplingThreshold) {
		SamplingThreshold old = this.samplingThreshold;
		this.samplingThreshold = samplingThreshold;
		firePropertyChange(PROPERTY_SAMPLING_THRESHOLD, old, samplingThreshold);
	}

	/**
	 * @return whether this call of the transaction is sampled for end-user monitoring; only web
	 * transactions are
	 */
	public boolean isEndUserSampling(TransactionContext ctx) {
		// This base implementation always answers false and ignores ctx; a subclass has to
		// override it to sample.
		return false;
	}

	/**
	 * @return the error that the transaction is reported with, or null if this policy ignores it
	 */
	public String getUsedError(Object error) {
		// A null error means the call did not fail, so null is returned and the subclass hook
		// never sees null.
		return error == null ? null : getTransactionTypeSpecificUsedError(error);
	}

	/**
	 * The default report is the error's toString; overriders may rely on error being non-null.
	 */
	protected String getTransactionTypeSpecificUsedError(Object error) {
		return error.toString();
	}

	/**
	 * The order must mirror write exactly. Enums travel by name() and come back through valueOf,
	 * so an unknown or renamed constant throws IllegalArgumentException. Fields are assigned
	 * directly, so reading fires no property change and does not use ctx.
	 */
	public void read(ConfigContext ctx, DataInputStream in) throws IOException {
		slowValue = in.readInt();
		slowDurationType = DurationType.valueOf(in.readUTF());
		verySlowValue = in.readInt();
		verySlowDurationType = DurationType.valueOf(in.readUTF());
		overdueValue = in.readInt();
		overdueDurationType = DurationType.valueOf(in.readUTF());
		samplingThreshold = SamplingThreshold.valueOf(in.readUTF());
	}

	/**
	 * Writes the three int and DurationType pairs, from slow to overdue, then the sampling
	 * threshold, the order that read expects.
	 */
	public void write(ConfigContext ctx, DataOutputStream out) throws IOException {
		out.writeInt(slowValue);
		out.writeUTF(slowDurationType.name());
		out.writeInt(verySlowValue);
		out.writeUTF(verySlowDurationType.name());
		out.writeInt(overdueValue);
		out.writeUTF(overdueDurationType.name());
		out.writeUTF(samplingThreshold.name());
	}
}
