/*
 * Checks how CursorProvider finds, moves, rebases and loads cursors over stored minute slots. Each
 * test starts its own server on a fresh directory and registers VM 5, shop. It then stores
 * one-node trees at slots aligned to a few minutes, windows or hours back, so the slots are closed
 * and in the past. Cursors come from getCursor with an interval and a TimeRequirement, and
 * loadCallTree reads the tree behind a cursor.
 */
package com.torrenex.transaction.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.common.cursor.CursorAvailability;
import com.torrenex.common.cursor.ScopedCursor;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.sampling.store.TransactionResults;
import com.torrenex.server.TestServer;
import com.torrenex.server.vm.VmRegistry;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransactionCursorProviderTest {
	/**
	 * One minute in milliseconds, the slot length of TransactionTreeInterval.MINUTE as these tests
	 * use it.
	 */
	private static final long MINUTE = 60_000;

	/**
	 * Stores a single WEB node with count 1 and time 10 under the given name and slot.
	 */
	private static void store(TestServer server, VM vm, long slot, String name) {
		TransactionResults results = new TransactionResults();
		results.add(results.root, name, TransactionType.WEB, "normal", 1, 10);
		results.store(server.injector.getInstance(StatementFactory.class), vm, slot);
	}

	@Test
	void cursorAdvancesAndRetreatsAcrossTwoSlots(@TempDir File data) {
		try (TestServer server = new TestServer(data)) {
			VM vm = new VM(VmType.NAMED, 5, VmRegistry.ROOT_ID, "shop", "");
			server.injector.getInstance(VmRegistry.class).add(vm);
			long first = (System.currentTimeMillis() / MINUTE - 5) * MINUTE;
			// Three minutes apart, so the two minutes between them hold no data.
			long second = first + 3 * MINUTE;
			store(server, vm, first, "GET /first");
			store(server, vm, second, "GET /second");
			CursorProvider provider = server.injector.getInstance(CursorProvider.class);

			ScopedCursor cursor = (ScopedCursor) provider.getCursor(vm, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION, first, TimeRequirement.START_TIME);
			// Advancing skips the empty minutes: from first = T it lands at T + 180000, not at T +
			// 60000.
			ScopedCursor next = (ScopedCursor) provider.advanceCursor(cursor);
			assertEquals(second, next.getStartTime());
			assertEquals("GET /second", provider.loadCallTree(next, false, false).getTransactionTree().children().iterator().next().getName());

			ScopedCursor previous = (ScopedCursor) provider.retreatCursor(next);
			assertEquals(first, previous.getStartTime());
			// A cursor reached by retreating onto a stored slot is available.
			assertEquals(CursorAvailability.TRUE, previous.getAvailability());
			assertEquals("GET /first", provider.loadCallTree(previous, false, false).getTransactionTree().children().iterator().next().getName());

			// nothing before the first slot
			assertFalse(((ScopedCursor) provider.retreatCursor(previous)).getAvailability().isAvailable());
		}
	}

	@Test
	void includedTimeLiesWithinTheSlotBeforeIt(@TempDir File data) {
		try (TestServer server = new TestServer(data)) {
			VM vm = new VM(VmType.NAMED, 5, VmRegistry.ROOT_ID, "shop", "");
			server.injector.getInstance(VmRegistry.class).add(vm);
			long slot = (System.currentTimeMillis() / MINUTE - 5) * MINUTE;
			store(server, vm, slot, "GET /first");
			CursorProvider provider = server.injector.getInstance(CursorProvider.class);

			// INCLUDED with the slot's last millisecond, e.g. slot 999_900_000 and time
			// 999_959_999, resolves to the slot start 999_900_000.
			ScopedCursor last = (ScopedCursor) provider.getCursor(vm, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION, slot + MINUTE - 1, TimeRequirement.INCLUDED);
			assertEquals(slot, last.getStartTime());
			assertEquals(CursorAvailability.TRUE, last.getAvailability());
			// One millisecond later the time belongs to the next minute, which holds no data, so
			// the cursor is unavailable.
			ScopedCursor after = (ScopedCursor) provider.getCursor(vm, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION, slot + MINUTE, TimeRequirement.INCLUDED);
			assertEquals(CursorAvailability.FALSE, after.getAvailability());
		}
	}

	@Test
	void emptyWindowHasNoData(@TempDir File data) {
		try (TestServer server = new TestServer(data)) {
			VM vm = new VM(VmType.NAMED, 5, VmRegistry.ROOT_ID, "shop", "");
			server.injector.getInstance(VmRegistry.class).add(vm);
			long tenMinutes = TransactionTreeInterval.TEN_MINUTE.getTimeExtent();
			// Floors the time to a ten-minute boundary and steps back two windows.
			long window = (System.currentTimeMillis() / tenMinutes - 2) * tenMinutes;
			// data only at the first slot of the following window
			store(server, vm, window + tenMinutes, "GET /later");
			CursorProvider provider = server.injector.getInstance(CursorProvider.class);

			ScopedCursor empty = (ScopedCursor) provider.getCursor(vm, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION, window, TimeRequirement.START_TIME);
			// The window's first minute holds no data, so the cursor is unavailable.
			assertEquals(CursorAvailability.FALSE, empty.getAvailability());
			// Loading an unavailable cursor still returns a tree, with no children and a zero
			// maximum interval percentage.
			TransactionTreeData tree = provider.loadCallTree(empty, false, false);
			assertEquals(0, tree.getTransactionTree().getChildCount());
			assertEquals(0, tree.getMaxIntervalPercentage());

			// widened to the ten-minute window, which still holds no slot
			ScopedCursor rebased = (ScopedCursor) provider.rebaseCursor(empty, vm, TransactionTreeInterval.TEN_MINUTE);
			// Rebasing to TEN_MINUTE keeps the window start, because the empty minute slot lies at
			// that start.
			assertEquals(window, rebased.getStartTime());
			assertFalse(rebased.getAvailability().isAvailable());
		}
	}

	@Test
	void hourViewShowsEveryMinuteOfTheHour(@TempDir File data) {
		try (TestServer server = new TestServer(data)) {
			VM vm = new VM(VmType.NAMED, 5, VmRegistry.ROOT_ID, "shop", "");
			server.injector.getInstance(VmRegistry.class).add(vm);
			// The start of the hour that began two hours before the current one.
			long hour = TransactionTreeInterval.HOUR.getFloorStartTime(System.currentTimeMillis()) - 2 * TransactionTreeInterval.HOUR.getTimeExtent();
			store(server, vm, hour + 5 * MINUTE, "GET /first");
			store(server, vm, hour + 10 * MINUTE, "GET /second");
			CursorProvider provider = server.injector.getInstance(CursorProvider.class);

			// as callTree?interval=HOUR&time=T asks
			ScopedCursor cursor = (ScopedCursor) provider.getCursor(vm, TransactionTreeInterval.HOUR, TransactionDataType.TRANSACTION, hour + 30 * MINUTE, TimeRequirement.NEAREST_START_TIME);
			// NEAREST_START_TIME resolves a time 30 minutes into the hour to the hour's start.
			assertEquals(hour, cursor.getStartTime());
			// Both stored minutes, at 5 and 10 minutes past, fall inside the hour, so the hour
			// tree has two children.
			assertEquals(2, provider.loadCallTree(cursor, false, false).getTransactionTree().getChildCount());
		}
	}
}
