/*
 * Holds sampling settings: an overdue threshold in seconds, a cross-VM flag, a list of filter
 * package entries, a list of include package entries and the SamplingMode. A fresh instance has
 * both lists empty until initDefault fills the filter list with a fixed set of package prefixes.
 * Setters pass old and new values to firePropertyChange. read and write exchange all five fields
 * in one fixed order.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.protocol.ProtocolSerializable;
import com.torrenex.agent.protocol.StreamUtil;
import com.torrenex.agent.protocol.ProtocolContext;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.OptionalXmlBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SamplingOptions extends OptionalXmlBean implements ProtocolSerializable {

	public static final String PROPERTY_OVERDUE_MINIMUM_SAMPLING_SECONDS = "overdueMinimumSamplingSeconds";
	public static final String PROPERTY_CROSS_VM_SAMPLING = "crossVmSampling";
	public static final String PROPERTY_FILTER_ENTRIES = "filterEntries";
	public static final String PROPERTY_INCLUDE_ENTRIES = "includeEntries";
	public static final String PROPERTY_SAMPLING_MODE = "samplingMode";
	
	/**
	 * Defaults to 60. The setter stores any int, including zero or negative values.
	 */
	private int overdueMinimumSamplingSeconds = 60;
	private boolean crossVmSampling = true;
	/**
	 * Both lists start empty rather than null, so the getters return null only if a setter was
	 * given null.
	 */
	private List<FilterEntry> filterEntries = new ArrayList<FilterEntry>();
	private List<PackageEntry> includeEntries = new ArrayList<PackageEntry>();

	/**
	 * EXCLUSIVE by default.
	 */
	private SamplingMode samplingMode = SamplingMode.EXCLUSIVE;

	/**
	 * Clears before adding, so repeated calls leave the same 22 entries instead of duplicates,
	 * while includeEntries is left alone. Every entry uses the content-only constructor, so each
	 * gets FilterType COMPACT. Returning this allows chaining, as in new
	 * SamplingOptions().initDefault().
	 */
	public SamplingOptions initDefault() {
		// Mutates the current list in place, so no PROPERTY_FILTER_ENTRIES change is fired, and
		// anyone holding the list from getFilterEntries sees the new contents.
		filterEntries.clear();
		filterEntries.add(new FilterEntry("java."));
		filterEntries.add(new FilterEntry("javax."));
		filterEntries.add(new FilterEntry("sun."));
		filterEntries.add(new FilterEntry("com.sun."));
		filterEntries.add(new FilterEntry("jdk."));
		filterEntries.add(new FilterEntry("oracle."));
		filterEntries.add(new FilterEntry("groovy.lang."));
		filterEntries.add(new FilterEntry("org.codehaus.groovy."));
		filterEntries.add(new FilterEntry("org.jruby."));
		filterEntries.add(new FilterEntry("org.apache."));
		filterEntries.add(new FilterEntry("org.eclipse."));
		filterEntries.add(new FilterEntry("org.jboss."));
		filterEntries.add(new FilterEntry("io.undertow."));
		filterEntries.add(new FilterEntry("org.wildfly."));
		filterEntries.add(new FilterEntry("weblogic."));
		filterEntries.add(new FilterEntry("org.glassfish."));
		filterEntries.add(new FilterEntry("com.mysql.jdbc."));
		filterEntries.add(new FilterEntry("org.mariadb."));
		filterEntries.add(new FilterEntry("org.postgresql."));
		filterEntries.add(new FilterEntry("org.h2."));
		filterEntries.add(new FilterEntry("org.hsqldb."));
		filterEntries.add(new FilterEntry("com.mchange."));
		return this;
	}
	
	/**
	 * Returns the live list; edits made through it fire no property change.
	 */
	public List<PackageEntry> getIncludeEntries() {
		return includeEntries;
	}
	
	public void setIncludeEntries(List<PackageEntry> includeEntries) {
		List<PackageEntry> o = this.includeEntries;
		this.includeEntries = includeEntries;
		firePropertyChange(PROPERTY_INCLUDE_ENTRIES, o, includeEntries);
	}

	@BeanAccessor
	public SamplingMode getSamplingMode() {
		return samplingMode;
	}

	@BeanAccessor
	public void setSamplingMode(SamplingMode samplingMode) {
		SamplingMode o = this.samplingMode;
		this.samplingMode = samplingMode;
		firePropertyChange(PROPERTY_SAMPLING_MODE, o, samplingMode);
	}

	@BeanAccessor
	public int getOverdueMinimumSamplingSeconds() {
		return overdueMinimumSamplingSeconds;
	}
	
	@BeanAccessor
	public void setOverdueMinimumSamplingSeconds(int overdueMinimumSamplingSeconds) {
		int o = this.overdueMinimumSamplingSeconds;
		this.overdueMinimumSamplingSeconds = overdueMinimumSamplingSeconds;
		firePropertyChange(PROPERTY_OVERDUE_MINIMUM_SAMPLING_SECONDS, o, overdueMinimumSamplingSeconds);
	}
	
	@BeanAccessor
	public boolean isCrossVmSampling() {
		return crossVmSampling;
	}
	
	@BeanAccessor
	public void setCrossVmSampling(boolean crossVmSampling) {
		boolean o = this.crossVmSampling;
		this.crossVmSampling = crossVmSampling;
		firePropertyChange(PROPERTY_CROSS_VM_SAMPLING, o, crossVmSampling);
	}
	
	public List<FilterEntry> getFilterEntries() {
		return filterEntries;
	}
	
	public void setFilterEntries(List<FilterEntry> filterEntries) {
		List<FilterEntry> o = this.filterEntries;
		this.filterEntries = filterEntries;
		firePropertyChange(PROPERTY_FILTER_ENTRIES, o, filterEntries);
	}
	
	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}
	
	@Override
	public void read(ProtocolContext context, DataInputStream dis) throws IOException {
		// Field order must match write exactly; both lists are read into the existing list
		// objects, not replaced.
		overdueMinimumSamplingSeconds = dis.readInt();
		crossVmSampling = dis.readBoolean();
		StreamUtil.readList(context, dis, filterEntries);
		StreamUtil.readList(context, dis, includeEntries);
		// valueOf uses the constant name written by write, not the toString text, and throws
		// IllegalArgumentException for an unknown name.
		samplingMode = SamplingMode.valueOf(dis.readUTF());
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream dos) throws IOException {
		dos.writeInt(overdueMinimumSamplingSeconds);
		dos.writeBoolean(crossVmSampling);
		StreamUtil.writeList(context, dos, filterEntries);
		StreamUtil.writeList(context, dos, includeEntries);
		dos.writeUTF(samplingMode.name());
	}
}
