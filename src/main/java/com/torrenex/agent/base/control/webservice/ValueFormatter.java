package com.torrenex.agent.base.control.webservice;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Turns the query objects of intercepted JDBC calls into their SQL text: the text itself, or the
 * SQL a prepared statement was created with.
 */
public class ValueFormatter {
    private static final Map<Object, String> preparedQueries = Collections.synchronizedMap(new WeakHashMap<Object, String>());

    /**
     * Remembers the SQL text of a prepared statement (weakly, the statement may be collected).
     */
    public static void registerPrepared(Object statement, String sql) {
        if (statement != null && sql != null) {
            preparedQueries.put(statement, sql);
        }
    }

    public static String formatQuery(Object query) {
        if (query instanceof String) {
            return (String) query;
        }
        String sql = preparedQueries.get(query);
        return sql != null ? sql : String.valueOf(query);
    }
}
