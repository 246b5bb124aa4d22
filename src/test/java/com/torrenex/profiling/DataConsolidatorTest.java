/*
 * Checks retention purging. It reaches DataConsolidator's private constructor and consolidate
 * method through reflection, points them at a throwaway table with a two-day retention, and
 * expects only the row older than that to be deleted.
 */
package com.torrenex.profiling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrenex.database.DatabaseManager;
import com.torrenex.server.TestServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataConsolidatorTest {

    @Test
    void purgeDeletesOnlyRowsPastRetention(@TempDir File data) throws Exception {
        try (TestServer server = new TestServer(data); Connection c = DatabaseManager.getConnection(false); Statement s = c.createStatement()) {
            // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
            long day = 24L * 60 * 60 * 1000;
            long now = System.currentTimeMillis();
            s.execute("CREATE TABLE purged (t BIGINT)");
            // One row is three days old, past the two-day retention. The other is one day old and
            // inside it.
            s.execute("INSERT INTO purged VALUES (" + (now - 3 * day) + "), (" + (now - day) + ")");
            // The constructor takes the table name, the name of its time column and the retention
            // that decides the cutoff.
            Constructor<DataConsolidator> constructor = DataConsolidator.class.getDeclaredConstructor(String.class, String.class, DataConsolidator.Retention.class);
            constructor.setAccessible(true);
            DataConsolidator consolidator = constructor.newInstance("purged", "t", new DataConsolidator.Retention() {
                @Override
                protected int getRetentionDays() {
                    return 2;
                }
            });
            Method consolidate = DataConsolidator.class.getDeclaredMethod("consolidate");
            consolidate.setAccessible(true);
            consolidate.invoke(consolidator);
            try (ResultSet rs = s.executeQuery("SELECT t FROM purged")) {
                rs.next();
                // Only the one-day-old row remains. The second rs.next() returning false proves
                // the three-day-old row was deleted.
                assertEquals(now - day, rs.getLong(1));
                assertEquals(false, rs.next());
            }
        }
    }
}
