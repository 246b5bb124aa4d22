/*
 * Records two samples of one transaction for a VM through RemoteTreeSampler, then reads them back
 * through SampleService as an average call tree and a histogram. The sample helper builds each
 * sample's tree and dates it relative to a batch timestamp of 0.
 */
package com.torrenex.sampling.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.message.SampleResultBatch;
import com.torrenex.agent.message.SampleResultEntry;
import com.torrenex.agent.sampling.SamplingTreeNode;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.api.SampleService;
import com.torrenex.server.TestServer;
import com.torrenex.server.vm.VmRegistry;

import java.io.File;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SampleStoreTest {

	/**
	 * A sample of GET /cart taken the given seconds ago: Cart.load with its own time, calling
	 * Dao.query with its own time (the agent puts the sampled time on the innermost frame).
	 */
	private static SampleResultEntry sample(long secondsAgo, long loadTime, long queryTime) {
		// Builds a tree of root, then Cart.load, then Dao.query, with Cart.load's and Dao.query's
		// own times added at their nodes.
		SamplingTreeNode root = new SamplingTreeNode();
		SamplingTreeNode load = root.getOrCreateChild(new SamplingTreeNode(null, "Cart", "load", 10));
		load.addTime(loadTime);
		load.getOrCreateChild(new SamplingTreeNode(null, "Dao", "query", 20)).addTime(queryTime);
		// start times are nanoTime values; the batch's timestamp is 0
		return new SampleResultEntry("GET /cart", TransactionType.WEB.getId(), PolicyEventType.SLOW, -secondsAgo * 1_000_000_000L, root, new HashMap<>(), null);
	}

	@Test
	void sampleBatchesReadBackAsAverageTreeAndHistogram(@TempDir File data) {
		try (TestServer server = new TestServer(data)) {
			VmRegistry vms = server.injector.getInstance(VmRegistry.class);
			// The VM with id 5 under the root is added to the registry directly instead of being
			// registered by name.
			VM vm = new VM(VmType.NAMED, 5, VmRegistry.ROOT_ID, "shop", "");
			vms.add(vm);
			SampleResultBatch batch = new SampleResultBatch();
			batch.getEntries().add(sample(120, 300, 100));
			batch.getEntries().add(sample(60, 100, 300));
			server.injector.getInstance(RemoteTreeSampler.class).recordSample(batch, vm, vms.getRootVm(), 1);

			SampleService samples = server.injector.getInstance(SampleService.class);
			long now = System.currentTimeMillis();
			SampleCursor cursor = samples.getCursor(new TransactionInfo("GET /cart", TransactionType.WEB), PolicyEventType.SLOW, vm, now, null);

			// The window reaches back 3,600,000 ms, one hour, which covers both samples taken 60
			// and 120 seconds ago.
			SamplingTreeNode average = samples.getAverageSample(cursor, now - 3_600_000, now);
			SamplingTreeNode load = average.getChild(new SamplingTreeNode(null, "Cart", "load", 10));
			// Each sample's Cart.load totals its own time plus Dao.query: 300 + 100 and 100 + 300,
			// both 400, so the average is 400. Dao.query averages (100 + 300) / 2 = 200.
			assertEquals(400, load.getTotalTime());
			assertEquals(200, load.getChild(new SamplingTreeNode(null, "Dao", "query", 20)).getTotalTime());

			SampleHistogramData histogram = samples.getHistogram(cursor);
			// Summing the counts over all buckets gives 2 however the two samples are bucketed.
			assertEquals(2, histogram.getEntries().stream().mapToInt(SampleHistogramData.Entry::getCount).sum());
		}
	}
}
