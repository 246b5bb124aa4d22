/*
 * One shared instance builds the DDL strings and runs them on the Statement the caller passes in.
 * configureForDriver replaces that instance, and the volatile field lets later getInstance calls
 * see the new one. Index dropping is the only statement that differs between the two dialects.
 * Names and columns go into the SQL text as given.
 */
package com.torrenex.common;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Table and index DDL for the configured database: embedded H2 or an external MySQL/MariaDB.
 */
public class DatabaseTables {

    private static volatile DatabaseTables instance = new DatabaseTables(false);

    private final boolean mysql;

    private DatabaseTables(boolean mysql) {
        this.mysql = mysql;
    }

    public static DatabaseTables getInstance() {
        return instance;
    }

    public static void configureForDriver(String driver) {
        // A driver name containing "mysql" or "mariadb" selects the MySQL form. A null name or any
        // other name gives the H2 form, which is also the form in use before this is called.
        instance = new DatabaseTables(driver != null && (driver.contains("mysql") || driver.contains("mariadb")));
    }

    /**
     * definition is "name (columns)"; an existing table is left as it is.
     */
    public void createTable(Statement statement, String definition) throws SQLException {
        statement.execute("CREATE TABLE IF NOT EXISTS " + definition);
    }

    public void createIndex(Statement statement, String index, String table, String... columns) throws SQLException {
        statement.execute("CREATE INDEX IF NOT EXISTS " + index + " ON " + table + " (" + String.join(", ", columns) + ")");
    }

    public void dropIndex(Statement statement, String table, String index) throws SQLException {
        // The MySQL form names the table and has no IF EXISTS clause, while the H2 form names only
        // the index.
        statement.execute(mysql ? "DROP INDEX " + index + " ON " + table : "DROP INDEX IF EXISTS " + index);
    }

    /**
     * "?,?,?" for 3.
     */
    public static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        // A count of zero or less leaves the loop unrun and returns "".
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }
}
