package com.torrenex.agent.message;

/**
 * One line of a heap histogram: a class with the count and the total size of its instances.
 */
public class HeapHistogramEntry {
	private String className;
	private long instanceCount;
	private long size;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public long getInstanceCount() {
		return instanceCount;
	}

	public void setInstanceCount(long instanceCount) {
		this.instanceCount = instanceCount;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * A line without a class name (such as the totals line) is no entry.
	 */
	public boolean isValid() {
		return className != null;
	}

	@Override
	public String toString() {
		return className + ": " + instanceCount + " instances, " + size + " bytes";
	}
}
