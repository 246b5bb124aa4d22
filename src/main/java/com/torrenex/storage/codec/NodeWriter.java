/*
 * Encodes aggregated tree nodes as binary records into one in-memory buffer, acting as a tree
 * visitor: preVisit writes each node and postVisit runs an after-write hook. writeEntry fixes the
 * record layout and resolves names and policy types through the string dictionary. Subclasses
 * supply the name id, the transaction type and the node-specific fields. Payload trees attached to
 * a node are nested inside its record through a shared TreeWriter. Calling size or toByteArray
 * closes the stream, so all writes must come first.
 */
package com.torrenex.storage.codec;

import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.tree.AggregateNode;
import com.torrenex.agent.tree.node.NodeType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.profiling.ExposedByteStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class NodeWriter<T extends AggregateNode<?, T>> implements TreeNode.TreeVisitor {
	public static final int NODE_TYPE_TRANSACTION = 1;
	private final StringDictionary dictionary;
	private ExposedByteStream buffer = new ExposedByteStream();
	/**
	 * Protected so subclasses can append their own fields in writeNode; it becomes null once
	 * closeStream runs.
	 */
	protected DataOutputStream out;
	private final StatementCache.CacheHandle statementCache;
	private final PreparedStatement statement;

	private final TreeWriter treeWriter;

	public NodeWriter(
		StringDictionary dictionary,
		StatementCache.CacheHandle statementCache,
		PreparedStatement statement
	) {
		this.dictionary = dictionary;
		this.statementCache = statementCache;
		this.statement = statement;
		// Payload trees resolve their strings through the same dictionary and cache handle as node
		// names.
		treeWriter = new TreeWriter(statementCache, dictionary);
		out = new DataOutputStream(buffer);
	}

	public PreparedStatement getStatement() {
		return statement;
	}

	protected abstract void writeNode(T entry) throws IOException;
	
	public abstract int getNameId(T entry);
	protected abstract TransactionType getTransactionType(T entry);

	/**
	 * Record layout: a short transaction type id (0 when null), then either an agent id int and
	 * call id long for REMOTE or a name id int, then the policy id int, time long, count long,
	 * subclass fields, the payload count with each payload tree, and finally the child count. The
	 * children themselves are not written here. Always returns true.
	 */
	public boolean writeEntry(T entry) throws Exception {
		// Runs first so that any adjustment a subclass makes, such as to the time, shows up in the
		// fields written below.
		beforeWrite(entry);
		TransactionType type = getTransactionType(entry);
		out.writeShort(type == null ? 0 : type.getId());
		if (type == TransactionType.REMOTE) {
			SpanContext span = TransactionTree.getCallSite(entry.getName());
			if (span != null) {
				out.writeInt(span.getAgentId());
				out.writeLong(span.getCallId());
			} else {
				out.writeInt(0);
				out.writeLong(0);
			}
		} else {
			int nameId = getNameId(entry);
			// Zero means the entry carries no id yet, so the name is looked up or added, with kind
			// REMOTE_GROUP or TRANSACTION depending on the type.
			if (nameId == 0) {
				nameId = dictionary.findOrInsertId(
					entry.getName(),
					type == TransactionType.REMOTE_GROUP ? DescriptionKind.REMOTE_GROUP : DescriptionKind.TRANSACTION,
					statementCache);
			}
			out.writeInt(nameId);
		}
		NodeType nt = NodeType.fromPolicyType(entry.getPolicyTypeString());
		// Policy types known to NodeType use its fixed id; any other string gets a dictionary id
		// of kind POLICY.
		if (nt != null) {
			out.writeInt(nt.getId());
		} else {
			out.writeInt(dictionary.findOrInsertId(entry.getPolicyTypeString(), DescriptionKind.POLICY, statementCache));
		}
		out.writeLong(entry.getTime());
		out.writeLong(entry.getCount());
		writeNode(entry);
		Collection<PayloadEntry> payloads = entry.getPayloads();
		out.writeInt(payloads.size());
		if (payloads.size() > 0) {
			for (PayloadEntry payload : payloads) {
				treeWriter.writeTree(out, payload);
			}
		}
		out.writeInt(entry.getChildCount());
		out.flush();
		return true;
	}
	
	protected void beforeWrite(T entry) {
	}

	public void afterWrite(T entry) throws Exception {
	}

	/**
	 * Closes the stream first, so no entry can be written after this call.
	 */
	public byte[] toByteArray() {
		closeStream();
		return buffer.getBuffer();
	}

	/**
	 * Repeat calls do nothing because out is set to null after the first close; an IOException on
	 * close is rethrown unchecked.
	 */
	private void closeStream() {
		try {
			if (out != null) {
				out.close();
				out = null;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int size() {
		closeStream();
		return buffer.size();
	}

	public DataOutputStream getStream() {
		return out;
	}

	@Override
	public void postVisit(TreeNode node) throws Exception {
		afterWrite((T) node);
	}

	@Override
	public boolean preVisit(TreeNode node) throws Exception {
		return writeEntry((T) node);
	}
	
	public static class EntryNodeWriter extends NodeWriter<Entry> {
		public EntryNodeWriter(
			StringDictionary dictionary, StatementCache.CacheHandle statementCache, PreparedStatement statement
		) {
			super(dictionary, statementCache, statement);
		}
		
		public int nameIdOf(Entry entry) {
			return entry.getNameId();
		}
		
		protected TransactionType transactionTypeOf(Entry entry) {
			return entry.getTransactionType();
		}
		
		/**
		 * Writes a short flag of 0 when there is no call site, or 1 followed by the agent id int
		 * and the call id long.
		 */
		protected void writeCallSite(Entry entry) throws IOException {
			if (entry.getCallSite() == null) {
				out.writeShort(0);
			} else {
				out.writeShort(1);
				out.writeInt(entry.getCallSite().getAgentId());
				out.writeLong(entry.getCallSite().getCallId());
			}
		}
		
		/**
		 * Only entries with a remote transaction type have their inherent time taken out of their
		 * time; a null entry or null type is left alone.
		 */
		protected void removeInherentTime(Entry entry) {
			if (entry != null && entry.getTransactionType() !=null && entry.getTransactionType().isRemote()) {
				entry.addTime(-entry.getInherentTime());
			}
		}
		
		@Override
		protected void beforeWrite(Entry entry) {
			removeInherentTime(entry);
		}
		@Override
		protected TransactionType getTransactionType(Entry entry) {
			return transactionTypeOf(entry);
		}
		
		@Override
		public int getNameId(Entry entry) {
			return nameIdOf(entry);
		}
		
		@Override
		protected void writeNode(Entry entry) throws IOException {
			writeCallSite(entry);
		}

		@Override
		public void postVisit(TreeNode node) throws Exception {
			super.afterWrite((Entry) node);
		}

		@Override
		public boolean preVisit(TreeNode node) throws Exception {
			return super.writeEntry((Entry) node);
		}
	}

	public static class TransactionTreeNodeWriter extends NodeWriter<TransactionTree> {
		public TransactionTreeNodeWriter(
			StringDictionary dictionary, StatementCache.CacheHandle statementCache, PreparedStatement statement
		) {
			super(dictionary, statementCache, statement);
		}

		public int nameIdOf(TransactionTree entry) {
			return entry.getNameId();
		}
		
		protected TransactionType transactionTypeOf(TransactionTree entry) {
			return entry.getTransactionType();
		}

		/**
		 * A null collection writes count 0; otherwise a short count is written, then an agent id
		 * int and a call id long for each call site.
		 */
		protected void writeCallSites(TransactionTree entry) throws IOException {
			if (entry.getCallSites() == null) {
				out.writeShort(0);
			} else {
				// limited to SHORT_MAX due to protocol limitations
				List<SpanContext> spans = new ArrayList<SpanContext>(entry.getCallSites());
				int size = Math.min(spans.size(), Short.MAX_VALUE);
				out.writeShort(size);
				for (int i = 0; i < size; i+=1) {
					out.writeInt(spans.get(i).getAgentId());
					out.writeLong(spans.get(i).getCallId());
				}
			}
		}
		
		@Override
		protected TransactionType getTransactionType(TransactionTree entry) {
			return transactionTypeOf(entry);
		}
		
		@Override
		public int getNameId(TransactionTree entry) {
			return nameIdOf(entry);
		}
		
		@Override
		protected void writeNode(TransactionTree entry) throws IOException {
			writeCallSites(entry);
		}

		@Override
		public void postVisit(TreeNode node) throws Exception {
			super.afterWrite((TransactionTree) node);
		}

		@Override
		public boolean preVisit(TreeNode node) throws Exception {
			return super.writeEntry((TransactionTree) node);
		}
	}
}
