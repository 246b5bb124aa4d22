package com.torrenex.common.tables;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A table that the optimizer of an external database optimizes besides its fixed list; each one
 * registers itself when it is created.
 */
public class OptimizableTable {

    private static final List<OptimizableTable> all = new CopyOnWriteArrayList<>();

    private final String tableName;

    protected OptimizableTable(String tableName) {
        this.tableName = tableName;
        all.add(this);
    }

    public static List<OptimizableTable> getAll() {
        return Collections.unmodifiableList(all);
    }

    public String getTableName() {
        return tableName;
    }
}
