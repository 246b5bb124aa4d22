/*
 * Signals an invalid hook definition whose message can be enriched afterwards: once a subject or
 * location is set, getMessage appends " for ", subject, suffix, " in " and location, printing null
 * for whichever is still unset.
 */
package com.torrenex.agent.base.instrument.hook;

/**
 * Thrown when a hook target definition is invalid.
 */
public class DefinitionException extends RuntimeException {
	private String location;
	private String subject;
	private String suffix = "";

	public DefinitionException(String message) {
		super(message);
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public String getMessage() {
		if (location == null && subject == null) {
			return super.getMessage();
		}
		return super.getMessage() + " for " + subject + suffix + " in " + location;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
