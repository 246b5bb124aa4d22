/*
 * Starts a server whose REST API shares the HTTP port, stores an admin user and stops
 * LiveHistory's own sampling, so each test calls sample() itself. A real AgentConnection registers
 * the VM shop/checkout on the VM port, and connect polls the registry until it appears. Values are
 * recorded straight into LiveHistory and read back as JSON through the API with basic
 * authentication. The tests check the point layout of a series and its gap marker, the agent's
 * connection count, that values survive a disconnect, and the server's own DB Connections metric.
 */
package com.torrenex.server.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.protocol.AgentConnection;
import com.torrenex.common.security.PasswordHasher;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.TestServer;
import com.torrenex.server.vm.VmRegistry;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiveHistoryTest {

	/**
	 * Every call authenticates as the admin user with password secret that startWithUser stores,
	 * and fails the test on any status but 200.
	 */
	private static JsonNode get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new ObjectMapper().readTree(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Returns the API base on the given port, which the tests also pass as httpPort and apiPort.
	 */
	private static String startWithUser(TestServer server, int port) throws Exception {
		User user = new User();
		user.setLoginName("admin");
		user.setPasswordHash(PasswordHasher.hash("secret"));
		user.setAccessLevel(AccessLevel.ADMIN);
		server.injector.getInstance(UserManager.class).store(user);
		// the test closes the sample intervals itself
		server.injector.getInstance(LiveHistory.class).stop();
		return "http://localhost:" + port + "/api/";
	}

	/** Connects the agent and waits until the server knows its VM. */
	private static VM connect(TestServer server, AgentConnection agent) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds, and returns null if the VM has not
		// appeared by then.
		agent.connect();
		VmRegistry registry = server.injector.getInstance(VmRegistry.class);
		VM vm = null;
		for (int i = 0; i < 100 && vm == null; i++) {
			Thread.sleep(50);
			vm = registry.getVmByIdentifier(new VmIdentifier("shop/checkout", VmType.NAMED));
		}
		return vm;
	}

	@Test
	void reportedValuesComeBackAsSeriesWithGap(@TempDir File data) throws Exception {
		int port = TestServer.freePort();
		// Both ports are the same free port, which is the port startWithUser builds the API URL
		// from.
		try (TestServer server = new TestServer(data, "httpPort=" + port, "apiPort=" + port)) {
			String api = startWithUser(server, port);
			LiveHistory history = server.injector.getInstance(LiveHistory.class);
			// The command handler returns null for every command, so the agent only reports in.
			AgentConnection agent = new AgentConnection("localhost", server.vmPort, false, "a1", "shop/checkout", "host", 1, (command, parameter, context) -> null);
			VM vm = connect(server, agent);
			TelemetryIdentifier queue = new TelemetryIdentifier(Telemetry.CUSTOM.getMainId(), "Queue size");
			// one minute per point of an hour's series: 5, then a minute without a value, then 7
			history.record(vm, queue, 5);
			for (int i = 0; i < 120; i++) {
				history.sample();
			}
			history.record(vm, queue, 7);
			for (int i = 0; i < 60; i++) {
				history.sample();
			}
			JsonNode values = get(api + "telemetry/data?vm=shop/checkout&selector=devops:Queue%20size").get("node").get("values");
			assertEquals(60, values.size());
			assertEquals(5, values.get(57).asLong());
			// A minute without a value comes back as Long.MIN_VALUE rather than as zero or a
			// missing element.
			assertEquals(Long.MIN_VALUE, values.get(58).asLong());
			assertEquals(7, values.get(59).asLong());
			// the connected agent counts in its VM's connections
			assertEquals(1, get(api + "telemetry/data?vm=shop/checkout&selector=connections").get("node").get("children").get(0).get("values").get(59).asLong());
			agent.close();
		}
	}

	@Test
	void telemetryStaysAfterDisconnect(@TempDir File data) throws Exception {
		int port = TestServer.freePort();
		try (TestServer server = new TestServer(data, "httpPort=" + port, "apiPort=" + port)) {
			String api = startWithUser(server, port);
			LiveHistory history = server.injector.getInstance(LiveHistory.class);
			AgentConnection agent = new AgentConnection("localhost", server.vmPort, false, "a1", "shop/checkout", "host", 1, (command, parameter, context) -> null);
			VM vm = connect(server, agent);
			history.record(vm, new TelemetryIdentifier(Telemetry.CUSTOM.getMainId(), "Queue size"), 5);
			history.sample();
			agent.close();
			// Waits up to about five seconds for the VM's history to turn inactive after the
			// disconnect.
			for (int i = 0; i < 100 && history.getStore(vm).getHistory().isActive(); i++) {
				Thread.sleep(50);
			}
			// The value sampled before the disconnect is still the last point of the series.
			assertEquals(5, get(api + "telemetry/data?vm=shop/checkout&selector=devops:Queue%20size").get("node").get("values").get(59).asLong());
		}
	}

	@Test
	void serverMetricIsTelemetry(@TempDir File data) throws Exception {
		int port = TestServer.freePort();
		try (TestServer server = new TestServer(data, "httpPort=" + port, "apiPort=" + port)) {
			String api = startWithUser(server, port);
			// One sample records the server's own metrics as telemetry without any agent.
			server.injector.getInstance(LiveHistory.class).sample();
			assertTrue(get(api + "telemetry/types").toString().contains("\"devops:DB Connections\""));
			JsonNode lines = get(api + "telemetry/data?selector=devops:DB%20Connections").get("node").get("children");
			assertEquals("Busy", lines.get(0).get("description").asText());
			// The third line's last point must be positive; the JSON of all lines is the failure
			// message.
			assertTrue(lines.get(2).get("values").get(59).asLong() > 0, lines.toString());
		}
	}
}
