/*
 * Schema version 2: adds a transactionType TINYINT column placed after id in sampling_data, then
 * drops the sampling_data_query index.
 */
package com.torrenex.database.migration;

import com.torrenex.database.DatabaseManager;
import com.torrenex.common.DatabaseTables;

import java.sql.SQLException;
import java.sql.Statement;

public class SamplingDataMigration implements SchemaMigration {

	@Override
	public void migrate(Statement stmt, boolean full) throws SQLException {
		// Each step has its own catch that only logs, so a failed column add still lets the index
		// drop run, and migrate never throws.
		try {
			stmt.execute("alter table sampling_data add column transactionType TINYINT after id");
		} catch (SQLException e) {
			DatabaseManager.log.error("error updating database", e);
		}
		try {
			DatabaseTables.getInstance().dropIndex(stmt, "sampling_data", "sampling_data_query");
		} catch (SQLException e) {
			DatabaseManager.log.error("error updating database", e);
		}
	}

	@Override
	public int getVersion() {
		return 2;
	}

	@Override
	public void finish(Statement stmt) {}

	@Override
	public void prepare(Statement stmt, boolean full) throws SQLException {}

}
