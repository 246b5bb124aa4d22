/*
 * Thin stack wrapper around an ArrayDeque.
 */
package com.torrenex.agent.base.api.probe.interceptor;

import java.util.ArrayDeque;

/**
 * A last-in first-out queue.
 */
public class Queue<T> {
    private final ArrayDeque<T> items = new ArrayDeque<>();

    public void push(T item) {
        items.push(item);
    }

    public T pop() {
        // ArrayDeque.pop throws NoSuchElementException on an empty queue, so check isEmpty first.
        return items.pop();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
