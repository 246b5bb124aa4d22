package com.torrenex.agent.config.transactions;

/**
 * A transaction definition that matches calls by the classes they are made on (for example by the
 * annotations of the class) rather than by a pattern.
 */
public abstract class ClassFilterTransactionDef extends TransactionDef {
}
