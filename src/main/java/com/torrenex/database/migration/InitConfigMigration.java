/*
 * Schema version 6, which keeps state between calls. migrate drops an index on transaction_names
 * and adds its type column. On a full run it also dumps the listed configuration tables to a
 * script file in the data directory, and finish on the same instance replays and deletes that
 * file.
 */
package com.torrenex.database.migration;

import com.torrenex.database.DatabaseManager;
import com.torrenex.common.DatabaseTables;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;

public class InitConfigMigration implements SchemaMigration {

	private static final String INIT_CONFIG_FILE = "initConfig.sql";
	/**
	 * Set only by a full migrate; it stays null otherwise, which makes finish a no-op.
	 */
	private String scriptPath;

	@Override
	public void migrate(Statement stmt, boolean full) throws SQLException {
		try {
			DatabaseTables.getInstance().dropIndex(stmt, "transaction_names", "transaction_index");
		} catch (SQLException e) {
			DatabaseManager.log.warn("could not drop index", e);
		}
		try {
			// Existing rows get 127; any Throwable is only logged, so migrate still reaches the
			// dump.
			stmt.execute("alter table transaction_names add column type TINYINT DEFAULT 127");
		} catch (Throwable t) {
			DatabaseManager.log.info("column type already exists: " + t.toString());
		}
		if (full) {
			// dump the configuration tables so that finish() can restore them
			scriptPath = new File(DatabaseManager.getDataDirectory(), INIT_CONFIG_FILE).getAbsolutePath();
			// Single quotes in the path are doubled so the SQL string literal stays intact, here
			// and in finish.
			stmt.execute("SCRIPT TO '" + scriptPath.replace("'", "''") + "' CHARSET 'UTF-8' TABLE "
					+ "ADDITIONAL_TELEMETRY,"
					+ "ADDITIONAL_TELEMETRY_FORMAT,"
					+ "FILTER_SET,"
					+ "GLOBAL_CONFIG,"
					+ "GROUP_CONFIG,"
					+ "LICENSE_KEYS,"
					+ "TELEMETRY_LIST_IDS,"
					+ "THRESHOLD_CUSTOM,"
					+ "UPDATE_CHECK,"
					+ "USER,"
					+ "VM,"
					+ "VM_INSTANCE,"
					+ "VM_NAMES");
		}
	}

	@Override
	public int getVersion() {
		return 6;
	}

	@Override
	public void prepare(Statement stmt, boolean full) throws SQLException {}

	@Override
	public void finish(Statement stmt) throws SQLException {
		if (scriptPath != null) {
			stmt.execute("RUNSCRIPT FROM '" + scriptPath.replace("'", "''") + "' CHARSET 'UTF-8'");
			new File(scriptPath).delete();
		}
	}

}
