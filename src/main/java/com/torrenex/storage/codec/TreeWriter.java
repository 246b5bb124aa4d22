/*
 * Serializes a payload tree depth-first, writing children before each node's own fields and
 * turning description and server strings into dictionary ids. The capped variant may instead write
 * a description inline when its lookup reports the cap; InlineTreeReader reads that form back.
 */
package com.torrenex.storage.codec;

import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.common.Config;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Collection;

public class TreeWriter {
	/**
	 * Read once when the class loads; defaults to true.
	 */
	private static final boolean capped = Config.getBoolean("sampleStoreCapped", true);
	private final StatementCache.CacheHandle statementCache;
	private final StatementCache cache;

	public TreeWriter(StatementCache.CacheHandle statementCache, StatementCache cache) {
		this.statementCache = statementCache;
		this.cache = cache;
	}

	/**
	 * A null children collection is written as count 0, so leaves and nodes with an empty
	 * collection look the same in the stream.
	 */
	public void writeTree(DataOutputStream output, PayloadEntry tree) throws IOException, SQLException {
		Collection<PayloadEntry> children = tree.getChildren();
		if (children == null) {
			output.writeInt(0);
		} else {
			output.writeInt(children.size());
			for (PayloadEntry desc : children) {
				writeTree(output, desc);
			}
		}
		writePayload(output, tree);
		// After the description come the server id, type, count and time, in the order TreeReader
		// reads them.
		output.writeInt(cache.findOrInsertId(tree.getServer(), DescriptionKind.SERVER_DESCRIPTION, statementCache));
		output.writeInt(tree.getType());
		output.writeLong(tree.getCount());
		output.writeLong(tree.getTime());
	}

	protected void writePayload(DataOutputStream output, PayloadEntry tree) throws IOException, SQLException {
		output.writeInt(cache.findOrInsertId(tree.getDescription(), DescriptionKind.PAYLOAD, statementCache));
	}

	public static class CappedTreeWriter extends TreeWriter {
		private StatementCache.CacheHandle payloadStatement;
		private StringDictionary payloadDictionary;

		public CappedTreeWriter(
			StatementCache.CacheHandle statementCache,
			StatementCache cache,
			StatementCache.CacheHandle payloadStatement,
			StringDictionary payloadDictionary
		) {
			super(statementCache, cache);
			this.payloadStatement = payloadStatement;
			this.payloadDictionary = payloadDictionary;
		}

		@Override
		protected void writePayload(DataOutputStream output, PayloadEntry tree) throws IOException, SQLException {
			// When the capped lookup returns Integer.MAX_VALUE and capping is on, a true flag is
			// written, followed by the UTF-8 length and bytes. Otherwise a false flag and the id
			// are written, so with capping off MAX_VALUE goes out as an ordinary id.
			int id = payloadDictionary.findOrInsertIdCapped(tree.getDescription(), DescriptionKind.PAYLOAD, payloadStatement);
			if (id == Integer.MAX_VALUE && capped) {
				output.writeBoolean(true);
				byte[] data = tree.getDescription().getBytes(Charset.forName("UTF-8"));
				output.writeInt(data.length);
				output.write(data);
			} else {
				output.writeBoolean(false);
				output.writeInt(id);
			}
		}
	}
}
