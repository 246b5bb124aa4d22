/*
 * Contract for one numbered schema step with prepare, migrate and finish hooks; only prepare and
 * migrate receive the full flag.
 */
package com.torrenex.database.migration;

import java.sql.SQLException;
import java.sql.Statement;

public interface SchemaMigration {

	int getVersion();

	void migrate(Statement stmt, boolean full) throws SQLException;

	void prepare(Statement stmt, boolean full) throws SQLException;

	void finish(Statement stmt) throws SQLException;

}
