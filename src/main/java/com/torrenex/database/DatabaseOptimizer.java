/*
 * Runs "optimize table" over a fixed set of tables of an external database on its own thread.
 * start2 launches run, which wakes every 10 seconds. It calls optimizeDatabase only when three
 * things hold: enough days have passed since the last run, the local time is inside the nightly
 * window, and either ActiveRegistry reports no connections or the run is overdue. optimizeDatabase
 * tries each table through optimizeTimed and optimizeTable2. It counts runs, and runs with
 * failures, in volatile fields that DatabaseManager's metric getters read.
 */
package com.torrenex.database;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.annotation.DbOperation;
import com.torrenex.annotation.NamingPart;
import com.torrenex.common.tables.OptimizableTable;
import com.torrenex.common.Config;
import com.torrenex.common.DatabaseRunner;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.server.api.ActiveRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;

@Singleton
public class DatabaseOptimizer extends DatabaseRunner implements Runnable
{
    /**
     * With the defaults, a run is due every 15 days inside a window that starts at minute 135
     * (02:15) and lasts 240 minutes, and it is forced 3 days after falling due.
     */
    private static final long OPTIMIZE_DAYS = Config.getInt("dbOptimizeDays", 15);
    private static final long START_MINUTES = Config.getInt("dbOptimizeStartMinutes", 2 * 60 + 15);
    private static final long TIME_FRAME_MINUTES = Config.getInt("dbOptimizeTimeFrame", 4 * 60);
    private static final long TRY_DAYS = Config.getInt("dbOptimizeTryDays", 3);

    private static final long NANOS_PER_SECOND = 1000 * 1000 * 1000;
    private static final long NANOS_PER_MINUTE = 60 * NANOS_PER_SECOND;
    private static final long NANOS_PER_HOUR = 60 * NANOS_PER_MINUTE;
    private static final long NANOS_PER_DAY = 24 * NANOS_PER_HOUR;

    private volatile long optimizations;
    private volatile long errors;
    /**
     * This is set when the object is built, so the first run comes no sooner than OPTIMIZE_DAYS
     * after construction.
     */
    private long lastRunNanos = System.nanoTime();

    @Inject
    private ActiveRegistry database;

    public void start2()
    {
        new Thread(this, "database-optimizer").start();
    }

    @Override
    public void run()
    {
        while (true)
        {
            try
            {
                // An interrupt during sleep is caught below like any other Throwable, so the loop
                // keeps going.
                Thread.sleep(10 * 1000);
                long now = System.nanoTime();
                if (now - lastRunNanos >= OPTIMIZE_DAYS * NANOS_PER_DAY)
                {
                    Calendar calendar = Calendar.getInstance();
                    int minutesOfDay = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

                    // Both bounds are inclusive; with the defaults, minutes 135 through 375
                    // qualify, that is 02:15 to 06:15 local time.
                    if (minutesOfDay >= START_MINUTES && minutesOfDay <= START_MINUTES + TIME_FRAME_MINUTES)
                    {
                        // Open connections only postpone the run. Once OPTIMIZE_DAYS+TRY_DAYS (18
                        // by default) have elapsed, it runs anyway.
                        if (database.getConnections().isEmpty()
                                || now - lastRunNanos >= (OPTIMIZE_DAYS + TRY_DAYS) * NANOS_PER_DAY)
                        {
                            optimizeDatabase(now);
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                log.error("error in db optimizer", e);
            }
        }
    }

    @DbOperation
    private void optimizeDatabase(long now)
    {
        // The last-run time is backdated by the window length so the next due time lands before
        // the window opens. For example, a run at 06:10 records 02:10, so 15 days later the run is
        // already due when 02:15 arrives and does not slide later each cycle.
        lastRunNanos = now - TIME_FRAME_MINUTES * NANOS_PER_MINUTE;

        boolean error = false;

        // The table call comes before || error, so a failed table does not short-circuit the calls
        // for the tables after it.
        error = !optimizeTimed("inbox");
        error = !optimizeTimed("sampling_data") || error;
        error = !optimizeTimed("alert") || error;
        error = !optimizeTimed("threshold_violation") || error;
        error = !optimizeTimed("snapshot_file") || error;
        error = !optimizeTimed("snapshot") || error;

        // One table is tried for each pairing of interval and data type.
        for (TransactionDataInterval interval : TransactionDataInterval.values())
            for (TransactionDataType type : TransactionDataType.values())
                error = !optimizeTimed(interval.getTableName(type)) || error;

        for (OptimizableTable table : OptimizableTable.getAll())
            error = !optimizeTimed(table.getTableName()) || error;

        // errors counts runs with at least one failed table, not failed tables.
        if (error)
            errors++;
        optimizations++;
    }

    private boolean optimizeTimed(String table)
    {
        try
        {
            long startNanos = System.nanoTime();
            log.info("optimizing " + table);
            optimizeTable2(table);
            // Elapsed time is divided as whole numbers, so 2.9 seconds is logged as "2 s".
            log.info("optimizing " + table + " finished in " + (System.nanoTime() - startNanos) / NANOS_PER_SECOND
                    + " s");
        }
        catch (Throwable e)
        {
            log.error("error optimizing " + table, e);
            return false;
        }
        return true;
    }

    /**
     * The naming parts list the class, the text .optimizeTable(", the table parameter and the
     * closing ").
     */
    @DbOperation(naming = { @NamingPart(NamingPart.Kind.CLASS), @NamingPart(text = ".optimizeTable(\""),
            @NamingPart(NamingPart.Kind.PARAMETER), @NamingPart(text = "\")") })
    private void optimizeTable2(final String table) throws Exception
    {
        // The statement runs against the DATA storage area through the inherited execute method.
        execute(StorageArea.DATA, new DatabaseAction()
        {
            @Override
            public void run(Connection connection) throws Exception
            {
                PreparedStatement statement = connection.prepareStatement("optimize table " + table);
                statement.execute();
                statement.close();
            }
        });
    }

    public long getOptimizations()
    {
        return optimizations;
    }

    public long getErrors()
    {
        return errors;
    }
}
