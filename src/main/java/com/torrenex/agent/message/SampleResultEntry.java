/*
 * Represents one sampled transaction: its name, index, policy event type, start time, context
 * tree, an optional note and a set of payload entries, all serialized in a fixed order. Payloads
 * sit in maps whose key and value are the same PayloadEntry. An equal incoming entry is therefore
 * merged into the stored one instead of being added. Named transient lookup maps hold further
 * entries that read and write never touch. While payload entries are read or written, the index
 * table is placed on the context under "payloadLookupMap" and reset to null afterwards.
 */
package com.torrenex.agent.message;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.payload.AggregatingPayloadEntry;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolAware;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.protocol.StreamHelper;
import com.torrenex.agent.sampling.SamplingTreeNode;
import com.torrenex.agent.util.Comparisons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SampleResultEntry implements ProtocolAware {

	private String transactionName;
	private int index;
	private PolicyEventType policyEventType;
	private long startTime;
	private final SamplingTreeNode contextTree;
	private Map<PayloadEntry, PayloadEntry> payloads;
	/**
	 * Keyed by lookup name. These maps are not part of the serialized form.
	 */
	private transient Map<String, Map<PayloadEntry, PayloadEntry>> transientLookups;
	private transient String vmName;
	private String note;

	/**
	 * Used before read. The tree is created empty here because the field is final and read fills
	 * it in place.
	 */
	SampleResultEntry() {
		contextTree = new SamplingTreeNode();
	}

	/**
	 * The probes map is kept as given, and later addPayload calls merge into that same map. A
	 * non-null note is stored through its toString().
	 */
	public SampleResultEntry(String transactionName, int index, PolicyEventType policyEventType, long startTime, SamplingTreeNode contextTree,
		Map<PayloadEntry, PayloadEntry> probes, Object note) {
		this.transactionName = transactionName;
		this.index = index;
		this.policyEventType = policyEventType;
		this.startTime = startTime;
		this.contextTree = contextTree;
		payloads = probes;
		if (note != null)
			this.note = note.toString();
	}

	public Set<String> getLookupNames() {
		// When lookups exist, the result is the live key set of the transient map.
		return transientLookups == null ? Collections.<String> emptySet() : transientLookups.keySet();
	}

	/**
	 * A null lookup name selects the serialized payloads. A missing lookup map or an unknown name
	 * gives an empty set.
	 */
	public Set<PayloadEntry> getPayloadKeys(String lookupName) {
		if (lookupName == null) {
			return payloads == null ? Collections.<PayloadEntry> emptySet() : payloads.keySet();
		}
		if (transientLookups == null)
			return Collections.<PayloadEntry> emptySet();
		Map<PayloadEntry, PayloadEntry> map = transientLookups.get(lookupName);
		return map == null ? Collections.<PayloadEntry> emptySet() : map.keySet();
	}

	public void addTransientEntry(PayloadEntry newEntry, String lookupName) {
		if (transientLookups == null)
			transientLookups = new HashMap<String, Map<PayloadEntry, PayloadEntry>>();
		Map<PayloadEntry, PayloadEntry> map = transientLookups.get(lookupName);
		if (map == null) {
			map = new HashMap<PayloadEntry, PayloadEntry>();
			transientLookups.put(lookupName, map);
		}
		// Transient entries are stored as newEntry.copy(), while addPayload stores the caller's
		// object itself.
		putEntry(map, newEntry, true);
	}

	public void addPayload(PayloadEntry newEntry) {
		if (payloads == null)
			payloads = new HashMap<PayloadEntry, PayloadEntry>();
		putEntry(payloads, newEntry, false);
	}

	private static void putEntry(Map<PayloadEntry, PayloadEntry> map, PayloadEntry newEntry, boolean copy) {
		// Matching relies on PayloadEntry equality. An equal entry already present absorbs the new
		// one through merge, so the first stored instance stays as the key.
		PayloadEntry mapEntry = map.get(newEntry);
		if (mapEntry == null) {
			PayloadEntry keyValue = copy ? newEntry.copy() : newEntry;
			map.put(keyValue, keyValue);
		} else {
			mapEntry.merge(newEntry);
		}
	}

	@Override
	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		transactionName = dis.readUTF();
		// The note is on the stream only from protocol V4 on. write checks the same condition, so
		// both sides agree on the layout.
		if (config.supports(ProtocolVersion.V4)) {
			note = StreamHelper.readString(dis);
		}
		// The index travels as a signed 16-bit short, so values outside -32768..32767 lose their
		// high bits. For example, 40000 reads back as -25536.
		index = dis.readShort();
		policyEventType = PolicyEventType.getBySamplingIdentifier(dis.readByte());
		startTime = dis.readLong();
		contextTree.read(config, dis);
		// This flag says whether a payload section follows. write sends false when payloads is
		// null.
		if (dis.readBoolean() == true) {
			// Payloads.
			Map<Integer, String> readLookupMap = new HashMap<Integer, String>();
			// The lookup table comes first, as pairs of an int index and a UTF name.
			int size = dis.readInt();
			for (int i = 0; i < size; i++) {
				int index = dis.readInt();
				String name = dis.readUTF();
				readLookupMap.put(index, name);
			}
			// This attribute is set only while payload entries are read. The finally block clears
			// it even when a read throws.
			config.setAttribute("payloadLookupMap", readLookupMap);
			try {
				size = dis.readInt();
				for (int i = 0; i < size; i++) {
					AggregatingPayloadEntry entry = new AggregatingPayloadEntry();
					entry.read(config, dis);
					addPayload(entry);
				}
			} finally {
				config.setAttribute("payloadLookupMap", null);
			}
		}
	}

	@Override
	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		// writeUTF rejects strings longer than 65535 encoded bytes. Cutting to 10000 characters
		// keeps the name within 30000 bytes, because each char takes at most three bytes.
		if (transactionName.length() > 10000) {
			dos.writeUTF(transactionName.substring(0, 10000));
		} else {
			dos.writeUTF(transactionName);
		}
		if (config.supports(ProtocolVersion.V4)) {
			StreamHelper.writeString(dos, note);
		}
		dos.writeShort(index);
		dos.writeByte(policyEventType.getSamplingIdentifier());
		dos.writeLong(startTime);
		contextTree.write(config, dos);
		if (payloads == null) {
			dos.writeBoolean(false);
		} else {
			dos.writeBoolean(true);
			// The running index starts at 1. It is passed through collectPayloadLookup, and the
			// value that call returns is used for the next entry.
			int index = 1;
			Map<String, Integer> lookupMap = new HashMap<String, Integer>();
			for (PayloadEntry entry : payloads.keySet()) {
				index = entry.collectPayloadLookup(lookupMap, index);
			}
			dos.writeInt(lookupMap.size());
			for (Map.Entry<String, Integer> entry : lookupMap.entrySet()) {
				dos.writeInt(entry.getValue());
				Comparisons.writeUTF(dos, entry.getKey());
			}
			// This is the same set-then-reset pattern as in read, so each entry.write sees the
			// index table that was just sent.
			config.setAttribute("payloadLookupMap", lookupMap);
			try {
				// The count comes from the map, so merged duplicates are sent only once.
				dos.writeInt(payloads.size());
				for (PayloadEntry entry : payloads.keySet()) {
					entry.write(config, dos);
				}
			} finally {
				config.setAttribute("payloadLookupMap", null);
			}
		}
	}

	public PolicyEventType getPolicyEventType() {
		return policyEventType;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public int getIndex() {
		return index;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public SamplingTreeNode getContextTree() {
		return contextTree;
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}

	public void setVmName(String vmName) {
		this.vmName = vmName;
	}

	public String getVmName() {
		return vmName;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Override
	public String toString() {
		return "SampleResultEntry{" +
			"transactionName='" + transactionName + '\'' +
			", startTime=" + startTime +
			", vmName='" + vmName + '\'' +
			'}';
	}
}
