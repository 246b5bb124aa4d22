package com.torrenex.agent.base.probe;

/**
 * Services a probe offers to its targets.
 */
public interface ProbeSupport {
}
