/*
 * Checks that a remote call recorded on one VM and matched on another becomes an edge between the
 * two VMs in the transaction graph. Two named VMs with ids 5 and 6 each store one minute of
 * results. The stock VM's REMOTE node is named with the span context of front's call site 7, which
 * links the two trees. A cursor over the root VM for that minute feeds buildGraph, and its edges
 * are reduced to sorted strings of the form start>end count.
 */
package com.torrenex.transaction.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.AgentTransactionTree;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.data.graph.ContainerEdge;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.sampling.store.TransactionResults;
import com.torrenex.server.TestServer;
import com.torrenex.server.api.TransactionDataSource;
import com.torrenex.server.vm.VmRegistry;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionDataProviderTest {

	@Test
	void callsBetweenVmsBecomeGraphEdges(@TempDir File data) {
		try (TestServer server = new TestServer(data)) {
			VmRegistry vms = server.injector.getInstance(VmRegistry.class);
			VM front = new VM(VmType.NAMED, 5, VmRegistry.ROOT_ID, "front", "");
			VM stock = new VM(VmType.NAMED, 6, VmRegistry.ROOT_ID, "stock", "");
			vms.add(front);
			vms.add(stock);
			StatementFactory store = server.injector.getInstance(StatementFactory.class);
			// Start of the minute two whole minutes before the current one, so the slot is a
			// finished minute: at 300_500 ms, 300_500 / 60000 = 5, minus 2 is 3, times 60000 gives
			// 180_000.
			long slot = (System.currentTimeMillis() / 60000 - 2) * 60000;

			// front: GET /order calls the stock VM through its call site 7
			TransactionResults frontResults = new TransactionResults();
			AgentTransactionTree order = frontResults.add(frontResults.root, "GET /order", TransactionType.WEB, "normal", 2, 100);
			// Matches the call site passed as the first argument to SpanContext in the stock tree
			// below.
			order.setCallSiteId(7);
			frontResults.store(store, front, slot);
			// stock: the calls arrive through front's call site
			TransactionResults stockResults = new TransactionResults();
			// The REMOTE node's name is the span context of call site 7 on front's VM, and the WEB
			// node beneath it carries the same count of 2.
			AgentTransactionTree remote = stockResults.add(stockResults.root, new SpanContext(7, front.getId()).toString(), TransactionType.REMOTE, "normal", 2, 60);
			stockResults.add(remote, "POST /reserve", TransactionType.WEB, "normal", 2, 60);
			stockResults.store(store, stock, slot);

			TransactionCursor cursor = server.injector.getInstance(CursorProvider.class)
					.getCursor(vms.getRootVm(), TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION, slot, TimeRequirement.START_TIME);
			TransactionGraph graph = server.injector.getInstance(TransactionDataSource.class).buildGraph(cursor);
			Set<String> edges = new TreeSet<>();
			for (ContainerEdge edge : graph.getEdges()) {
				edges.add(edge.startNode + ">" + edge.endNode + " " + edge.getCount());
			}
			// Two edges are expected, each with count 2: one from front to stock (v5>v6) and one
			// into front from node w. The ids 5 and 6 appear in the v labels.
			assertEquals(Set.of("v5>v6 2", "w>v5 2"), edges);
		}
	}
}
