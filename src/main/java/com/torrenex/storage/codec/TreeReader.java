/*
 * Rebuilds payload trees from the layout TreeWriter produces. It reads the children depth-first,
 * before each node's own description, server, type, count and time. Ids are turned back into
 * strings through the statement cache. The inline variant also accepts descriptions sent as raw
 * UTF-8 on newer protocols.
 */
package com.torrenex.storage.codec;

import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.payload.AggregatingPayloadEntry;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.payload.VmPayloadEntry;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TreeReader {
	private final PreparedStatement statement;
	private final StatementCache cache;

	public TreeReader(PreparedStatement statement, StatementCache cache) {
		this.statement = statement;
		this.cache = cache;
	}

	/**
	 * A leaf becomes a plain PayloadEntry, and a node with children becomes an
	 * AggregatingPayloadEntry that aggregates each child as it is read; the inline reader always
	 * starts from a VmPayloadEntry.
	 */
	public PayloadEntry readTree(DataInputStream input, int protocolVersion) throws IOException, SQLException {
		int children = input.readInt();
		PayloadEntry root =
			isInlineStrings() ?
				new VmPayloadEntry() : children == 0 ? new PayloadEntry() : new AggregatingPayloadEntry();
		for (int i = 0; i < children; ++i) {
			((AggregatingPayloadEntry) root).aggregate(readTree(input, protocolVersion));
		}
		// Only the description may be read differently by subclasses; the server is always an id
		// in the main cache.
		root.setDescription(readString(input, protocolVersion));
		root.setServer(cache.getString(input.readInt(), statement));
		root.setType(input.readInt());
		root.setCount(input.readLong());
		root.setTime(input.readLong());
		return root;
	}

	protected String readString(DataInputStream input, int protocolVersion) throws IOException, SQLException {
		return cache.getString(input.readInt(), statement);
	}

	protected boolean isInlineStrings() {
		return false;
	}

	public static class InlineTreeReader extends TreeReader {
		private final PreparedStatement inlineStatement;
		private final StatementCache inlineCache;

		public InlineTreeReader(
			PreparedStatement statement,
			StatementCache cache,
			PreparedStatement inlineStatement,
			StatementCache inlineCache
		) {
			super(statement, cache);
			this.inlineStatement = inlineStatement;
			this.inlineCache = inlineCache;
		}

		@Override
		protected String readString(DataInputStream input, int protocolVersion) throws IOException, SQLException {
			// From V5 on, a boolean flag comes first: true means an int byte length followed by
			// that many UTF-8 bytes, false means an id looked up in the inline cache. Older
			// protocols keep the plain id.
			if (ProtocolVersion.V5.isSupportedBy(protocolVersion)) {
				if (input.readBoolean()) {
					byte[] stringData = new byte[input.readInt()];
					input.readFully(stringData);
					return new String(stringData, Charset.forName("UTF-8"));
				} else {
					return inlineCache.getString(input.readInt(), inlineStatement);
				}
			} else {
				return super.readString(input, protocolVersion);
			}
		}

		@Override
		protected boolean isInlineStrings() {
			return true;
		}
	}
}
