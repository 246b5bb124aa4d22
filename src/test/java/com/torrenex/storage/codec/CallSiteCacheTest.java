/*
 * Starts a server on a data directory, resolves a call site for the path GET /cart >
 * CartService.load and keeps the negative site id it gets. It then closes the server, starts a new
 * one on the same directory and resolves the same path with a different agent site id. It expects
 * the same id, so the mapping from path to consolidated id outlives the server.
 */
package com.torrenex.storage.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.AgentTransactionTree;
import com.torrenex.server.TestServer;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CallSiteCacheTest {

	/**
	 * Builds the two-level tree path fresh on each call, so only the names, types and policy tie
	 * the two resolutions together.
	 */
	private static SpanContext resolve(TestServer server, int agentSiteId) {
		AgentTransactionTree root = new AgentTransactionTree();
		AgentTransactionTree node = root.getOrCreateChild(new AgentTransactionTree("GET /cart", TransactionType.WEB, "normal"))
				.getOrCreateChild(new AgentTransactionTree("CartService.load", TransactionType.POJO, "normal"));
		return server.injector.getInstance(CallSiteCache.class).resolveSite(node, new SpanContext(agentSiteId, 5));
	}

	@Test
	void callSiteIdsStayStableAcrossRestart(@TempDir File data) {
		// Declared outside both blocks so the second server's result can be compared with the
		// first.
		int id;
		try (TestServer server = new TestServer(data)) {
			id = resolve(server, 17).getSiteId();
			// Consolidated ids are negative, unlike the agent's 17.
			assertTrue(id < 0);
		}
		// The first server is closed, and its lock files are waited out, before the second opens
		// the same directory.
		try (TestServer server = new TestServer(data)) {
			// the agent hands out new site ids after a restart; the path keeps its consolidated id
			assertEquals(id, resolve(server, 42).getSiteId());
		}
	}
}
