/*
 * Deletes old rows from a data table on a schedule. Each call to schedule or scheduleEvery creates
 * one DataConsolidator for a table and time column and queues it on a shared single-thread
 * scheduler. Each run removes rows whose time value lies before now minus the Retention period.
 */
package com.torrenex.profiling;

import com.torrenex.server.vm.VmRegistry;
import com.torrenex.annotation.DbOperation;
import com.torrenex.annotation.NamingPart;
import com.torrenex.agent.threading.NamedThreadFactory;
import com.torrenex.common.DatabaseRunner;
import com.torrenex.common.DatabaseRunner.DatabaseAction;
import com.torrenex.common.DatabaseRunner.StorageArea;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DataConsolidator extends DatabaseRunner {
	public static abstract class Retention {
		/**
		 * Subclasses must override this; the base version throws, so getRetentionMillis fails
		 * without an override.
		 */
		protected int getRetentionDays() {
			throw new UnsupportedOperationException();
		}

		protected long getRetentionMillis() {
			// The long cast comes before the multiplication, so the product cannot overflow int:
			// 30 days gives 2,592,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647).
			return (long) getRetentionDays() * 24L * 60L * 60L * 1000L;
		}

	}

	/**
	 * This one thread is shared by all consolidators, so their runs never overlap and a slow
	 * delete delays the others.
	 */
	private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("consolidation", false, 5));
	private String table;
	private String timeColumn;
	private Retention retention;

	public static void schedule(String table, String timeColumn, Retention retention) {
		scheduleEvery(table, timeColumn, 3, retention);
	}

	public static void scheduleEvery(String table, String timeColumn, int hours, Retention retention) {
		final DataConsolidator consolidator = new DataConsolidator(table, timeColumn, retention);
		// The first run comes after one period; each later run starts a full period after the
		// previous one finishes. With schedule's default that period is 3 hours.
		scheduler.scheduleWithFixedDelay(() -> {
			try {
				consolidator.consolidate();
			} catch (Throwable e) {
				VmRegistry.DATA_LOGGER.error("error consolidating data", e);
			}
		}, hours, hours, TimeUnit.HOURS);
	}
	

	private DataConsolidator(String table, String timeColumn, Retention retention) {
		this.table = table;
		this.timeColumn = timeColumn;
		this.retention = retention;
	}

	@DbOperation(naming = @NamingPart(text = "consolidation"))
	private void consolidate() {
		execute(StorageArea.DATA, new DatabaseAction("error consolidating " + table) {
			@Override
			public void run(Connection connection) throws Exception {
				// Table and column are joined into the SQL text, while the cutoff time is bound as
				// a parameter in epoch milliseconds.
				PreparedStatement statement = connection.prepareStatement("DELETE FROM " + table + " WHERE " + timeColumn + " < ?");
				try {
					statement.setLong(1, System.currentTimeMillis() - retention.getRetentionMillis());
					statement.execute();
				} finally {
					statement.close();
				}
			}
		});
	}

}
