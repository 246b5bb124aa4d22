/*
 * Holds the host, port and sender address of the mail server as bean properties, each with a
 * default.
 */
package com.torrenex.data.config;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;

/**
 * The mail server settings that e-mail trigger actions are sent with; part of the global
 * configuration.
 */
public class SmtpConfig extends AbstractXmlBean {
	/**
	 * Property names passed to firePropertyChange; each matches its accessor's property name.
	 */
	public static final String PROPERTY_HOST = "host";
	public static final String PROPERTY_PORT = "port";
	public static final String PROPERTY_SENDER = "sender";

	private String host = "";
	/**
	 * Port 25 is the standard SMTP port; the host and the sender start out empty.
	 */
	private int port = 25;
	private String sender = "";

	@BeanAccessor
	public String getHost() {
		return host;
	}

	@BeanAccessor
	public void setHost(String host) {
		// The old value is read before the assignment so that the change carries both the old and
		// the new value.
		String old = this.host;
		this.host = host;
		firePropertyChange(PROPERTY_HOST, old, host);
	}

	@BeanAccessor
	public int getPort() {
		return port;
	}

	@BeanAccessor
	public void setPort(int port) {
		int old = this.port;
		this.port = port;
		firePropertyChange(PROPERTY_PORT, old, port);
	}

	/**
	 * The From address of the mails.
	 */
	@BeanAccessor
	public String getSender() {
		return sender;
	}

	@BeanAccessor
	public void setSender(String sender) {
		String old = this.sender;
		this.sender = sender;
		firePropertyChange(PROPERTY_SENDER, old, sender);
	}
}
