package com.torrenex.data.sampling;

/**
 * Position in the stored samples of one transaction.
 */
public interface SampleCursor {
}
