package com.torrenex.agent.transaction;

/**
 * The agent's state of one running transaction on a thread.
 */
public class TransactionContext {
}
