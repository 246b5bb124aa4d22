/*
 * Tracks how many strings of each kind the dictionary table holds, together with an optional cap
 * per kind, so that each lookup can pass the inherited id resolution a flag that says whether the
 * kind is full. Counts start from a grouped count of the table when the object is built, and they
 * grow by one through the inserted callback. Caps are set afterwards with setCap, and the methods
 * that read or change either map are synchronized.
 */
package com.torrenex.storage.codec;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.Map;

/**
 * The dictionary of the transaction store. Transaction names and payload descriptions are capped:
 * once a kind holds its cap of strings, new strings of that kind get Integer.MAX_VALUE instead of
 * an id.
 */
public class StringDictionary extends StatementCache {
	/**
	 * Strings stored per kind, keyed by the constant whose ordinal appears in the table's kind
	 * column.
	 */
	private final Map<DescriptionKind, Integer> counts = new EnumMap<>(DescriptionKind.class);
	private final Map<DescriptionKind, Integer> caps = new EnumMap<>(DescriptionKind.class);

	public StringDictionary(Connection connection, String name) throws SQLException {
		super(connection, name);
		try (Statement statement = connection.createStatement();
		     ResultSet rs = statement.executeQuery("SELECT kind, COUNT(*) FROM " + table + " GROUP BY kind")) {
			while (rs.next()) {
				int kind = rs.getInt(1);
				// Rows whose kind number has no matching constant are left out of the counts.
				if (kind >= 0 && kind < DescriptionKind.values().length) {
					counts.put(DescriptionKind.values()[kind], rs.getInt(2));
				}
			}
		}
	}

	public synchronized void setCap(DescriptionKind kind, int cap) {
		caps.put(kind, cap);
	}

	private synchronized boolean isCapped(DescriptionKind kind) {
		Integer cap = caps.get(kind);
		// A kind without a cap is never capped. With a cap of 100, the kind counts as capped once
		// 100 of its strings are stored.
		return cap != null && counts.getOrDefault(kind, 0) >= cap;
	}

	public int findOrInsertIdCapped(String description, DescriptionKind kind, CacheHandle handle) throws SQLException {
		return resolveId(description, handle, kind.ordinal(), isCapped(kind));
	}

	public int getDescriptionId(String description, DescriptionKind kind, CacheHandle handle) throws SQLException {
		return findOrInsertIdCapped(description, kind, handle);
	}

	@Override
	protected synchronized void inserted(int kind) {
		// Negative kinds are not counted.
		if (kind >= 0) {
			DescriptionKind descriptionKind = DescriptionKind.values()[kind];
			counts.merge(descriptionKind, 1, Integer::sum);
		}
	}
}
