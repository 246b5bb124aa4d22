package com.torrenex.connection;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.message.SampleResultBatch;
import com.torrenex.agent.message.TelemetryResult;
import com.torrenex.agent.message.TransactionResult;
import com.torrenex.agent.telemetry.AdditionalData;
import com.torrenex.agent.protocol.Command;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.history.HistoryStore;
import com.torrenex.sampling.store.RemoteTreeSampler;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.sampling.store.TransactionWriter;
import com.torrenex.server.vm.VmRegistry;

/**
 * Stores what a connected agent sends on its own: its sample batches go to the sample store
 * (through RemoteTreeSampler, which stitches remote trees under their callers), its transaction
 * results to the transaction store in the recording slot they arrive in, its custom and probe
 * telemetry values to the live history of its VM (a probe's under Telemetry.getProbeMainId).
 */
@Singleton
public class AgentMessages {
	@Inject
	RemoteTreeSampler sampler;
	@Inject
	StatementFactory store;
	@Inject
	VmRegistry vmRegistry;
	@Inject
	com.torrenex.server.history.LiveHistory liveHistory;

	/**
	 * The handler of the messages of the agent whose VM is given.
	 */
	public ProfilerConfig.RequestHandler forVm(final VM vm) {
		return (command, id, request, properties) -> {
			if (command == Command.SAMPLE_DATA) {
				sampler.recordSample((SampleResultBatch) request, vm, vmRegistry.findVm(vm.getParentId()), vm.getId());
			} else if (command == Command.TRANSACTION_DATA) {
				long slot = TransactionDataInterval.getRecordingInterval().getFloorStartTime(System.currentTimeMillis());
				new TransactionWriter(store, source(vm, liveHistory.getStore(vm)), vm, vm.getParentId(), slot, null).write((TransactionResult) request);
			} else if (command == Command.TELEMETRY_DATA) {
				for (AdditionalData data : ((TelemetryResult) request).getValues()) {
					liveHistory.record(vm, new TelemetryIdentifier(Telemetry.CUSTOM.getMainId(), data.getName()), data.getValue());
				}
				for (TelemetryResult.ProbeValue value : ((TelemetryResult) request).getProbeValues()) {
					liveHistory.record(vm, new TelemetryIdentifier(Telemetry.getProbeMainId(value.getProbeName()), value.getLine()), value.getValue());
				}
			}
		};
	}

	private static TransactionWriter.Source source(final VM vm, final HistoryStore history) {
		final TransactionWriter.Storage storage = new TransactionWriter.Storage() {
			@Override
			public VM getVm() {
				return vm;
			}

			@Override
			public HistoryStore getHistoryStore() {
				// its triggers check the stored results
				return history;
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
