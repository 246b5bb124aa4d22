/*
 * Stores one minute of transaction results for a registered VM, then reads transaction_group
 * directly through the StatementFactory. The rows are keyed by the VM's parent id, which checks
 * that the VM's results were passed on to its group.
 */
package com.torrenex.recording.transactions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.message.EndUserTransaction;
import com.torrenex.agent.tree.AgentTransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.sampling.store.TransactionResults;
import com.torrenex.server.TestServer;
import com.torrenex.server.history.LiveHistory;
import com.torrenex.server.vm.VmRegistry;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionRecorderTest {

	@Test
	void storedResultIsRecordedAsGroupRows(@TempDir File data) {
		try (TestServer server = new TestServer(data)) {
			VM vm = server.injector.getInstance(VmRegistry.class).register("shop/checkout");
			// Floors the time to the minute two minutes back. For example, 1,000,000,000 ms gives
			// 16,666 minutes, minus 2 is 16,664, times 60,000 is 999,840,000.
			long slot = (System.currentTimeMillis() / 60000 - 2) * 60000;
			TransactionResults results = new TransactionResults();
			// The arguments are parent node, name, type, status, call count and total time.
			// OrderDao.save is nested under POST /order.
			AgentTransactionTree order = results.add(results.root, "POST /order", TransactionType.WEB, "normal", 4, 1000);
			results.add(order, "OrderDao.save", TransactionType.POJO, "normal", 4, 600);
			EndUserTransaction checkout = new EndUserTransaction("checkout");
			checkout.recordDuration(200);
			checkout.recordDuration(400);
			results.endUserTrees.put("checkout", checkout);
			results.history = server.injector.getInstance(LiveHistory.class).getStore(vm);
			StatementFactory store = server.injector.getInstance(StatementFactory.class);
			results.store(store, vm, slot);

			// the VM's recorder hands its slot on to the recorder of its group
			List<String> rows = new ArrayList<>();
			// The statement runs on a connection handed in by the factory and collects each row as
			// "kind name callCount totalTime average", ordered by kind.
			store.execute(connection -> {
				try (PreparedStatement statement = connection.prepareStatement(
						"SELECT kind, name, callCount, totalTime, average FROM transaction_group WHERE vmId = ? AND startTime = ? ORDER BY kind")) {
					statement.setLong(1, vm.getParentId());
					statement.setLong(2, slot);
					try (ResultSet rs = statement.executeQuery()) {
						while (rs.next()) {
							rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getLong(3) + " " + rs.getLong(4) + " " + rs.getInt(5));
						}
					}
				}
			});
			// POST /order appears as kind 0 with 4 calls and 1000 total. The end-user entry
			// appears as kind 2 with 2 durations summing 200 + 400 = 600. The nested OrderDao.save
			// has no group row of its own.
			assertEquals(List.of("0 POST /order 4 1000 60000", "2 checkout 2 600 60000"), rows);
		}
	}
}
