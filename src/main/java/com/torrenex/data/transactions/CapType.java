package com.torrenex.data.transactions;

/**
 * The caps of the transaction store that have been reached.
 */
public enum CapType {
	CALL_SITE, TRANSACTION, PAYLOAD
}
