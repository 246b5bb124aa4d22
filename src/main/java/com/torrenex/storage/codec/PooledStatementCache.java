/*
 * A statement cache whose lookups ignore the description kind and resolve every string through
 * resolveId with the same fixed arguments.
 */
package com.torrenex.storage.codec;

import java.sql.Connection;
import java.sql.SQLException;

public class PooledStatementCache extends StatementCache {
	public PooledStatementCache(Connection connection, String name) throws SQLException {
		super(connection, name);
	}

	@Override
	public int findOrInsertId(String description, DescriptionKind kind, CacheHandle handle) throws SQLException {
		return resolveId(description, handle, -1, false);
	}

	/**
	 * Unlike the three-argument overload, this one is synchronized on the cache.
	 */
	public synchronized int findOrInsertId(String description, CacheHandle handle) throws SQLException {
		return resolveId(description, handle, -1, false);
	}
}
