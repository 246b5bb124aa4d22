package com.torrenex.data.sampling;

import java.io.Serializable;

/**
 * Position in the stored samples of one transaction.
 */
public interface SampleCursor extends Serializable {

	boolean isDataAvailable();

	/**
	 * The start time of the sample at the position.
	 */
	long getTime();
}
