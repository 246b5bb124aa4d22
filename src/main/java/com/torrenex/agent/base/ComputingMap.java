/*
 * A concurrent map that computes and stores the value for a missing key on lookup, using the
 * supplied loader.
 */
package com.torrenex.agent.base;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ComputingMap<K,V> extends ConcurrentHashMap<K,V> {
	
	private final Function<? super K, ? extends V> loader;
	
	public ComputingMap(Function<? super K, ? extends V> loader) {
		this.loader = loader;
	}
	
	@Override
	public V get(Object key) {
		// computeIfAbsent runs the loader at most once per absent key; if it returns null, nothing
		// is stored.
		return super.computeIfAbsent((K)key, loader);
	}
	
}
