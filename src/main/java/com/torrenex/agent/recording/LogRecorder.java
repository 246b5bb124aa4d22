package com.torrenex.agent.recording;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the warnings and errors the monitored program logs.
 */
public class LogRecorder {
    private final AtomicLong warnings = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    public void recordWarning() {
        warnings.incrementAndGet();
    }

    public void recordError() {
        errors.incrementAndGet();
    }

    public long getWarnings() {
        return warnings.get();
    }

    public long getErrors() {
        return errors.get();
    }

    /**
     * The counts since the last call: warnings, errors.
     */
    public long[] takeCounts() {
        return new long[] {warnings.getAndSet(0), errors.getAndSet(0)};
    }
}
