package com.torrenex.data.transactions;

import com.torrenex.data.vmdata.VM;

/**
 * A position in the stored transaction data: a VM and a time window.
 */
public interface TransactionCursor {
	VM getVm();

	TransactionTreeInterval getInterval();

	long getStartTime();

	enum FilterType {
		NONE
	}
}
