package com.torrenex.agent.message;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.StreamHelper;
import com.torrenex.agent.transaction.TransactionContext;
import com.torrenex.agent.tree.AgentTransactionTree;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an agent reports for one recording interval: the transaction tree, the backtrace tree of the
 * overdue transactions, the end-user groups by name and the time the agent recorded in the
 * interval.
 * <p>
 * Stream form (the agent sends it on its own as TRANSACTION_DATA): the recorded time, the table of
 * the payload strings (count, then id and text), the transaction tree and the backtrace tree
 * (per node its name, type id, policy, time, count, call site, payloads and children), then the
 * end-user groups (count, then name and values).
 */
public class TransactionResult extends Response {
	private static final String LOOKUP_ATTRIBUTE = "payloadLookupMap";

	private AgentTransactionTree transactionTree;
	private AgentTransactionTree backtrace;
	private Map<String, EndUserTransaction> endUserTrees;
	private long sampleInfo;

	public TransactionResult() {
		this(new AgentTransactionTree(), new AgentTransactionTree(), new LinkedHashMap<String, EndUserTransaction>(), 0);
	}

	public TransactionResult(AgentTransactionTree transactionTree, AgentTransactionTree backtrace, Map<String, EndUserTransaction> endUserTrees, long sampleInfo) {
		this.transactionTree = transactionTree;
		this.backtrace = backtrace;
		this.endUserTrees = endUserTrees;
		this.sampleInfo = sampleInfo;
	}

	public AgentTransactionTree getTransactionTree() {
		return transactionTree;
	}

	public AgentTransactionTree getBacktrace() {
		return backtrace;
	}

	public Map<String, EndUserTransaction> getEndUserTrees() {
		return endUserTrees;
	}

	public long getSampleInfo() {
		return sampleInfo;
	}

	/**
	 * The result of the agent's finished transactions: each one counted under its name, type and
	 * policy below the root, with its duration and payloads.
	 *
	 * @param sampleInfo the time in ms the agent recorded them in
	 */
	public static TransactionResult of(List<TransactionContext.Transaction> finished, Map<String, EndUserTransactionResult> endUser, long sampleInfo) {
		TransactionResult result = new TransactionResult();
		result.sampleInfo = sampleInfo;
		for (TransactionContext.Transaction t : finished) {
			PolicyEventType event = t.event == null ? PolicyEventType.NORMAL : t.event;
			AgentTransactionTree node = result.transactionTree.getOrCreateChild(new AgentTransactionTree(t.name, t.type, event.name().toLowerCase()));
			node.addCount(1);
			node.addTime(t.duration);
			synchronized (t.payloads) {
				// null children: the transaction has no payloads
				if (t.payloads.getChildren() != null) {
					for (PayloadEntry payload : t.payloads.getChildren()) {
						node.addPayload(payload);
					}
				}
			}
		}
		for (Map.Entry<String, EndUserTransactionResult> e : endUser.entrySet()) {
			EndUserTransaction group = new EndUserTransaction(e.getKey());
			group.merge(e.getValue());
			result.endUserTrees.put(e.getKey(), group);
		}
		return result;
	}

	public boolean isEmpty() {
		return transactionTree.getChildCount() == 0 && backtrace.getChildCount() == 0 && endUserTrees.isEmpty();
	}

	@Override
	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		dos.writeLong(sampleInfo);
		Map<String, Integer> lookup = new LinkedHashMap<String, Integer>();
		int next = collectLookup(transactionTree, lookup, 1);
		collectLookup(backtrace, lookup, next);
		dos.writeInt(lookup.size());
		for (Map.Entry<String, Integer> e : lookup.entrySet()) {
			dos.writeInt(e.getValue());
			dos.writeUTF(e.getKey());
		}
		config.setAttribute(LOOKUP_ATTRIBUTE, lookup);
		try {
			writeNode(config, dos, transactionTree);
			writeNode(config, dos, backtrace);
		} finally {
			config.setAttribute(LOOKUP_ATTRIBUTE, null);
		}
		dos.writeInt(endUserTrees.size());
		for (EndUserTransaction group : endUserTrees.values()) {
			dos.writeUTF(group.getName());
			group.write(config, dos);
		}
	}

	@Override
	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		sampleInfo = dis.readLong();
		Map<Integer, String> lookup = new HashMap<Integer, String>();
		int size = dis.readInt();
		for (int i = 0; i < size; i++) {
			int id = dis.readInt();
			lookup.put(id, dis.readUTF());
		}
		config.setAttribute(LOOKUP_ATTRIBUTE, lookup);
		try {
			transactionTree = readNode(config, dis);
			backtrace = readNode(config, dis);
		} finally {
			config.setAttribute(LOOKUP_ATTRIBUTE, null);
		}
		endUserTrees = new LinkedHashMap<String, EndUserTransaction>();
		size = dis.readInt();
		for (int i = 0; i < size; i++) {
			EndUserTransaction group = new EndUserTransaction(dis.readUTF());
			group.read(config, dis);
			endUserTrees.put(group.getName(), group);
		}
	}

	private static int collectLookup(AgentTransactionTree node, Map<String, Integer> lookup, int next) {
		for (PayloadEntry payload : node.getPayloads()) {
			next = payload.collectPayloadLookup(lookup, next);
		}
		for (AgentTransactionTree child : node.children()) {
			next = collectLookup(child, lookup, next);
		}
		return next;
	}

	private static void writeNode(ConfigContext config, DataOutputStream dos, AgentTransactionTree node) throws IOException {
		StreamHelper.writeString(dos, node.getName());
		dos.writeInt(node.getTransactionType() == null ? -1 : node.getTransactionType().getId());
		StreamHelper.writeString(dos, node.getPolicyTypeString());
		dos.writeLong(node.getTime());
		dos.writeLong(node.getCount());
		dos.writeBoolean(node.getCallSiteId() != null);
		if (node.getCallSiteId() != null) {
			dos.writeInt(node.getCallSiteId());
		}
		dos.writeInt(node.getPayloads().size());
		for (PayloadEntry payload : node.getPayloads()) {
			payload.write(config, dos);
		}
		dos.writeInt(node.getChildCount());
		for (AgentTransactionTree child : node.children()) {
			writeNode(config, dos, child);
		}
	}

	private static AgentTransactionTree readNode(ConfigContext config, DataInputStream dis) throws IOException {
		String name = StreamHelper.readString(dis);
		int type = dis.readInt();
		AgentTransactionTree node = new AgentTransactionTree(name, type == -1 ? null : TransactionType.fromId(type), StreamHelper.readString(dis));
		node.addTime(dis.readLong());
		node.addCount(dis.readLong());
		if (dis.readBoolean()) {
			node.setCallSiteId(dis.readInt());
		}
		int payloads = dis.readInt();
		for (int i = 0; i < payloads; i++) {
			PayloadEntry payload = new PayloadEntry();
			payload.read(config, dis);
			node.addPayload(payload);
		}
		int children = dis.readInt();
		for (int i = 0; i < children; i++) {
			node.add(readNode(config, dis));
		}
		return node;
	}
}
