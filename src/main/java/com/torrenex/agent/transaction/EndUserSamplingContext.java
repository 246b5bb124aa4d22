package com.torrenex.agent.transaction;

/**
 * A transaction context that counts the calls of its transaction for end-user sampling: the web
 * policy adds its percentage per call and samples a call whenever the counter passes a multiple
 * of 100.
 */
public class EndUserSamplingContext extends TransactionContext {
	public long samplingCounter;
}
