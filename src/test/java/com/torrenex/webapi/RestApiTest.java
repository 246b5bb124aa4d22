/*
 * Drives the REST API over real HTTP against a TestServer, using Basic credentials for an admin
 * user that is stored first. The first test serves the web UI and the API on one port, so calls go
 * under /api/. It connects an agent so a VM appears, stores two calls for one minute, and checks
 * groups, telemetry, transaction views, VM and group data, cache clearing and error statuses. The
 * second test gives the API its own port, where the endpoints answer at the root path.
 */
package com.torrenex.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.protocol.AgentConnection;
import com.torrenex.common.security.PasswordHasher;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.sampling.store.TransactionResults;
import com.torrenex.server.TestServer;
import com.torrenex.server.vm.VmRegistry;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.agent.config.VmType;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestApiTest {
	private static final long MINUTE = 60_000;

	/**
	 * Returns the status code, a space and the body, reading the error stream for statuses of 400
	 * and up. That stream can be null, which gives an empty body, so a 204 yields "204 ".
	 */
	private static String call(String method, String url, String password) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)));
		int status = connection.getResponseCode();
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Fails unless the status is 200, then parses from index 4, skipping the three digits and the
	 * space that call puts before the body.
	 */
	private static JsonNode json(String url) throws Exception {
		String response = call("GET", url, "secret");
		assertEquals("200", response.substring(0, 3), response);
		return new ObjectMapper().readTree(response.substring(4));
	}

	/**
	 * The login must be admin, because call always sends admin as the user name.
	 */
	private static void addUser(TestServer server) throws Exception {
		User user = new User();
		user.setLoginName("admin");
		user.setPasswordHash(PasswordHasher.hash("secret"));
		user.setAccessLevel(AccessLevel.ADMIN);
		server.injector.getInstance(UserManager.class).store(user);
	}

	@Test
	void everyCallAnswersOnApiPath(@TempDir File data) throws Exception {
		int port = TestServer.freePort();
		try (TestServer server = new TestServer(data, "httpPort=" + port, "apiPort=" + port)) {
			addUser(server);
			AgentConnection agent = new AgentConnection("localhost", server.vmPort, false, "a1", "shop/checkout", "host", 1, (command, parameter, context) -> null);
			agent.connect();
			VmRegistry registry = server.injector.getInstance(VmRegistry.class);
			VM vm = null;
			// Polls up to 100 times at 50 ms each, about five seconds, until the agent's VM is
			// registered under its name. The loop ends as soon as the VM is found.
			for (int i = 0; i < 100 && vm == null; i++) {
				Thread.sleep(50);
				vm = registry.getVmByIdentifier(new VmIdentifier("shop/checkout", VmType.NAMED));
			}
			// Start of the minute two whole minutes back, so the stored calls fall in a completed
			// minute that the time parameter below selects.
			long slot = (System.currentTimeMillis() / MINUTE - 2) * MINUTE;
			TransactionResults results = new TransactionResults();
			results.add(results.root, "GET /cart", TransactionType.WEB, "normal", 2, 40);
			results.store(server.injector.getInstance(StatementFactory.class), vm, slot);

			String api = "http://localhost:" + port + "/api/";
			String target = "vm=shop/checkout&time=" + slot;
			// The agent's name shop/checkout places its VM in group shop, which is not a pool and
			// whose members call lists that VM.
			assertEquals("[{\"name\":\"shop\",\"pool\":false}]", json(api + "groups").toString());
			assertEquals("[\"shop/checkout\"]", json(api + "groups/members?group=shop&poolSubgroups=true").toString());
			assertEquals("transactions/frequency", json(api + "telemetry/types").get(0).get("name").asText());
			JsonNode average = json(api + "telemetry/data?selector=transactions/average&" + target);
			// Two calls with a total of 40 give an average of 40 / 2 = 20, read at index 59 of the
			// values for the stored minute.
			assertEquals(20, average.get("node").get("values").get(59).asLong());
			// two calls in the minute, in the default frequency unit (per minute)
			assertEquals(2, json(api + "telemetry/data?selector=transactions/frequency&" + target).get("node").get("values").get(59).asLong());
			assertEquals("GET /cart", json(api + "transactions/callTree?" + target).get("tree").get("children").get(0).get("name").asText());
			assertEquals("HOT_SPOTS", json(api + "transactions/hotSpots?" + target).get("kind").asText());
			assertEquals("OVERDUE", json(api + "transactions/overdue?" + target).get("kind").asText());
			assertEquals(0, json(api + "transactions/endUser?" + target).get("data").get("entries").size());
			assertEquals("JDBC", json(api + "transactions/probe?probe=jdbc&" + target).get("probe").asText());
			// The normal count of 2 is the count stored with status normal.
			assertEquals(2, json(api + "vm/data?vm=shop/checkout").get("stats").get("normal").asLong());
			assertEquals("shop", json(api + "group/data?group=shop").get("attributes").get("vm").asText());
			// a name changed in the database is read again once the caches are cleared
			server.injector.getInstance(StatementFactory.class).execute(c -> c.createStatement().executeUpdate("UPDATE transaction_strings SET name = 'GET /basket' WHERE name = 'GET /cart'"));
			assertEquals("204 ", call("POST", api + "cache/clear", "secret"));
			assertEquals("GET /basket", json(api + "transactions/callTree?" + target).get("tree").get("children").get(0).get("name").asText());
			// A wrong password yields 401, and only the status code is compared.
			assertEquals("401", call("GET", api + "groups", "wrong").substring(0, 3));
			// An unknown VM yields 404, with the message as the whole body.
			assertEquals("404 vm not found: nope", call("GET", api + "vm/data?vm=nope", "secret"));
			agent.close();
		}
	}

	@Test
	void separateApiPortAnswersAtRoot(@TempDir File data) throws Exception {
		int apiPort = TestServer.freePort();
		// Only apiPort is set here, so the API has a port of its own and answers without the /api/
		// prefix. With no agent connected, the group list is empty.
		try (TestServer server = new TestServer(data, "apiPort=" + apiPort)) {
			addUser(server);
			assertEquals("200 []", call("GET", "http://localhost:" + apiPort + "/groups", "secret"));
			assertEquals("401", call("GET", "http://localhost:" + apiPort + "/groups", "wrong").substring(0, 3));
		}
	}
}
