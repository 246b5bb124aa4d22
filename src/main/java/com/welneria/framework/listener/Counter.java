package com.welneria.framework.listener;

/**
 * A mutable count, for example as a map value.
 */
public class Counter implements java.io.Serializable {
	public int count;

	public Counter() {
	}

	public Counter(int count) {
		this.count = count;
	}

	@Override
	public String toString() {
		return String.valueOf(count);
	}
}
