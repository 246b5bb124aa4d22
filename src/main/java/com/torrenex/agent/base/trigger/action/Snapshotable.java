/*
 * Actions with a snapshot() path, which runActions uses instead of execute() when fromProbe is
 * true.
 */
package com.torrenex.agent.base.trigger.action;

public interface Snapshotable {
	public abstract void snapshot();
}
