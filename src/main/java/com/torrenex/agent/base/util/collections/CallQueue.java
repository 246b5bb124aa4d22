package com.torrenex.agent.base.util.collections;

import java.util.ArrayDeque;

/**
 * A per-thread first-in first-out queue of pending calls.
 */
public class CallQueue<T> {
    private final ArrayDeque<T> items = new ArrayDeque<T>();

    public void add(T item) {
        items.addLast(item);
    }

    public T peekHead() {
        return items.peekFirst();
    }

    public T removeHead() {
        return items.pollFirst();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
