/*
 * Stores TransactionResults for a VM in a minute slot and reads them back through CursorProvider
 * as a call tree, hot spots, probe data and end-user data. The describe helper flattens a tree
 * into strings, so a whole structure is compared in one assertion.
 */
package com.torrenex.sampling.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.message.EndUserTransaction;
import com.torrenex.agent.tree.AgentTransactionTree;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.data.transactions.EndUserData;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.TestServer;
import com.torrenex.server.vm.VmRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTransactionsTaskTest {

	@Test
	void storedResultsReadBackAsCallTreeAndHotSpots(@TempDir File data) {
		try (TestServer server = new TestServer(data)) {
			VM vm = new VM(VmType.NAMED, 5, VmRegistry.ROOT_ID, "shop", "");
			server.injector.getInstance(VmRegistry.class).add(vm);
			// Floors the time to the minute two minutes back, the same slot used for storing and
			// for the cursor.
			long slot = (System.currentTimeMillis() / 60000 - 2) * 60000;

			TransactionResults results = new TransactionResults();
			AgentTransactionTree order = results.add(results.root, "POST /order", TransactionType.WEB, "normal", 4, 1000);
			AgentTransactionTree dao = results.add(order, "OrderDao.save", TransactionType.POJO, "normal", 4, 600);
			// The -1 in the payload matches the -1 later passed to loadProbeData, and 500 is the
			// time expected back.
			dao.addPayload(TransactionResults.payload(-1, "insert into orders", 4, 500));
			results.add(results.root, "GET /list", TransactionType.WEB, "slow", 2, 300);
			results.store(server.injector.getInstance(StatementFactory.class), vm, slot);

			CursorProvider provider = server.injector.getInstance(CursorProvider.class);
			// NEAREST_START_TIME could land on another minute, so the cursor's start time is
			// asserted to be exactly the stored slot.
			TransactionCursor cursor = provider.getCursor(vm, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION, slot, TimeRequirement.NEAREST_START_TIME);
			assertEquals(slot, cursor.getStartTime());

			TransactionTreeData callTree = provider.loadCallTree(cursor, false, false);
			assertEquals(List.of("POST /order 4 1000 [OrderDao.save 4 600 []]", "GET /list 2 300 []"), describe(callTree.getTransactionTree()));
			assertEquals(100, callTree.getMaxIntervalPercentage());

			// hot spots: inherent times, each with its callers below it
			TransactionTreeData hotSpots = provider.loadHotSpots(cursor, false, false);
			// POST /order keeps 1000 − 600 = 400 as its inherent time. OrderDao.save keeps its 600
			// and lists POST /order below it as its caller, with that same 600. GET /list has no
			// callers.
			assertEquals(List.of("POST /order 4 400 []", "OrderDao.save 4 600 [POST /order 4 600 []]", "GET /list 2 300 []"),
					describe(hotSpots.getTransactionTree()));

			assertEquals(500, provider.loadProbeData(cursor, false, -1).getEntries().get(0).getTime());
		}
	}

	@Test
	void endUserGroupsAreSummedByName(@TempDir File data) {
		try (TestServer server = new TestServer(data)) {
			VM vm = new VM(VmType.NAMED, 5, VmRegistry.ROOT_ID, "shop", "");
			server.injector.getInstance(VmRegistry.class).add(vm);
			long slot = (System.currentTimeMillis() / 60000 - 2) * 60000;
			StatementFactory store = server.injector.getInstance(StatementFactory.class);
			// Two separate results, with durations 200 and 400, are stored into the same VM and
			// the same slot.
			for (long duration : new long[] {200, 400}) {
				TransactionResults results = new TransactionResults();
				results.add(results.root, "GET /", TransactionType.WEB, "normal", 1, duration);
				EndUserTransaction checkout = new EndUserTransaction("checkout");
				checkout.recordDuration(duration);
				results.endUserTrees.put("checkout", checkout);
				results.store(store, vm, slot);
			}
			CursorProvider provider = server.injector.getInstance(CursorProvider.class);
			TransactionCursor cursor = provider.getCursor(vm, TransactionTreeInterval.MINUTE, TransactionDataType.END_USER, slot, TimeRequirement.START_TIME);
			EndUserData.Entry checkout = provider.loadEndUserData(cursor).getEntries().get(0);
			// The two end-user entries named checkout come back as one entry with count 2 and
			// duration 200 + 400 = 600.
			assertEquals("checkout 2 600", checkout.getName() + " " + checkout.getCount() + " " + checkout.getDuration());
		}
	}

	/**
	 * Each child becomes "name count time [children]", where the nested list prints through
	 * List.toString, so a leaf ends in "[]". For example, POST /order gives "POST /order 4 1000
	 * [OrderDao.save 4 600 []]".
	 */
	static List<String> describe(TransactionTree tree) {
		List<String> result = new ArrayList<>();
		for (TransactionTree child : tree.children()) {
			result.add(child.getName() + " " + child.getCount() + " " + child.getTime() + " " + describe(child));
		}
		return result;
	}
}
