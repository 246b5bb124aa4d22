/*
 * Bean holding one content string and declaring ProtocolVersion.V1 as its protocol requirement.
 * The setter passes old and new value to firePropertyChange, and the binary form is a single
 * modified-UTF string. Subclasses such as FilterEntry call super.read and super.write first and
 * add their own fields after it.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.protocol.ProtocolSerializable;
import com.torrenex.agent.protocol.ProtocolContext;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.config.base.AbstractXmlBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PackageEntry extends AbstractXmlBean implements ProtocolSerializable {
	
	public static final String PROPERTY_CONTENT = "content";

	/**
	 * Starts empty rather than null, so a default-constructed entry can be written; writeUTF
	 * throws NullPointerException for null and UTFDataFormatException past 65535 encoded bytes.
	 */
	private String content = "";
	
	/**
	 * Default constructor, makes the bean function in XML
	 */
	public PackageEntry() {
	}
	
	public PackageEntry(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		String o = this.content;
		this.content = content;
		firePropertyChange(PROPERTY_CONTENT, o, content);
	}
	
	@Override
	public void read(ProtocolContext context, DataInputStream dis) throws IOException {
		// Consumes exactly one UTF string, leaving the stream positioned at any subclass fields.
		content = dis.readUTF();
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream dos) throws IOException {
		dos.writeUTF(content);
	}
	
	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}
}
