package com.torrenex.agent.base.control.concurrent;

/**
 * Wraps a failure inside a probe.
 */
public class ProbeException extends RuntimeException {
    public ProbeException(Throwable cause) {
        super(cause);
    }
}
