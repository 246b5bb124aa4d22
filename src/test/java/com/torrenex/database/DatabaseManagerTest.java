/*
 * Checks how the server creates, migrates and restores its two H2 databases, the main one and the
 * config one, in a temporary data directory. The helpers reach a database through
 * DatabaseManager.getConnection, where true selects the config database, so they only work while a
 * TestServer is running. The open helper goes to the H2 files directly and is used only when no
 * server holds them. Each test first builds some on-disk state, either through a server or through
 * raw JDBC, then closes it and starts a new server on the same directory to see what that server
 * made of the state.
 */
package com.torrenex.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.core.store.DataStore;
import com.torrenex.data.config.sets.FilterSet;
import com.torrenex.server.TestServer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.h2.tools.Backup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseManagerTest {

    /**
     * JUnit creates a fresh empty directory for each test method, so no test sees another test's
     * databases.
     */
    @TempDir
    File data;

    /**
     * Returns the first column of the first row as a string, or null when the result is empty, so
     * numbers and booleans are compared as text such as "0" or "TRUE". The connection, statement
     * and result set are all closed before returning.
     */
    private static String query(boolean config, String sql) throws SQLException {
        try (Connection c = DatabaseManager.getConnection(config); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Uses a new connection for each statement and reads no result, so nothing is left open
     * between the checks of a test.
     */
    private static void update(boolean config, String sql) throws SQLException {
        try (Connection c = DatabaseManager.getConnection(config); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /**
     * Opens the named H2 file database in the temp directory as user sa with an empty password.
     * The URL turns off H2's MVStore and MVCC.
     */
    private Connection open(String name) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:file:" + data.getAbsolutePath() + "/" + name + ";MV_STORE=FALSE;MVCC=FALSE", "sa", "");
    }

    @Test
    void freshDirectoryGetsCurrentSchemaAndRestartKeepsData() throws Exception {
        try (TestServer server = new TestServer(data)) {
            assertTrue(server.started);
            // A fresh directory gets schema version 7 in both the main and the config database.
            assertEquals("7", query(false, "SELECT version FROM schema_version"));
            assertEquals("7", query(true, "SELECT version FROM schema_version"));
            update(false, "INSERT INTO transaction_names (name) VALUES ('kept')");
            update(true, "INSERT INTO additional_telemetry (hidden) VALUES (TRUE)");
        }
        try (TestServer server = new TestServer(data)) {
            assertTrue(server.started);
            // The row was inserted without a type, so finding it under type 127 shows that both
            // the row and the column default survived the restart.
            assertEquals("kept", query(false, "SELECT name FROM transaction_names WHERE type=127"));
            assertEquals("TRUE", query(true, "SELECT hidden FROM additional_telemetry"));
            // the default filter set is installed once
            List<FilterSet> sets = server.injector.getInstance(DataStore.class).getAll(FilterSet.class);
            // Exactly one set after two starts shows the second start did not add a duplicate of
            // the default set.
            assertEquals(1, sets.size());
            assertEquals("Default", sets.get(0).getName());
            assertFalse(sets.get(0).getFilterEntries().isEmpty());
        }
    }

    @Test
    void olderDatabaseIsMigrated() throws Exception {
        // Builds a version 1 layout by hand. It has old columns only, without transactionType,
        // type or uncompressedLength, plus old indexes, and the config tables still sit in the
        // main database.
        try (Connection c = open("torrenex"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE schema_version (version int)");
            s.execute("INSERT INTO schema_version VALUES (1)");
            s.execute("CREATE TABLE sampling_data (id BIGINT AUTO_INCREMENT PRIMARY KEY, nameId INT, startTime BIGINT)");
            s.execute("CREATE INDEX sampling_data_query ON sampling_data (nameId, startTime)");
            s.execute("CREATE TABLE transaction_names (id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100))");
            s.execute("CREATE INDEX transaction_index ON transaction_names (name)");
            s.execute("CREATE TABLE snapshot_file (id BIGINT)");
            for (String table : new String[] {"transaction_day", "transaction_hour", "transaction_minute"}) {
                s.execute("CREATE TABLE " + table + " (id BIGINT, groupNode INT)");
            }
            for (String table : new String[] {"additional_telemetry", "additional_telemetry_format", "filter_set", "global_config",
                    "group_config", "license_keys", "telemetry_list_ids", "threshold_custom", "update_check", "user", "vm",
                    "vm_instance", "vm_names"}) {
                s.execute("CREATE TABLE " + table + " (id BIGINT)");
            }
            s.execute("ALTER TABLE filter_set ADD COLUMN content LONGBLOB");
            s.execute("INSERT INTO user VALUES (42)");
            // SHUTDOWN closes the H2 database so the server can open the file next.
            s.execute("SHUTDOWN");
        }
        try (TestServer server = new TestServer(data)) {
            assertTrue(server.started);
            assertEquals("7", query(false, "SELECT version FROM schema_version"));
            // COUNT of a column is 0 on an empty table but fails if the column does not exist, so
            // this proves the migration added transactionType.
            assertEquals("0", query(false, "SELECT COUNT(transactionType) FROM sampling_data"));
            // COALESCE yields 127 even with no rows, while the query still fails if the type
            // column was not added.
            assertEquals("127", query(false, "SELECT COALESCE(MAX(type), 127) FROM transaction_names"));
            assertEquals("0", query(false, "SELECT COUNT(uncompressedLength) FROM snapshot_file"));
            // H2 stores unquoted identifiers in upper case, so INFORMATION_SCHEMA is searched with
            // upper-case table and column names.
            assertEquals("TINYINT", query(false, "SELECT TYPE_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='TRANSACTION_DAY' AND COLUMN_NAME='GROUPNODE'"));
            // the old indexes are gone; the sample store, started with the server, makes its own sampling_data_query
            assertEquals("0", query(false, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = 'TRANSACTION_INDEX'"));
            assertEquals("TRANSACTIONTYPE", query(false, "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME = 'SAMPLING_DATA_QUERY' AND ORDINAL_POSITION = 1"));
            // the config tables moved into the config database
            assertEquals("42", query(true, "SELECT id FROM user"));
            assertFalse(new File(data, "initConfig.sql").exists());
        }
    }

    @Test
    void configBackupIsRestored() throws Exception {
        try (TestServer server = new TestServer(data)) {
            // Writing through a running server ensures the config database and its vm table exist
            // before the backup is taken.
            update(true, "INSERT INTO vm (id) VALUES (7)");
        }
        // H2's Backup zips the database named config from the data directory into config.bak; the
        // last argument keeps the tool quiet.
        Backup.execute(new File(data, "config.bak").getPath(), data.getPath(), "config", true);
        // Deleting the row after the backup leaves the backup as its only copy, so it can come
        // back only through a restore.
        try (Connection c = open("config"); Statement s = c.createStatement()) {
            s.execute("DELETE FROM vm");
            s.execute("SHUTDOWN");
        }
        try (TestServer server = new TestServer(data)) {
            assertTrue(server.started);
            // The row is back and config.bak is gone, so the server restored from the backup and
            // then deleted it.
            assertEquals("7", query(true, "SELECT id FROM vm"));
            assertFalse(new File(data, "config.bak").exists());
        }
    }

    @Test
    void badDbTypeRefusesStart() {
        // An unknown database type leaves the server not started instead of throwing, and the try
        // block still closes it.
        try (TestServer server = new TestServer(data, "dbType=oracle")) {
            assertFalse(server.started);
        }
    }
}
