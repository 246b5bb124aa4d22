/*
 * Drives the JDBC probe by hand with the enter and exit calls an instrumented driver would make,
 * against an in-memory H2 database. Statements fed during a transaction are counted in its data
 * and merged into its payloads by their SQL with literals replaced. A statement fed outside any
 * transaction counts only as unrecorded in the probe's telemetry. A second test checks the
 * telemetry's description. Each test builds its own probe context, so the telemetry counts start
 * from zero.
 */
package com.torrenex.agent.recorders;

import com.torrenex.agent.Agent;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.payload.TelemetryProbe;
import com.torrenex.agent.transaction.TransactionContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The JDBC probe fed by the calls the instrumented driver makes: statements of a transaction are
 * counted in its data and recorded as its payloads, others count as unrecorded in the telemetry.
 */
public class SqlStatementRecorderTest {
    @BeforeAll
    static void startAgent() {
        com.torrenex.agent.recording.TestAgent.get();
    }

    /**
     * Feeds the probe the enter and exit of one call without running the statement; the test runs
     * real statements separately where the database needs them.
     */
    private static void call(ProbeContext probe, Object statement, String className, String method, Object[] args, Object result) throws Throwable {
        probe.enter(statement, statement.getClass(), className, method, null, args);
        probe.exit(statement.getClass(), className, method, null, result);
    }

    @Test
    public void statementsOfATransactionAreRecordedAndCounted() throws Throwable {
        ProbeContext probe = new ProbeContext("builtin.JdbcProbe", TelemetryProbe.class,
                new SqlStatementRecorder(new com.torrenex.agent.base.instrumentation.interceptors.persistence.PersistenceContext(false)), -1);
        TelemetryProbe recorder = (TelemetryProbe) probe.getRecorder();
        recorder.setPayloadEnabled(true);
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:sqlrec")) {
            Statement st = c.createStatement();
            // No transaction exists yet, so this is the one statement counted as unrecorded.
            call(probe, st, "java/sql/Statement", "execute", new Object[] {"CREATE TABLE T(ID INT, NAME VARCHAR)"}, null);
            // The table must really exist so that the real prepareStatement below finds it.
            st.execute("CREATE TABLE T(ID INT, NAME VARCHAR)");

            TransactionContext tc = TransactionContext.current();
            long id = tc.createTransaction("/shop/cart", null, TransactionType.WEB, true, null, null);
            TransactionContext.Transaction t = tc.getCurrent();
            // Two inserts that differ only in their literals, so they merge into one payload.
            call(probe, st, "java/sql/Statement", "executeUpdate", new Object[] {"INSERT INTO T VALUES (1, 'a')"}, 1);
            call(probe, st, "java/sql/Statement", "executeUpdate", new Object[] {"INSERT INTO T VALUES (2, 'b')"}, 1);
            // a prepared statement is named by the SQL it was prepared with
            probe.enter(c, c.getClass(), "java/sql/Connection", "prepareStatement", null, new Object[] {"SELECT NAME FROM T WHERE ID = ?"});
            PreparedStatement ps = c.prepareStatement("SELECT NAME FROM T WHERE ID = ?");
            // The exit passes the prepared statement as result, which ties it to its SQL for the
            // executeQuery call below.
            probe.exit(c.getClass(), "java/sql/Connection", "prepareStatement", null, ps);
            call(probe, ps, "java/sql/PreparedStatement", "executeQuery", new Object[0], null);
            tc.finish(id, null);

            // Two inserts and one query ran inside the transaction; the second slot stays 0.
            assertEquals(3, t.data[0], "recorded statements");
            assertEquals(0, t.data[1]);
            Collection<PayloadEntry> payloads = t.payloads.getChildren();
            // Two payloads: the merged inserts and the query.
            assertEquals(2, payloads.size(), String.valueOf(payloads));
            PayloadEntry insert = null;
            for (PayloadEntry e : payloads) {
                if (e.getDescription().startsWith("INSERT")) {
                    insert = e;
                }
            }
            // Literals become ?, so both inserts share one description and a count of 2.
            assertEquals("INSERT INTO T VALUES (?, ?)", insert.getDescription());
            assertEquals(2, insert.getCount());
        }
        // The slots read as recorded statements, unrecorded statements and average time.
        long[] values = new long[3];
        recorder.fillTelemetry(values);
        assertEquals(3, values[0], "recorded");
        assertEquals(1, values[1], "unrecorded (outside of a transaction)");
        assertTrue(values[2] >= 0, "average time");
        // Reading again right away finds no statements since the last read.
        recorder.fillTelemetry(values);
        assertEquals(Long.MIN_VALUE, values[2], "no statements since the last read");
    }

    @Test
    public void describesItsTelemetry() {
        ProbeContext probe = new ProbeContext("builtin.JdbcProbe", TelemetryProbe.class,
                new SqlStatementRecorder(new com.torrenex.agent.base.instrumentation.interceptors.persistence.PersistenceContext(false)), -1);
        List<com.torrenex.agent.base.snapshot.SampleEntry> entries = probe.getMetaData().getSampleEntries();
        assertEquals("Executed Statements", entries.get(0).getName());
        // Three values per read, matching the three slots filled in the other test.
        assertEquals(3, probe.getMetaData().getValueCount());
    }
}
