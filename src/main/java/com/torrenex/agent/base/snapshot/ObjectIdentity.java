package com.torrenex.agent.base.snapshot;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The identity that links the statements on one persistent object (entity, collection, action):
 * statements that touch objects of the same identity carry the same id.
 */
public class ObjectIdentity {
    private static final AtomicInteger ids = new AtomicInteger();

    public final int id;

    public ObjectIdentity() {
        this.id = ids.incrementAndGet();
    }

    protected ObjectIdentity(ObjectIdentity identity) {
        this.id = identity == null ? ids.incrementAndGet() : identity.id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "#" + id;
    }
}
