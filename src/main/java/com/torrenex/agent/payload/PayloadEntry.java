/*
 * A payload entry is one aggregated line of transaction data, identified by type, description and
 * server, while count and time accumulate. Only the identity fields drive equals, hashCode and
 * ordering, which lets hash maps merge equal entries through merge. On the wire, strings travel as
 * integer ids through a lookup map kept in the ConfigContext under payloadLookupMap.
 * collectPayloadLookup fills that map before write, read resolves ids through the reverse map, and
 * children follow recursively.
 */
package com.torrenex.agent.payload;

import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolAware;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.util.Comparisons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PayloadEntry implements ProtocolAware, Cloneable, Comparable, java.io.Serializable {
	private int type;
	private String description;
	private String server;
	private long count;
	private long time;

	/**
	 * Each list keeps the input's iteration order for its type, and an empty collection gives an
	 * empty map.
	 */
	public static Map<Integer, List<PayloadEntry>> groupByType(Collection<PayloadEntry> entries) {
		Map<Integer, List<PayloadEntry>> groupedEntries = new HashMap<Integer, List<PayloadEntry>>();
		for (PayloadEntry entry : entries) {
			Integer nextType = entry.getType();
			List<PayloadEntry> entryList = groupedEntries.get(nextType);
			if (entryList == null) {
				entryList = new LinkedList<PayloadEntry>();
				groupedEntries.put(nextType, entryList);
			}
			entryList.add(entry);
		}
		return groupedEntries;
	}

	/**
	 * The literal <null> string becomes a null server on every path through setServer.
	 */
	private static String nullIfPlaceholder(String server) {
		return server != null && server.equals("<null>") ? null : server;
	}

	public PayloadEntry init(int type, String description, long count, long time, String server) {
		this.type = type;
		this.description = description;
		setServer(server);
		this.count = count;
		this.time = time;
		return this;
	}

	public PayloadEntry initFrom(CallRecord sample, String server) {
		type = sample.getType();
		description = sample.getDescription();
		setServer(server);
		count = sample.getCount();
		// Records finished by TelemetryProbe.finish hold microseconds, so multiplying by 1000
		// yields nanoseconds: 2,500 becomes 2,500,000.
		time = sample.getTime() * 1000;
		return this;
	}

	public Collection<PayloadEntry> getChildren() {
		return null;
	}

	protected void addChild(PayloadEntry child) {
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	public String getServer() {
		return server;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public void setServer(String server) {
		this.server = nullIfPlaceholder(server);
	}

	public void setCount(long count) {
		this.count = count;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getCount() {
		return count;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Object.clone copies fields shallowly, so a subclass's reference fields, such as the child
	 * map of an AggregatingPayloadEntry, are shared with the copy.
	 */
	public PayloadEntry copy() {
		try {
			return (PayloadEntry) super.clone();
		} catch (CloneNotSupportedException cne) {
			cne.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PayloadEntry)) {
			return false;
		}

		PayloadEntry that = (PayloadEntry) o;

		// count and time take no part in equality, so entries that differ only in their
		// accumulated numbers are equal.
		if (type != that.type) {
			return false;
		}
		if (description != null ? !description.equals(that.description) : that.description != null) {
			return false;
		}
		if (server != null ? !server.equals(that.server) : that.server != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = type;
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + (server != null ? server.hashCode() : 0);
		return result;
	}

	public void merge(PayloadEntry entry) {
		count += entry.count;
		time += entry.time;
	}

	@Override
	public String toString() {
		return "type=" + type + ", description='" + description + '\'' + ", server=" + server + ", count=" + count + ", time=" + time;
	}

	@Override
	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		Map<Integer, String> payloadLookup = (Map<Integer, String>) config.getAttribute("payloadLookupMap");
		type = dis.readInt();
		// The read-side map goes from id to string, the reverse of the map write uses.
		description = payloadLookup.get(dis.readInt());
		server = payloadLookup.get(dis.readInt());
		count = dis.readLong();
		time = dis.readLong();
		// Children are read as plain entries and handed to addChild, which drops them here and
		// keeps them in AggregatingPayloadEntry.
		int childCount = dis.readInt();
		for (int i = 0; i < childCount; i++) {
			PayloadEntry child = new PayloadEntry();
			child.read(config, dis);
			addChild(child);
		}
	}

	@Override
	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		Map<String, Integer> payloadLookup = (Map<String, Integer>) config.getAttribute("payloadLookupMap");
		dos.writeInt(type);
		// A null string goes out as id 0. Any other string must already be in the map, or unboxing
		// the missing Integer throws NullPointerException.
		dos.writeInt(description == null ? 0 : payloadLookup.get(description));
		dos.writeInt(server == null ? 0 : payloadLookup.get(server));
		dos.writeLong(count);
		dos.writeLong(time);
		Collection<PayloadEntry> children = getChildren();
		if (children == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(children.size());
			for (PayloadEntry child : children) {
				child.write(config, dos);
			}
		}
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}

	/**
	 * Hands out ids upward from nextId to strings not yet in storage and returns the next free id.
	 * With empty storage and nextId 1, description a and server b get 1 and 2, and 3 comes back.
	 */
	public int collectPayloadLookup(Map<String, Integer> storage, int nextId) {
		if (getDescription() != null && !storage.containsKey(getDescription())) {
			storage.put(getDescription(), nextId++);
		}
		if (getServer() != null && !storage.containsKey(getServer())) {
			storage.put(getServer(), nextId++);
		}
		return nextId;
	}

	public int compareEntries(@NotNull PayloadEntry o) {
		int result = type - o.type;
		if (result == 0) {
			result = Comparisons.compare((Comparable) description, (Comparable) o.description);
			if (result == 0) {
				result = Comparisons.compare((Comparable) server, (Comparable) o.server);
			}
		}
		return result;
	}

	public void applyTranslator(Translator translator) {
		// Both identity fields can change here and with them hashCode, so an entry has to be
		// translated before it goes into a hash map.
		description = translator.translate(description);
		server = translator.translate(server);
	}

	public void reset() {
		time = 0;
		count = 0;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	@Override
	public int compareTo(@NotNull Object o) {
		return compareEntries((PayloadEntry) o);
	}

	public interface Translator {
		String translate(String input);
	}
}
