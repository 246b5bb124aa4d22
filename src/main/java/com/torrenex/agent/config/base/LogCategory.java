/*
 * Log categories, each with display text returned by toString and a short database id. A static
 * map from database id to constant is built once when the class initializes. fromDatabaseId falls
 * back to INFO for unknown ids, while findByName matches the exact constant name and returns null
 * if nothing matches.
 */
package com.torrenex.agent.config.base;

import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;

/**
 * Type-safe enum representing log entry categories.
 */
public enum LogCategory {
    INFO("Info", 1),
    WARNING("Warning", 2),
    ERROR("Error", 3);

    private String verbose;
    private final short databaseId;
    
    /**
     * Static fields are initialized after the enum constants, so the static block below can
     * already iterate values(). The short ids widen to int keys.
     */
    private static final IntKeyedRegistry<LogCategory> databaseIdToLogCategory = new HashObjectMap<LogCategory>();
    static {
        for (LogCategory category : LogCategory.values()) {
            databaseIdToLogCategory.put(category.getDatabaseId(), category);
        }
    }

    private LogCategory(String verbose, int databaseId) {
        this.verbose = verbose;
        this.databaseId = (short)databaseId;
    }
    
    public short getDatabaseId() {
        return databaseId;
    }
    
    @Override
    public String toString() {
        return verbose;
    }
    
    /**
     * Example: fromDatabaseId(2) gives WARNING, while an unknown id such as 7 gives INFO instead
     * of null.
     */
    public static LogCategory fromDatabaseId(int databaseId) {
        LogCategory category = databaseIdToLogCategory.get(databaseId);
        if (category == null) {
            category = INFO;
        }
        return category;
    }
    
    /**
     * Find the log category by name.
     */
    public static LogCategory findByName(String name) {
        // Matching uses name(), not toString(): findByName("ERROR") returns ERROR, but
        // findByName("Error") returns null.
        LogCategory[] values = values();
        for (LogCategory logCategory : values) {
            if (logCategory.name().equals(name)) {
                return logCategory;
            }
        }
        return null;
    }
}
