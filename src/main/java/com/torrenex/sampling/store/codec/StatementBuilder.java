package com.torrenex.sampling.store.codec;

import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;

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
}
