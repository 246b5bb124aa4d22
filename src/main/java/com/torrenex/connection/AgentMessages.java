package com.torrenex.connection;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.message.SampleResultBatch;
import com.torrenex.agent.message.TransactionResult;
import com.torrenex.agent.protocol.Command;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.history.HistoryStore;
import com.torrenex.sampling.store.RemoteTreeSampler;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.sampling.store.TransactionWriter;
import com.torrenex.server.vm.VmRegistry;

/**
 * Stores what a connected agent sends on its own: its sample batches go to the sample store
 * (through RemoteTreeSampler, which stitches remote trees under their callers), its transaction
 * results to the transaction store in the recording slot they arrive in.
 */
@Singleton
public class AgentMessages {
	@Inject
	RemoteTreeSampler sampler;
	@Inject
	StatementFactory store;
	@Inject
	VmRegistry vmRegistry;

	/**
	 * The handler of the messages of the agent whose VM is given.
	 */
	public ProfilerConfig.RequestHandler forVm(final VM vm) {
		return (command, id, request, properties) -> {
			if (command == Command.SAMPLE_DATA) {
				sampler.recordSample((SampleResultBatch) request, vm, vmRegistry.findVm(vm.getParentId()), vm.getId());
			} else if (command == Command.TRANSACTION_DATA) {
				long slot = TransactionDataInterval.getRecordingInterval().getFloorStartTime(System.currentTimeMillis());
				new TransactionWriter(store, source(vm), vm, vm.getParentId(), slot, null).write((TransactionResult) request);
			}
		};
	}

	private static TransactionWriter.Source source(final VM vm) {
		final TransactionWriter.Storage storage = new TransactionWriter.Storage() {
			@Override
			public VM getVm() {
				return vm;
			}

			@Override
			public HistoryStore getHistoryStore() {
				return null;
			}
		};
		return new TransactionWriter.Source() {
			@Override
			public TransactionWriter.Config getConfig() {
				// every call is recorded
				return () -> () -> 0L;
			}

			@Override
			public TransactionWriter.Storage getStorage() {
				return storage;
			}
		};
	}
}
