/*
 * Turns incoming web requests into agent transactions. enter runs on each request entry, but only
 * the outermost one reads the path, query and a header from the protocol object through reflective
 * getters. It starts a span when the header parses, then matches the configured definitions to
 * name and create a transaction. exit finishes that transaction and span once depth returns to
 * zero, using the exception or an HTTP status of 400 or more as the status, and then resets the
 * context. recordStatus stores the response status only while a transaction is open.
 */
package com.torrenex.agent.recorders;

import com.torrenex.agent.base.webservice.RunnableTracker;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.agent.transaction.TransactionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class WebTransactionRecorder extends RunnableTracker {

	/**
	 * Requests whose path contains this prefix are marked skipped.
	 */
	public static final String TORRENEX_PATH_PREFIX = "/__torrenex/";

	private static WebTransactionRecorder INSTANCE = new WebTransactionRecorder();

	/**
	 * setTransactions replaces the list reference, and the default empty list matches nothing.
	 */
	private List<WebTransactionDef> transactions = new ArrayList<WebTransactionDef>();

	public static WebTransactionRecorder getInstance() {
		return INSTANCE;
	}

	public void setTransactions(List<WebTransactionDef> transactions) {
		this.transactions = transactions;
	}

	protected WebTransactionRecorder() {
		super("X-ejt-pws");
	}

	@Override
	protected boolean isThreadTracking() {
		return false;
	}

	@Override
	protected boolean isRequestTracking() {
		return true;
	}

	@Override
	protected void enter(Object method, Object protocol) {
		Context tc = getContext();
		// The bucket is built once per context from the protocol's class and kept only if valid.
		// Without it, path stays null and no transaction starts.
		if (tc.bucket == null && protocol != null) {
			Bucket bucket = new Bucket(protocol.getClass());
			if (bucket.isValid()) {
				tc.bucket = bucket;
			}
		}
		// depth counts nested entries, so only the outermost entry for a request does matching.
		tc.depth++;
		if (tc.depth == 1) {
			Class runnableClass = method.getClass();
			// runnables of excluded classes are not recorded
			if (excludedClassNames.contains(runnableClass.getName())) {
				tc.skipped = true;
			} else {
				String path = null;
				String query = null;
				SpanContext spanContext = null;
				// Any failure in the getters is swallowed and leaves path null. The request is
				// then neither skipped nor matched.
				try {
					if (tc.bucket != null) {
						path = (String)tc.bucket.pathGetter.invoke(protocol, OBJECTS_NO_PARAMETERS);
						query = (String)tc.bucket.queryGetter.invoke(protocol, OBJECTS_NO_PARAMETERS);
						String raw = (String)tc.bucket.headerGetter.invoke(protocol, headerArguments);
						if (raw != null) {
							spanContext = SpanContext.parse(raw);
						}
					}
				} catch (Throwable t) {
				}
				if (path != null) {
					// requests to the agent's own paths are not recorded
					if (path.contains(TORRENEX_PATH_PREFIX)) {
						tc.skipped = true;
					} else {
						if (spanContext != null) {
							// The span starts before matching, so it also exists when no
							// transaction is created.
							tc.spanId = tc.context.startSpan(spanContext, 0);
						}
						matchTransaction(path, query, tc);
					}
				} 
			}
		}
	}

	/**
	 * Clears earlier ids before matching. The request string joins path and query, so "/shop/cart"
	 * with "id=7" becomes "/shop/cart?id=7", while an empty query leaves the path alone. The loop
	 * stops once both a name and a policy are found. The name comes from the first matching
	 * definition with naming active, and the policy from the first with policy active, which may
	 * be different definitions. A matching discard definition returns before any transaction is
	 * pushed.
	 */
	public void matchTransaction(String path, String query, Context tc) {
		tc.transactionIds.clear();
		String requestString = path;
		if (query != null && query.length() > 0) {
			requestString = requestString + "?" + query;
		}
		
		String transactionName = null;
		WebTransactionDef.WebTransactionEnvironment environment = null;
		TransactionDef policyDef = null;
		for (int i = 0; i < transactions.size() && (transactionName == null || policyDef == null); i++) {
			WebTransactionDef transaction = transactions.get(i);
			Matcher m = transaction.matchesWithMatcher(requestString);
			if (m != null) {
				if (transaction.isDiscard()) {
					return; // immediately discard
				}
				if (policyDef == null && transaction.isPolicyActive()) {
					policyDef = transaction;
				}
				if (transactionName == null) {
					if (transaction.isNamingActive()) {
						environment = new WebTransactionDef.WebTransactionEnvironment(m, path, query);
						transactionName = WebTransactionDef.getTransactionName(transaction.getNaming().getNamingElements(), environment);
					}
				}
			}
		}
		if (transactionName != null) {
			// Without a policy definition, def is null, and the discard policy suppresses the
			// transaction.
			PolicyDef def = policyDef == null ? null : policyDef.findPolicyDef(transactionName);
			if (def == TransactionDef.DISCARD_POLICY_DEF) {
				return;
			}
			tc.transactionIds.push(tc.context.createTransaction(transactionName, environment, TransactionType.WEB, true, def, null));
		}
	}

	@Override
	protected void exit(Throwable exception) {
		Context c = getContext();
		// The guard keeps an exit without a matching enter from driving depth negative.
		if (c.depth > 0) { 
			c.depth--;
			if (c.depth == 0) {
				try {
					if (!c.skipped) {
						Object status = null;
						// pop returns 0 when no transaction was pushed, so only the span, if any,
						// is finished.
						long id = c.transactionIds.pop(0L);
						if (id != 0) {
							if (exception != null) {
								// An exception takes precedence over the status, and statuses
								// below 400 leave status null.
								status = exception;
							} else if (c.status >= 400) {
								status = c.status;
							}
							c.context.finish(id, status);
						}
						if (c.spanId != 0) {
							c.context.finish(c.spanId, status);
						}
					}
				} finally {
					// Runs in finally so the next request starts from a clean context even if
					// finish throws.
					c.reset();
				}
			}
		}
	}
	
	@Override
	public void recordStatus(Class cls, Object instance, int status) {
		Context c = getContext();
		if (c.depth > 0) {
			// peek returns 0 when no transaction was pushed, in which case the status is dropped.
			long id = c.transactionIds.peek(0);
			if (id != 0) {
				c.status = status;
			}
		}
	}

}
