package com.torrenex.agent.base.util.collection;

import java.util.ArrayList;

/**
 * A per-thread stack of call states; {@link #add}, {@link #peekHead} and {@link #removeHead} use it
 * as a first-in first-out queue of pending calls.
 */
public class CallQueue<T> {
    private final ArrayList<T> items = new ArrayList<>();

    public void push(T item) {
        items.add(item);
    }

    public T pop() {
        return items.isEmpty() ? null : items.remove(items.size() - 1);
    }

    public T peek() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public void add(T item) {
        items.add(item);
    }

    public T peekHead() {
        return items.isEmpty() ? null : items.get(0);
    }

    public T removeHead() {
        return items.isEmpty() ? null : items.remove(0);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }
}
