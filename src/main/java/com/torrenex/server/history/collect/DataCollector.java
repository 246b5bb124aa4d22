/*
 * Bundles a history store, a statement factory and sampling settings for one collector; all three
 * are fixed in final fields at construction and cannot be replaced afterwards.
 */
package com.torrenex.server.history.collect;

import com.torrenex.backend.config.SamplingSettings;
import com.torrenex.history.HistoryStore;
import com.torrenex.sampling.store.StatementFactory;

/**
 * The collector of a history's transaction data, kept by its TransactionRecorder.
 */
public class DataCollector {
	private final HistoryStore context;
	private final StatementFactory statements;
	private final SamplingSettings settings;

	public DataCollector(HistoryStore context, StatementFactory statements, SamplingSettings settings) {
		this.context = context;
		this.statements = statements;
		this.settings = settings;
	}
}
