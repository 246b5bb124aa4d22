/*
 * Requests garbage collection through System.gc(); execute and snapshot do the same thing.
 */
package com.torrenex.agent.base.trigger.action;

/**
 * 
 * garbage collection action
 */
public class GcAction extends Action implements Snapshotable {

	public GcAction() {
	}

	public void execute() {
		snapshot();
	}

	public void snapshot() {
		System.gc();
	}
}
