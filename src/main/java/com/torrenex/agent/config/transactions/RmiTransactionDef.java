package com.torrenex.agent.config.transactions;

/**
 * A transaction definition for the remote calls (RMI) that a class receives.
 */
public class RmiTransactionDef extends MethodInterceptionTransactionDef {

	@Override
	public TransactionType getTransactionType() {
		return TransactionType.RMI;
	}
}
