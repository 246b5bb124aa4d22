/*
 * Drives a running server through the ServerSession stub found in the RMI registry on the server's
 * remote port. One server and one session serve all tests, and @Order fixes their sequence because
 * later tests rely on earlier ones. Test 1 creates the admin account that every login uses, and
 * test 3 registers VM 5, which tests 5 and 6 look up again. The tests cover first setup, refused
 * logins, call-tree reads with value extractors, modification delivery, the demo connection,
 * stored samples and live telemetry listing.
 */
package com.torrenex.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.backend.event.Modification;
import com.torrenex.backend.event.ModificationNotifier;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.common.security.PasswordHasher;
import com.torrenex.common.settings.AgentSettings;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.transactions.TransactionTreeValueType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.sampling.store.TransactionResults;
import com.torrenex.server.TestServer;
import com.torrenex.server.api.ClientConnection;
import com.torrenex.server.api.ServerSession;
import com.torrenex.server.core.demo.DemoConnection;
import com.torrenex.server.vm.VmRegistry;
import com.torrenex.common.util.CursorDirection;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VmIdentifier;
import com.welneria.framework.listener.Counter;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.message.SampleResultBatch;
import com.torrenex.agent.message.SampleResultEntry;
import com.torrenex.agent.sampling.SamplingTreeNode;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.sampling.store.RemoteTreeSampler;
import com.torrenex.server.history.LiveHistory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.CredentialException;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A client over RMI against a running server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RmiAccessTest {

    /**
     * Static and shared, so every ordered test works on the same database.
     */
    @TempDir
    static File data;
    static TestServer server;
    /**
     * A single remote stub; each test that needs a user opens its own ClientConnection through
     * login.
     */
    static ServerSession session;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(data);
        assertTrue(server.started);
        // ServerFacade.NAME is the name under which the session is bound in the registry.
        session = (ServerSession) LocateRegistry.getRegistry("localhost", server.remoteServerPort).lookup(ServerFacade.NAME);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static String hash(String password) {
        // Setup and login take the password as a PasswordHasher hash, so both go through this
        // helper.
        return PasswordHasher.hash(password);
    }

    @Test
    @Order(1)
    void setupOnlyOnceAndUnlicensed() throws Exception {
        // A fresh data directory has no users, which is what lets setupAdmin succeed below.
        assertTrue(session.hasNoUsers());
        session.setupAdmin("admin", "Admin", "admin@example.com", hash("secret"), List.of("ABCD-1234\n EFGH"), null, new GroupConfig());
        assertFalse(session.hasNoUsers());
        // The stored key text has lost both the line break and the space of the key passed to
        // setupAdmin.
        assertEquals("ABCD-1234EFGH", server.injector.getInstance(AgentSettings.class).getLicenseKeys().get(0).getKeyText());
        // The stored key yields neither a license nor an evaluation.
        assertFalse(session.isLicensed());
        assertFalse(session.isEvaluation());
        // Once a user exists, a second setup is refused with CredentialException.
        assertThrows(CredentialException.class, () -> session.setupAdmin("other", "Other", "", hash("x"), Collections.emptyList(), null, new GroupConfig()));
    }

    @Test
    @Order(2)
    void wrongOrEmptyPasswordRefused() {
        // A wrong hash, an empty string and an unknown login name all give the same exception, so
        // the caller cannot tell them apart.
        assertThrows(FailedLoginException.class, () -> session.login("admin", hash("wrong"), false));
        assertThrows(FailedLoginException.class, () -> session.login("admin", "", false));
        assertThrows(FailedLoginException.class, () -> session.login("nobody", hash("secret"), false));
    }

    @Test
    @Order(3)
    void loginReadsCallTreeThroughSession() throws Exception {
        // Id 5 under the root; tests 5 and 6 find this VM again by that id.
        VM vm = new VM(VmType.NAMED, 5, VmRegistry.ROOT_ID, "shop", "");
        server.injector.getInstance(VmRegistry.class).add(vm);
        // Floors to the current minute and steps back two, e.g. now 1_000_030_000 gives 16667 - 2
        // = 16665 minutes, so the slot is 999_900_000.
        long slot = (System.currentTimeMillis() / 60_000 - 2) * 60_000;
        TransactionResults results = new TransactionResults();
        // One GET /cart node with count 4 and time 900, plus a payload of type -1 with count 2 and
        // time 300.
        results.add(results.root, "GET /cart", TransactionType.WEB, "normal", 4, 900).addPayload(TransactionResults.payload(-1, "select cart", 2, 300));
        results.store(server.injector.getInstance(StatementFactory.class), vm, slot);
        TransactionCursor cursor = server.injector.getInstance(CursorProvider.class)
                .getCursor(vm, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION, slot, TimeRequirement.START_TIME);

        ClientConnection connection = session.login("admin", hash("secret"), false);
        assertEquals("admin", connection.getUser().getLoginName());
        // A successful login records the last-login time on the stored user.
        assertNotNull(server.injector.getInstance(com.torrenex.data.user.UserManager.class).getByLoginName("admin").getLastLogin());
        TransactionTreeData tree = connection.getTransactionTreeData(cursor, true, true);
        assertEquals("GET /cart", tree.getTransactionTree().children().iterator().next().getName());
        // the average time of the transaction, read through the session
        TransactionInfo cart = new TransactionInfo("GET /cart", TransactionType.WEB);
        // The average is total time over count: 900 / 4 = 225.
        assertEquals(225L, new TransactionValueExtractor.TransactionInfoExtractor(cart).extract(connection, cursor, TransactionTreeValueType.AVERAGE));
        assertEquals(4L, new TransactionValueExtractor.TransactionInfoSimpleExtractor(cart).extract(connection, cursor, TransactionTreeValueType.COUNT));
        // The payload's total time, 300, found by its description and type -1.
        assertEquals(300L, new TransactionValueExtractor.HotspotValueExtractor("select cart", -1).extract(connection, cursor, TransactionTreeValueType.TOTAL));

        // a modification pushed for the user reaches the session
        server.injector.getInstance(ModificationNotifier.class).broadcastModification(connection.getUser(), new Modification());
        // The first registered connection is taken to be the session of the login above, then cast
        // to ClientSession to read its queue.
        ClientSession open = (ClientSession) server.injector.getInstance(ConnectionRegistry.class).getConnections().iterator().next();
        // takeModifications returns the one modification broadcast above.
        assertEquals(1, open.takeModifications().size());
    }

    @Test
    @Order(4)
    void demoLoginReadsDemoGroupsAndSamples() throws Exception {
        // The third login argument set to true yields a DemoConnection rather than a session on
        // stored data.
        DemoConnection demo = (DemoConnection) session.login("admin", hash("secret"), true);
        // the VMs of the demo data source sit in the groups Production/Shop, Production/Backend, Test and root
        Group<Map<ThresholdIdentifier, Counter>> root = demo.getRootGroup();
        Group<Map<ThresholdIdentifier, Counter>> production = root.getChildren().get(new VmIdentifier("Production", VmType.GROUP));
        assertEquals(2, production.getChildren().size());
        // The demo data source offers 100 transactions.
        assertEquals(100, demo.getTransactions().size());
        SampleCursor first = demo.getFirstSampleCursor();
        SampleData sample = demo.getSampleData(first);
        assertEquals(3, sample.getTree().getChildCount());
        assertEquals(12, sample.getPayloads().size());
        // the first cursor is the newest, so only an older one precedes it
        assertNull(demo.getAdjacentSampleCursor(first, CursorDirection.NEXT));
        // The previous cursor lies one TEN_MINUTE extent before the first, so demo samples step by
        // ten minutes.
        assertEquals(first.getTime() - TransactionTreeInterval.TEN_MINUTE.getTimeExtent(), demo.getAdjacentSampleCursor(first, CursorDirection.PREVIOUS).getTime());
        assertEquals(720, demo.getSampleHistogram().getEntries().size());
    }

    @Test
    @Order(5)
    void sessionReadsStoredSamples() throws Exception {
        VmRegistry vms = server.injector.getInstance(VmRegistry.class);
        // The VM registered in test 3.
        VM vm = vms.findVm(5);
        // a batch as an agent's SAMPLE_DATA brings it: one slow GET /cart a minute ago
        SampleResultBatch batch = new SampleResultBatch();
        SamplingTreeNode root = new SamplingTreeNode();
        root.getOrCreateChild(new SamplingTreeNode(null, "Cart", "load", 10)).addTime(300);
        // Read as nanoseconds, -60_000_000_000 is minus 60 seconds, the minute named in the
        // comment above.
        batch.getEntries().add(new SampleResultEntry("GET /cart", TransactionType.WEB.getId(), PolicyEventType.SLOW, -60_000_000_000L, root, new HashMap<>(), null));
        server.injector.getInstance(RemoteTreeSampler.class).recordSample(batch, vm, vms.getRootVm(), 1);

        ClientConnection connection = session.login("admin", hash("secret"), false);
        long now = System.currentTimeMillis();
        // 3_600_000 ms looks one hour back from now for names of SLOW samples.
        assertEquals(Set.of(new TransactionInfo("GET /cart", TransactionType.WEB)), connection.getSampleNames(vm, now - 3_600_000, PolicyEventType.SLOW));
        SampleCursor cursor = connection.getCursor(new TransactionInfo("GET /cart", TransactionType.WEB), PolicyEventType.SLOW, vm, now, null);
        // The histogram counts summed over all entries come to 1, the single sample recorded
        // above.
        assertEquals(1, connection.getHistogram(cursor).getEntries().stream().mapToInt(SampleHistogramData.Entry::getCount).sum());
        // The sample's tree has the single child added under its root above.
        assertEquals(1, connection.getSampleData(cursor).getTree().getChildCount());
    }

    @Test
    @Order(6)
    void sessionListsVmsOfLiveHistory() throws Exception {
        // The VM registered in test 3; no agent connects for it in this class.
        VM vm = server.injector.getInstance(VmRegistry.class).findVm(5);
        // a value as an agent's TELEMETRY_DATA brings it starts the VM's history
        TelemetryIdentifier carts = new TelemetryIdentifier(Telemetry.CUSTOM.getMainId(), "Open carts");
        server.injector.getInstance(LiveHistory.class).record(vm, carts, 300);

        ClientConnection connection = session.login("admin", hash("secret"), false);
        // The persistent identifier is built from the same main and sub ids as the recorded
        // identifier, so it selects the series just recorded.
        TelemetryType type = new TelemetryType(new PersistentTelemetryIdentifier(carts.getMainId(), carts.getSubId()), "Open carts");
        // VmFilter.CONNECTED returns VM 5 here even though no agent is connected, because the
        // recorded value started its history.
        List<VmDataHolder> data = connection.getVmData(VmFilter.CONNECTED, SparkLineRange.LAST_HOUR, List.of(type));
        assertEquals(1, data.size());
        assertEquals(vm, data.get(0).getVm());
        assertEquals(FrequencyUnit.PER_MINUTE, data.get(0).getFrequencyUnit());
        assertEquals("Open carts", data.get(0).getSparkLines().keySet().iterator().next().getName());
    }
}
