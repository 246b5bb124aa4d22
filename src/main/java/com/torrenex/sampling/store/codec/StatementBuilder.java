package com.torrenex.sampling.store.codec;

import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The insert statement for one row of a transaction table. Parameters: vmId, groupNode, startTime,
 * sampleTime, version, content.
 */
public class StatementBuilder {
	public static PreparedStatement createStatement(Connection connection, TransactionDataInterval interval, TransactionDataType type) throws SQLException {
		return connection.prepareStatement("INSERT INTO " + interval.getTableName(type) + " (vmId, groupNode, startTime, sampleTime, version, content) VALUES (?, ?, ?, ?, ?, ?)");
	}

	/**
	 * The content of a row being written: its chunks collect in writer.target.
	 */
	public static class Writer {
		public final Content writer = new Content();
	}

	public static class Content {
		public final ByteArrayOutputStream target = new ByteArrayOutputStream();
	}
}
