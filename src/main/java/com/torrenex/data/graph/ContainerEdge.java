package com.torrenex.data.graph;

import java.io.Serializable;
import java.util.Objects;

/**
 * An edge of the transaction graph from one vertex id to another, weighted by the calls and their
 * time. Edges are equal by their ends.
 */
public class ContainerEdge implements Serializable {
	public String startNode;
	public String endNode;
	private long count;
	private long time;

	public ContainerEdge init(String startNode, String endNode) {
		this.startNode = startNode;
		this.endNode = endNode;
		return this;
	}

	public void addValues(long count, long time) {
		this.count += count;
		this.time += time;
	}

	public long getCount() {
		return count;
	}

	public long getTime() {
		return time;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ContainerEdge)) {
			return false;
		}
		ContainerEdge that = (ContainerEdge) o;
		return Objects.equals(startNode, that.startNode) && Objects.equals(endNode, that.endNode);
	}

	@Override
	public int hashCode() {
		return Objects.hash(startNode, endNode);
	}

	@Override
	public String toString() {
		return startNode + " -> " + endNode + " count=" + count + " time=" + time;
	}
}
