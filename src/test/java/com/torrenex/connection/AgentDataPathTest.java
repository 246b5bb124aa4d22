/*
 * Starts a test server with a threshold and a trigger written as XML config files, then runs a
 * shop in a separate JVM with the agent jar attached. While the shop runs, the test waits for the
 * heap and thread dumps that the trigger's actions write into the snapshot directory. It also
 * polls the REST API, as a stored admin user, for the custom metric and for the JDBC telemetry.
 * After the shop process exits with status 0, the test reads the stored call tree, the hot spots,
 * the SQL statements and the very slow sample histogram through the server's own services.
 */
package com.torrenex.connection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.recording.ShopApp;
import com.torrenex.annotation.Metric;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.common.security.PasswordHasher;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.config.triggers.TriggerSettings;
import com.torrenex.data.config.triggers.actions.HeapDumpAction;
import com.torrenex.data.config.triggers.actions.ThreadDumpAction;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.user.User;
import com.torrenex.data.user.UserManager;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.sampling.api.SampleService;
import com.torrenex.server.TestServer;
import com.torrenex.server.vm.VmRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.beans.DefaultPersistenceDelegate;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A web shop run with the agent jar against a running server: its transactions are stored and
 * read back as call tree and hot spots, the samples of its very slow request as a histogram, and
 * its @Metric value and its JDBC statements as telemetry series.
 * A threshold trigger on that value with a heap-dump and a thread-dump action brings its dumps into
 * the server's snapshot directory while it runs.
 */
class AgentDataPathTest {
    /**
     * The shop with a custom telemetry, outside the agent's packages, which the agent does not scan.
     */
    public static class MeteredShop {
        /**
         * Returns 3. At fixed point with two decimals this is reported as 300, the value the test
         * expects from the API.
         */
        @Metric("Open carts")
        static int openCarts() {
            return 3;
        }

        /**
         * Hands its arguments, here "8000", to the shop's own main.
         */
        public static void main(String[] args) throws Exception {
            ShopApp.main(args);
        }
    }

    @Test
    void shopDataIsStoredAndReadBack(@TempDir File data) throws Exception {
        int port = TestServer.freePort();
        // a threshold trigger on its @Metric value with a heap-dump and a thread-dump action, read
        // by the server at its start
        PersistentTelemetryIdentifier carts = new PersistentTelemetryIdentifier(Telemetry.CUSTOM.getMainId(), "Open carts");
        Threshold threshold = new Threshold();
        threshold.setTelemetryIdentifier(carts);
        threshold.setUpperBound(100L);
        ThresholdTrigger trigger = new ThresholdTrigger(new ThresholdIdentifier(carts, null), Trigger.Interval.NONE, 1, Trigger.Interval.MINUTE, 1);
        // XMLEncoder rebuilds a list by calling its public constructor and add, which an ArrayList
        // offers.
        trigger.setTriggerActions(new ArrayList<>(List.of(new HeapDumpAction(), new ThreadDumpAction())));
        TriggerSettings settings = new TriggerSettings();
        settings.getTriggers().add(trigger);
        // Creates the config directory, because the encoder's FileOutputStream does not create
        // missing parent directories.
        new File(data, "config").mkdirs();
        // Each pair holds a file name and the object to encode, so thresholds.xml gets a list with
        // the threshold and triggers.xml gets the trigger settings.
        for (Object[] file : new Object[][] {{"thresholds.xml", new ArrayList<>(List.of(threshold))}, {"triggers.xml", settings}}) {
            try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(new File(data, "config/" + file[0])))) {
                // Makes XMLEncoder write the identifier as a constructor call whose arguments are
                // read from its mainId and subId properties.
                encoder.setPersistenceDelegate(PersistentTelemetryIdentifier.class, new DefaultPersistenceDelegate(new String[] {"mainId", "subId"}));
                encoder.writeObject(file[1]);
            }
        }
        // The same free port serves both HTTP and the API, so the REST calls below go to that one
        // port.
        try (TestServer server = new TestServer(data, "httpPort=" + port, "apiPort=" + port)) {
            // Uses the java binary of the running JVM and the test's own classpath. The agent's
            // options pick the jdbc and servlet technologies, the VM name "shop" and the server's
            // agent port.
            List<String> command = Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath()
                            + "=technologies=jdbc+servlet,name=shop,port=" + server.vmPort,
                    "-cp", System.getProperty("java.class.path"), MeteredShop.class.getName(), "8000");
            // Merges stderr into stdout, so that the one stream read later holds all of the shop's
            // output for the failure messages.
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            VmRegistry registry = server.injector.getInstance(VmRegistry.class);
            // the agent's telemetry message fires the trigger; its dumps arrive while the shop runs
            File[] dumps = {};
            File[] threadDumps = {};
            // Polls up to 200 × 50 ms, 10 seconds, until both a heap dump and a thread dump exist.
            for (int i = 0; i < 200 && (dumps.length == 0 || threadDumps.length == 0); i++, Thread.sleep(50)) {
                dumps = new File(data, "snapshots").listFiles((dir, name) -> name.endsWith(".hpz"));
                threadDumps = new File(data, "snapshots").listFiles((dir, name) -> name.endsWith(".txt.gz"));
            }
            assertEquals(1, dumps.length);
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(dumps[0]))) {
                // A heap dump in HPROF format starts with the ASCII text "JAVA PROFILE".
                assertTrue(new String(in.readNBytes(12), StandardCharsets.US_ASCII).startsWith("JAVA PROFILE"));
            }
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(threadDumps[0]))) {
                // "Full thread dump" is the heading of a JVM thread dump.
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Full thread dump"));
            }
            // its @Metric value, fixed-point with two decimals, in the live history of its VM while it is connected
            User user = new User();
            user.setLoginName("admin");
            user.setPasswordHash(PasswordHasher.hash("secret"));
            user.setAccessLevel(AccessLevel.ADMIN);
            server.injector.getInstance(UserManager.class).store(user);
            List<Long> reported = new ArrayList<>();
            List<Long> recorded = new ArrayList<>();
            // Polls every 100 ms for up to 10 seconds. It stops as soon as both series have a
            // value, or when the shop process has ended, because the live history is only read
            // while the VM is connected.
            for (int i = 0; i < 100 && (reported.isEmpty() || recorded.isEmpty()) && p.isAlive(); i++) {
                Thread.sleep(100);
                HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port
                        + "/api/telemetry/data?vm=shop&selector=devops:Open%20carts").openConnection();
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
                if (reported.isEmpty() && connection.getResponseCode() == 200) {
                    new ObjectMapper().readTree(connection.getInputStream()).get("node").get("values").forEach(v -> {
                        // Keeps every value other than Long.MIN_VALUE. The assertion below expects
                        // exactly one, 300.
                        if (v.asLong() != Long.MIN_VALUE) {
                            reported.add(v.asLong());
                        }
                    });
                }
                // the JDBC probe's telemetry: the statements recorded in its transactions
                connection = (HttpURLConnection) new URL("http://localhost:" + port + "/api/telemetry/data?vm=shop&selector=probe:jdbc").openConnection();
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
                if (recorded.isEmpty() && connection.getResponseCode() == 200) {
                    for (com.fasterxml.jackson.databind.JsonNode line : new ObjectMapper().readTree(connection.getInputStream()).get("node").get("children")) {
                        if (line.get("description").asText().equals("Recorded Statements") && line.get("values").get(59).asLong() > 0) {
                            recorded.add(line.get("values").get(59).asLong());
                        }
                    }
                }
            }
            // readAllBytes returns only when the process closes its output, so the shop has
            // finished before waitFor checks for exit status 0.
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, p.waitFor(), out);
            assertEquals(List.of(300L), reported, out);
            assertFalse(recorded.isEmpty(), out);
            long now = System.currentTimeMillis();

            VM vm = registry.getVmByIdentifier(new VmIdentifier("shop", VmType.NAMED));
            assertNotNull(vm, out);
            CursorProvider provider = server.injector.getInstance(CursorProvider.class);
            // A cursor on the hour interval nearest to now, covering the shop run that just ended.
            TransactionCursor cursor = provider.getCursor(vm, TransactionTreeInterval.HOUR, TransactionDataType.TRANSACTION, now, TimeRequirement.NEAREST_START_TIME);
            // the very slow request is a node of its own when its policy classes it so
            assertEquals(Map.of("/shop/cart/<id>", 4L), counts(provider.loadCallTree(cursor, false, false).getTransactionTree()), out);
            assertEquals(Map.of("/shop/cart/<id>", 4L), counts(provider.loadHotSpots(cursor, false, false).getTransactionTree()));
            // its two SQL statements per request
            List<String> statements = new ArrayList<>();
            for (ProbeHotspots.PrimaryEntry e : provider.loadProbeData(cursor, false, -1).getEntries()) {
                statements.add(e.getDescription() + " " + e.getCount());
            }
            // Sorting makes the comparison independent of the order in which the entries are
            // returned.
            statements.sort(null);
            assertEquals(List.of("INSERT INTO ITEM VALUES (?, ?) 4", "SELECT COUNT(*) FROM ITEM WHERE ID > ? 4"), statements);

            SampleService samples = server.injector.getInstance(SampleService.class);
            SampleCursor sampleCursor = samples.getCursor(new TransactionInfo("/shop/cart/<id>", TransactionType.WEB), PolicyEventType.VERY_SLOW, vm, now, null);
            SampleHistogramData histogram = samples.getHistogram(sampleCursor);
            // Adds the counts of all histogram entries; the one very slow request gives a total of
            // 1.
            assertEquals(1, histogram.getEntries().stream().mapToInt(SampleHistogramData.Entry::getCount).sum());
        }
    }

    /**
     * Sums the counts of the direct children by name, so that children with the same name add up
     * and are not overwritten.
     */
    private static Map<String, Long> counts(TransactionTree tree) {
        Map<String, Long> result = new HashMap<>();
        for (TransactionTree child : tree.children()) {
            result.merge(child.getName(), child.getCount(), Long::sum);
        }
        return result;
    }
}
