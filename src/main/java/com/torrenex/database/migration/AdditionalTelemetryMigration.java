/*
 * Schema version 4 adds a nullable BOOL column, hidden, to additional_telemetry. Any SQLException
 * is logged and swallowed, so migrate returns normally; prepare and finish do nothing.
 */
package com.torrenex.database.migration;

import com.torrenex.database.DatabaseManager;

import java.sql.SQLException;
import java.sql.Statement;

public class AdditionalTelemetryMigration implements SchemaMigration {

	@Override
	public void migrate(Statement stmt, boolean full) throws SQLException {
		try {
			stmt.execute("ALTER TABLE additional_telemetry ADD column hidden BOOL");
		} catch (SQLException e) {
			DatabaseManager.log.error("error updating database", e);
		}
	}

	@Override
	public int getVersion() {
		return 4;
	}

	@Override
	public void finish(Statement stmt) {}

	@Override
	public void prepare(Statement stmt, boolean full) throws SQLException {}

}
