/*
 * Stores configuration objects as Java-serialized rows, one table per class, whose name is derived
 * from the class's simple name. getAll reads every row of the table in id order and turns each row
 * back into an object of the given class, while save serializes one object and inserts it as a new
 * row. Both run their SQL in the CONFIG storage area through the inherited database runner, each
 * under an error message that names the table.
 */
package com.torrenex.core.store;

import com.google.common.base.CaseFormat;
import com.google.inject.Singleton;
import com.torrenex.common.DatabaseRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Stored configuration objects in the config database: the objects of a class are the rows of the
 * table named after it (FilterSet in filter_set), each in serialized form in the column content.
 */
@Singleton
public class DataStore extends DatabaseRunner {

    /**
     * Guava's CaseFormat turns the simple name into lower underscore case, so GroupConfig maps to
     * group_config; the result goes straight into the SQL text, so renaming a stored class changes
     * its table.
     */
    private static String table(Class<?> type) {
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, type.getSimpleName());
    }

    public <T> List<T> getAll(Class<T> type) {
        return executeValue(StorageArea.CONFIG, new ValueAction<List<T>>("error reading " + table(type), new ArrayList<>()) {
            @Override
            public List<T> compute(Connection c) throws Exception {
                List<T> result = new ArrayList<>();
                // The table needs an id column for the order and a content column for the bytes.
                try (PreparedStatement statement = c.prepareStatement("SELECT content FROM " + table(type) + " ORDER BY id");
                        ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        // Each row is read with its own ObjectInputStream because save writes each
                        // row with its own ObjectOutputStream and stream header; type.cast throws
                        // ClassCastException for a row holding another class.
                        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1)))) {
                            result.add(type.cast(in.readObject()));
                        }
                    }
                }
                return result;
            }
        });
    }

    public <T> void save(Class<T> type, T value) {
        execute(StorageArea.CONFIG, new DatabaseAction("error saving " + table(type)) {
            @Override
            public void run(Connection c) throws Exception {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The stream is closed before toByteArray so that its buffered data is flushed
                // into the byte array.
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(value);
                }
                // Every call inserts a new row, so saving the same value twice leaves two rows,
                // and getAll then returns both.
                try (PreparedStatement statement = c.prepareStatement("INSERT INTO " + table(type) + " (content) VALUES (?)")) {
                    statement.setBytes(1, bytes.toByteArray());
                    statement.execute();
                }
            }
        });
    }
}
