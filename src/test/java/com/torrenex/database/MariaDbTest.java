/*
 * Starts the server against an external MySQL-protocol database, recreated empty on every run, and
 * checks the health endpoint and the schema it creates there.
 */
package com.torrenex.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.torrenex.server.TestServer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the MariaDB server that .ci/run starts (database torrenex_test, user torrenex); skipped
 * where none answers on 127.0.0.1:3306.
 */
class MariaDbTest {

    /**
     * The URL has no database name, so it can connect before torrenex_test exists; the test
     * appends the name for the server.
     */
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";

    @Test
    void startsAgainstMariaDb(@TempDir File data) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER, "torrenex", "torrenex"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS torrenex_test");
            s.execute("CREATE DATABASE torrenex_test");
        } catch (SQLException e) {
            // assumeTrue(false) aborts the test as skipped, not failed, when the connection or the
            // database setup throws.
            assumeTrue(false, "no MariaDB server: " + e.getMessage());
        }
        try (TestServer server = new TestServer(data, "dbType=mysql", "externalDbUrl=" + SERVER + "torrenex_test",
                "externalDbUser=torrenex", "externalDbPassword=torrenex")) {
            assertTrue(server.started);
            assertEquals("200 Alive", TestServer.get("http://localhost:" + server.healthCheckPort + "/"));
            // With an external database the config connection reads schema_version, and it must
            // hold version 7 as on H2.
            try (Connection c = DatabaseManager.getConnection(true); Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("SELECT version FROM schema_version")) {
                rs.next();
                assertEquals(7, rs.getInt(1));
            }
            // additional_telemetry is read through the non-config connection here. A count of 0
            // shows the table exists and is empty.
            try (Connection c = DatabaseManager.getConnection(false); Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM additional_telemetry")) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
        }
    }
}
