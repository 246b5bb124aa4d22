package com.torrenex.agent.base.util.collections;

import java.util.WeakHashMap;

/**
 * A map whose keys (class loaders) are held weakly.
 */
public class CompactHashMap<K, V> extends WeakHashMap<K, V> {
}
