package com.torrenex.server;

import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;
import com.welneria.framework.lifecycle.PostConstructAware;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs postConstruct() of every injected {@link PostConstructAware}: the ones created before the
 * database is up when {@link #start()} runs, later ones as soon as they are injected.
 */
class PostConstructListener implements TypeListener {

    private final List<PostConstructAware> pending = new ArrayList<>();
    private boolean started;

    @Override
    public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
        if (PostConstructAware.class.isAssignableFrom(type.getRawType())) {
            encounter.register((com.google.inject.spi.InjectionListener<I>) injectee -> added((PostConstructAware) injectee));
        }
    }

    private void added(PostConstructAware injectee) {
        synchronized (this) {
            if (!started) {
                pending.add(injectee);
                return;
            }
        }
        injectee.postConstruct();
    }

    void start() {
        List<PostConstructAware> waiting;
        synchronized (this) {
            started = true;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (PostConstructAware injectee : waiting) {
            injectee.postConstruct();
        }
    }
}
