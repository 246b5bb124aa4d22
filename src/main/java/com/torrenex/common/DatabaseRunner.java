package com.torrenex.common;

import com.torrenex.database.DatabaseManager;

import java.sql.Connection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs database work on a connection from DatabaseManager's pools; an action's failure is logged
 * with the action's message and not rethrown.
 */
public abstract class DatabaseRunner {

    protected static final Logger log = LoggerFactory.getLogger("com.torrenex.database");

    /**
     * Submitted actions run one after another, in submission order.
     */
    private static final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "database-async");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * DATA is the torrenex database, CONFIG the config database (the same one for an external
     * database).
     */
    public enum StorageArea {
        DATA, CONFIG
    }

    public static abstract class DatabaseAction {
        private final String errorMessage;

        public DatabaseAction() {
            this("database error");
        }

        public DatabaseAction(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public abstract void run(Connection connection) throws Exception;
    }

    public static abstract class ValueAction<T> {
        private final String errorMessage;
        private final T defaultValue;

        public ValueAction(String errorMessage, T defaultValue) {
            this.errorMessage = errorMessage;
            this.defaultValue = defaultValue;
        }

        public abstract T compute(Connection connection) throws Exception;
    }

    protected void execute(StorageArea area, DatabaseAction action) {
        try (Connection connection = DatabaseManager.getConnection(area == StorageArea.CONFIG)) {
            action.run(connection);
        } catch (Exception e) {
            log.error(action.errorMessage, e);
        }
    }

    protected void submit(StorageArea area, DatabaseAction action) {
        asyncExecutor.execute(() -> execute(area, action));
    }

    /**
     * Returns the action's default value when it fails.
     */
    protected <T> T executeValue(StorageArea area, ValueAction<T> action) {
        try (Connection connection = DatabaseManager.getConnection(area == StorageArea.CONFIG)) {
            return action.compute(connection);
        } catch (Exception e) {
            log.error(action.errorMessage, e);
            return action.defaultValue;
        }
    }
}
