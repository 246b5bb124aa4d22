/*
 * Adapts a ValueLoader into a java.util.function.Function, so that newComputingMap returns a
 * ComputingMap that computes missing values by calling the loader with the requested key.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.lib.common.base.ValueLoader;

import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

public class ComputingMapFactory extends PlatformHeapDumper {

    public ComputingMapFactory() {
    }

    @Override
    public <K, V> ConcurrentMap<K, V> newComputingMap(final ValueLoader<? super K, ? extends V> loader) {
        Function<K, V> mappingFunction = new Function<K, V>() {
            public V apply(K key) {
                return loader.load(key);
            }
        };
        return new ComputingMap<>(mappingFunction);
    }
}
