/*
 * Schema version 7: on a full run only, changes the groupNode column of the day, hour and minute
 * transaction tables to tinyint.
 */
package com.torrenex.database.migration;

import java.sql.SQLException;
import java.sql.Statement;

public class GroupNodeMigration implements SchemaMigration {

	@Override
	public void migrate(Statement stmt, boolean full) throws SQLException {
		// Nothing is caught, so a failure on one table skips the rest and reaches the caller.
		if (full) {
			stmt.execute("alter table transaction_day alter column groupNode tinyint");
			stmt.execute("alter table transaction_hour alter column groupNode tinyint");
			stmt.execute("alter table transaction_minute alter column groupNode tinyint");
		}
	}

	@Override
	public int getVersion() {
		return 7;
	}

	@Override
	public void prepare(Statement stmt, boolean full) throws SQLException {}

	@Override
	public void finish(Statement stmt) throws SQLException {}

}
