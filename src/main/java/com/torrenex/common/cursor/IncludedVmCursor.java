package com.torrenex.common.cursor;

import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.sampling.store.StatementFactory;

import java.sql.SQLException;

/**
 * A cursor that first merges the trees of the VMs included under its VM, before its own trees are
 * read.
 */
public abstract class IncludedVmCursor extends ScopedCursor {
	protected IncludedVmCursor(ScopedCursor cursor) {
		super(cursor);
	}

	public abstract boolean isCollectCallSites();

	/**
	 * Called with the tree of each included VM; executor runs database work.
	 */
	public abstract void mergeIncluded(Executor executor, TransactionTree included) throws SQLException;

	public interface Executor {
		void execute(StatementFactory.Procedure procedure) throws SQLException;
	}
}
