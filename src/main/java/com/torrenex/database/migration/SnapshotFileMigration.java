/*
 * Schema version 5 adds a nullable BIGINT column, uncompressedLength, to snapshot_file. An
 * SQLException is logged, not rethrown, so migrate returns normally; prepare and finish do
 * nothing.
 */
package com.torrenex.database.migration;

import com.torrenex.database.DatabaseManager;

import java.sql.SQLException;
import java.sql.Statement;

public class SnapshotFileMigration implements SchemaMigration {

	@Override
	public void migrate(Statement stmt, boolean full) throws SQLException {
		try {
			stmt.execute("ALTER TABLE snapshot_file ADD column uncompressedLength BIGINT");
		} catch (SQLException e) {
			DatabaseManager.log.error("error updating database", e);
		}
	}

	@Override
	public int getVersion() {
		return 5;
	}

	@Override
	public void finish(Statement stmt) {}

	@Override
	public void prepare(Statement stmt, boolean full) throws SQLException {}

}
