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
import java.util.Map;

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

    @TempDir
    static File data;
    static TestServer server;
    static ServerSession session;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(data);
        assertTrue(server.started);
        session = (ServerSession) LocateRegistry.getRegistry("localhost", server.remoteServerPort).lookup(ServerFacade.NAME);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    static String hash(String password) {
        return PasswordHasher.hash(password);
    }

    @Test
    @Order(1)
    void setupOnlyOnceAndUnlicensed() throws Exception {
        assertTrue(session.hasNoUsers());
        session.setupAdmin("admin", "Admin", "admin@example.com", hash("secret"), List.of("ABCD-1234\n EFGH"), null, new GroupConfig());
        assertFalse(session.hasNoUsers());
        assertEquals("ABCD-1234EFGH", server.injector.getInstance(AgentSettings.class).getLicenseKeys().get(0).getKeyText());
        assertFalse(session.isLicensed());
        assertFalse(session.isEvaluation());
        assertThrows(CredentialException.class, () -> session.setupAdmin("other", "Other", "", hash("x"), Collections.emptyList(), null, new GroupConfig()));
    }

    @Test
    @Order(2)
    void wrongOrEmptyPasswordRefused() {
        assertThrows(FailedLoginException.class, () -> session.login("admin", hash("wrong"), false));
        assertThrows(FailedLoginException.class, () -> session.login("admin", "", false));
        assertThrows(FailedLoginException.class, () -> session.login("nobody", hash("secret"), false));
    }

    @Test
    @Order(3)
    void loginReadsCallTreeThroughSession() throws Exception {
        VM vm = new VM(VmType.NAMED, 5, VmRegistry.ROOT_ID, "shop", "");
        server.injector.getInstance(VmRegistry.class).add(vm);
        long slot = (System.currentTimeMillis() / 60_000 - 2) * 60_000;
        TransactionResults results = new TransactionResults();
        results.add(results.root, "GET /cart", TransactionType.WEB, "normal", 4, 900).addPayload(TransactionResults.payload(-1, "select cart", 2, 300));
        results.store(server.injector.getInstance(StatementFactory.class), vm, slot);
        TransactionCursor cursor = server.injector.getInstance(CursorProvider.class)
                .getCursor(vm, TransactionTreeInterval.MINUTE, TransactionDataType.TRANSACTION, slot, TimeRequirement.START_TIME);

        ClientConnection connection = session.login("admin", hash("secret"), false);
        assertEquals("admin", connection.getUser().getLoginName());
        assertNotNull(server.injector.getInstance(com.torrenex.data.user.UserManager.class).getByLoginName("admin").getLastLogin());
        TransactionTreeData tree = connection.getTransactionTreeData(cursor, true, true);
        assertEquals("GET /cart", tree.getTransactionTree().children().iterator().next().getName());
        // the average time of the transaction, read through the session
        TransactionInfo cart = new TransactionInfo("GET /cart", TransactionType.WEB);
        assertEquals(225L, new TransactionValueExtractor.TransactionInfoExtractor(cart).extract(connection, cursor, TransactionTreeValueType.AVERAGE));
        assertEquals(4L, new TransactionValueExtractor.TransactionInfoSimpleExtractor(cart).extract(connection, cursor, TransactionTreeValueType.COUNT));
        assertEquals(300L, new TransactionValueExtractor.HotspotValueExtractor("select cart", -1).extract(connection, cursor, TransactionTreeValueType.TOTAL));

        // a modification pushed for the user reaches the session
        server.injector.getInstance(ModificationNotifier.class).broadcastModification(connection.getUser(), new Modification());
        ClientSession open = (ClientSession) server.injector.getInstance(ConnectionRegistry.class).getConnections().iterator().next();
        assertEquals(1, open.takeModifications().size());
    }

    @Test
    @Order(4)
    void demoLoginReadsDemoGroupsAndSamples() throws Exception {
        DemoConnection demo = (DemoConnection) session.login("admin", hash("secret"), true);
        // the VMs of the demo data source sit in the groups Production/Shop, Production/Backend, Test and root
        Group<Map<ThresholdIdentifier, Counter>> root = demo.getRootGroup();
        Group<Map<ThresholdIdentifier, Counter>> production = root.getChildren().get(new VmIdentifier("Production", VmType.GROUP));
        assertEquals(2, production.getChildren().size());
        assertEquals(100, demo.getTransactions().size());
        SampleCursor first = demo.getFirstSampleCursor();
        SampleData sample = demo.getSampleData(first);
        assertEquals(3, sample.getTree().getChildCount());
        assertEquals(12, sample.getPayloads().size());
        // the first cursor is the newest, so only an older one precedes it
        assertNull(demo.getAdjacentSampleCursor(first, CursorDirection.NEXT));
        assertEquals(first.getTime() - TransactionTreeInterval.TEN_MINUTE.getTimeExtent(), demo.getAdjacentSampleCursor(first, CursorDirection.PREVIOUS).getTime());
        assertEquals(720, demo.getSampleHistogram().getEntries().size());
    }
}
