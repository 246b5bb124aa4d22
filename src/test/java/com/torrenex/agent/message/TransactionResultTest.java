/*
 * Builds a transaction tree, a backtrace tree and an end-user map, writes them as a result at the
 * current protocol version and reads them back. The root holds "POST /order" with count 2, time
 * 900 and one payload. Below it is a remote node with call site 7. describe() turns a node into
 * name, type, policy, count and time for comparison.
 */
package com.torrenex.agent.message;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolConstants;
import com.torrenex.agent.tree.AgentTransactionTree;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TransactionResultTest {
    /**
     * Nested nodes with their payloads, a remote call site, the backtrace and the end-user groups
     * come back as they were sent.
     */
    @Test
    void streamFormKeepsTreesAndEndUserGroups() throws Exception {
        AgentTransactionTree root = new AgentTransactionTree();
        // getOrCreateChild returns the node held in the tree, so the counts and payload added next
        // reach the written tree.
        AgentTransactionTree order = root.getOrCreateChild(new AgentTransactionTree("POST /order", TransactionType.WEB, "slow"));
        order.addCount(2);
        order.addTime(900);
        // Read back, this payload reports the description, server "db", count 2 and time 300.
        order.addPayload(new PayloadEntry().init(-1, "insert into orders", 2, 300, "db"));
        AgentTransactionTree remote = order.getOrCreateChild(new AgentTransactionTree("stock:1", TransactionType.REMOTE, "normal"));
        remote.setCallSiteId(7);
        remote.addCount(2);
        AgentTransactionTree backtrace = new AgentTransactionTree();
        backtrace.getOrCreateChild(new AgentTransactionTree("GET /", TransactionType.WEB, "normal")).addCount(1);
        Map<String, EndUserTransaction> endUser = new HashMap<>();
        EndUserTransaction checkout = new EndUserTransaction("checkout");
        checkout.recordDuration(200);
        endUser.put("checkout", checkout);

        ConfigContext context = new ConfigContext(ProtocolConstants.CURRENT_VERSION);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The 60000 comes back from getSampleInfo.
        new TransactionResult(root, backtrace, endUser, 60000).write(context, new DataOutputStream(bytes));
        TransactionResult read = new TransactionResult();
        read.read(context, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(60000, read.getSampleInfo());
        // Only the first child is checked, since the root has exactly one.
        AgentTransactionTree readOrder = read.getTransactionTree().children().iterator().next();
        assertEquals("POST /order WEB slow 2 900", describe(readOrder));
        PayloadEntry payload = readOrder.getPayloads().iterator().next();
        assertEquals("insert into orders db 2 300", payload.getDescription() + " " + payload.getServer() + " " + payload.getCount() + " " + payload.getTime());
        AgentTransactionTree readRemote = readOrder.children().iterator().next();
        // Time is 0 because no time was added to the remote node, and its call site id 7 survives.
        assertEquals("stock:1 REMOTE normal 2 0 7", describe(readRemote) + " " + readRemote.getCallSiteId());
        // The backtrace is written and read separately from the main tree.
        assertEquals("GET / WEB normal 1 0", describe(read.getBacktrace().children().iterator().next()));
        EndUserTransaction readCheckout = read.getEndUserTrees().get("checkout");
        // One recorded duration of 200 gives count 1 and duration 200.
        assertEquals("checkout 1 200", readCheckout.getName() + " " + readCheckout.getCount() + " " + readCheckout.getDuration());
    }

    /**
     * Joins name, type name, policy string, count and time with spaces, the form the expected
     * strings above use.
     */
    private static String describe(AgentTransactionTree node) {
        return node.getName() + " " + node.getTransactionType().name() + " " + node.getPolicyTypeString() + " " + node.getCount() + " " + node.getTime();
    }
}
