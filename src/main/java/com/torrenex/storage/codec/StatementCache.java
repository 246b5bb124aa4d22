package com.torrenex.storage.codec;

import com.torrenex.common.DatabaseTables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * A string dictionary in the table {@code <name>_strings}: every string gets a fixed int id,
 * which stored data uses in place of the text. Id 0 stands for null. Ids start at
 * {@link #FIRST_ID} so that they never collide with the small fixed ids (such as the policy
 * ids) written into the same slots. Ids are kept in memory once looked up or inserted.
 */
public class StatementCache {
	public static final int FIRST_ID = 16;
	private static final int MAX_LENGTH = 10000;

	protected final String table;
	private final Map<String, Integer> idByName = new HashMap<>();
	private final Map<Integer, String> nameById = new HashMap<>();
	private int nextId;

	public StatementCache(Connection connection, String name) throws SQLException {
		this.table = name + "_strings";
		try (Statement statement = connection.createStatement()) {
			DatabaseTables.getInstance().createTable(statement, table + " (id INT NOT NULL PRIMARY KEY, kind SMALLINT NOT NULL, hash INT NOT NULL, name VARCHAR(" + MAX_LENGTH + "))");
			DatabaseTables.getInstance().createIndex(statement, table + "_hash", table, "hash");
			try (ResultSet rs = statement.executeQuery("SELECT MAX(id) FROM " + table)) {
				rs.next();
				nextId = Math.max(FIRST_ID, rs.getInt(1) + 1);
			}
		}
	}

	public CacheHandle newHandle(Connection connection) {
		return new CacheHandle(connection);
	}

	public CacheHandle open(Connection connection) {
		return newHandle(connection);
	}

	/**
	 * A statement for {@link #getString(int, PreparedStatement)}.
	 */
	public PreparedStatement prepareLookup(Connection connection) throws SQLException {
		return connection.prepareStatement("SELECT name FROM " + table + " WHERE id = ?");
	}

	public PreparedStatement prepare(Connection connection) throws SQLException {
		return prepareLookup(connection);
	}

	public int findOrInsertId(String description, DescriptionKind kind, CacheHandle handle) throws SQLException {
		return resolveId(description, handle, kind == null ? -1 : kind.ordinal(), false);
	}

	/**
	 * The id of the string, inserting it if it is new. With capped set, a new string is not
	 * inserted and Integer.MAX_VALUE is returned.
	 */
	protected synchronized int resolveId(String description, CacheHandle handle, int kind, boolean capped) throws SQLException {
		if (description == null) {
			return 0;
		}
		if (description.length() > MAX_LENGTH) {
			description = description.substring(0, MAX_LENGTH);
		}
		Integer id = idByName.get(description);
		if (id != null) {
			return id;
		}
		id = handle.find(description);
		if (id == null) {
			if (capped) {
				return Integer.MAX_VALUE;
			}
			id = nextId++;
			handle.insert(id, kind, description);
			inserted(kind);
		}
		idByName.put(description, id);
		nameById.put(id, description);
		return id;
	}

	/**
	 * Called after a new string of the kind was stored.
	 */
	protected void inserted(int kind) {
	}

	public String getString(int id, PreparedStatement lookup) throws SQLException {
		if (id == 0) {
			return null;
		}
		synchronized (this) {
			String name = nameById.get(id);
			if (name != null) {
				return name;
			}
		}
		lookup.setInt(1, id);
		String name = null;
		try (ResultSet rs = lookup.executeQuery()) {
			if (rs.next()) {
				name = rs.getString(1);
			}
		}
		if (name != null) {
			synchronized (this) {
				nameById.put(id, name);
				idByName.put(name, id);
			}
		}
		return name;
	}

	/**
	 * Forgets the ids held in memory; they are read from the table again when next asked for.
	 */
	public synchronized void clear() {
		idByName.clear();
		nameById.clear();
	}

	public String lookupName(int id, PreparedStatement lookup) throws SQLException {
		return getString(id, lookup);
	}

	/**
	 * The statements of one connection; closing it closes them, not the connection.
	 */
	public class CacheHandle implements AutoCloseable {
		private final Connection connection;
		private PreparedStatement findStatement;
		private PreparedStatement insertStatement;

		CacheHandle(Connection connection) {
			this.connection = connection;
		}

		Integer find(String description) throws SQLException {
			if (findStatement == null) {
				findStatement = connection.prepareStatement("SELECT id, name FROM " + table + " WHERE hash = ?");
			}
			findStatement.setInt(1, description.hashCode());
			try (ResultSet rs = findStatement.executeQuery()) {
				while (rs.next()) {
					if (description.equals(rs.getString(2))) {
						return rs.getInt(1);
					}
				}
			}
			return null;
		}

		void insert(int id, int kind, String description) throws SQLException {
			if (insertStatement == null) {
				insertStatement = connection.prepareStatement("INSERT INTO " + table + " (id, kind, hash, name) VALUES (?, ?, ?, ?)");
			}
			insertStatement.setInt(1, id);
			insertStatement.setShort(2, (short) kind);
			insertStatement.setInt(3, description.hashCode());
			insertStatement.setString(4, description);
			insertStatement.executeUpdate();
		}

		@Override
		public void close() throws SQLException {
			if (findStatement != null) {
				findStatement.close();
			}
			if (insertStatement != null) {
				insertStatement.close();
			}
		}
	}
}
