/*
 * Package-name entry that adds a FilterType to the content string it inherits from PackageEntry.
 * The setter passes old and new type to firePropertyChange, and the binary form appends the type's
 * enum name after the parent's fields.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.protocol.ProtocolContext;
import com.torrenex.agent.config.base.BeanAccessor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FilterEntry extends PackageEntry {

	public static final String PROPERTY_FILTER_TYPE = "filterType";
	
	/**
	 * COMPACT unless the two-argument constructor or the setter supplies another type, so entries
	 * built by the no-arg or content-only constructors are COMPACT.
	 */
	private FilterType filterType = FilterType.COMPACT;
	
	/**
	 * Default constructor, makes the bean function in XML
	 */
	public FilterEntry() {
	}
	
	public FilterEntry(String content) {
		super(content);
	}

	public FilterEntry(String content, FilterType filterType) {
		super(content);
		this.filterType = filterType;
	}
	
	@BeanAccessor
	public FilterType getFilterType() {
		return filterType;
	}
	@BeanAccessor
	public void setFilterType(FilterType filterType) {
		FilterType o = this.filterType;
		this.filterType = filterType;
		firePropertyChange(PROPERTY_FILTER_TYPE, o, filterType);
	}
	
	@Override
	public void read(ProtocolContext context, DataInputStream dis) throws IOException {
		super.read(context, dis);
		// Must mirror write's order: parent content first, then the type name. valueOf throws
		// IllegalArgumentException if the name matches no FilterType constant.
		filterType = FilterType.valueOf(dis.readUTF());
	}
	
	@Override
	public void write(ProtocolContext context, DataOutputStream dos) throws IOException {
		super.write(context, dos);
		dos.writeUTF(filterType.name());
	}
}
