package com.torrenex.agent.tree;

import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.util.Comparisons;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tree node that sums time, count and payloads of everything merged into it. Time is the total
 * time of the node including its children.
 *
 * @param <I> the type of the node's info
 * @param <T> the node type itself
 */
public abstract class AggregateNode<I, T extends AggregateNode<I, T>> extends TreeNode implements Iterable<T> {
	protected String name;
	protected String policyTypeString;
	protected long time;
	protected long count;
	private Map<PayloadEntry, PayloadEntry> payloads;

	public String getName() {
		return name;
	}

	public String getPolicyTypeString() {
		return policyTypeString;
	}

	public long getTime() {
		return time;
	}

	public long getCount() {
		return count;
	}

	public void addTime(long time) {
		this.time += time;
	}

	public void addCount(long count) {
		this.count += count;
	}

	/**
	 * Own time: the total time minus the total times of the children.
	 */
	public long getInherentTime() {
		long inherent = time;
		for (T child : children()) {
			inherent -= child.getTime();
		}
		return inherent;
	}

	public Collection<PayloadEntry> getPayloads() {
		if (payloads == null) {
			return Collections.emptyList();
		}
		return payloads.values();
	}

	/**
	 * Payloads equal by type, description and server are merged; the first one is copied so the
	 * argument is never changed later.
	 */
	public void addPayload(PayloadEntry payload) {
		if (payloads == null) {
			payloads = new LinkedHashMap<>();
		}
		PayloadEntry existing = payloads.get(payload);
		if (existing == null) {
			PayloadEntry copy = payload.copy();
			payloads.put(copy, copy);
		} else {
			existing.merge(payload);
		}
	}

	protected void clearPayloads() {
		payloads = null;
	}

	@Override
	public T getParent() {
		return (T) super.getParent();
	}

	/**
	 * Ordered by name, null first.
	 */
	@Override
	public int compareTo(Object o) {
		return Comparisons.compare(name, ((AggregateNode<?, ?>) o).name);
	}

	public Collection<T> children() {
		return (Collection<T>) (Collection) childNodes();
	}

	@Override
	public Iterator<T> iterator() {
		return (Iterator<T>) (Iterator) childIterator();
	}
}
