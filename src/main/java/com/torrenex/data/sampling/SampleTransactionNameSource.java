/*
 * Offers three sources for transaction names: the last hour, the last day, or the sampled ones.
 */
package com.torrenex.data.sampling;

public enum SampleTransactionNameSource {
	LAST_HOUR, LAST_DAY, SAMPLED
}
