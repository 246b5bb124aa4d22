/*
 * Runs the shop and log programs in fresh JVMs with the built agent jar and checks what the agent
 * reports. The first test starts an agent listener on a free port and queues every sample data
 * batch it receives. It runs ShopApp with the servlet and JDBC probes pointed at that port. It
 * then checks the shop's output, the agent's log on stderr and the first batch that arrives. The
 * second test runs LogApp and reads the counts it prints.
 */
package com.torrenex.agent.recording;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.message.SampleResultBatch;
import com.torrenex.agent.message.SampleResultEntry;
import com.torrenex.agent.protocol.Command;
import com.torrenex.connection.AgentListener;
import com.torrenex.connection.ConnectionPool;
import com.torrenex.connection.ProfilerConfig;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A web shop run with the agent jar, connected to the agent listener of a server: its requests
 * become named web transactions with their SQL statements counted, and the sampled tree of the
 * very slow request reaches the server in a sample batch.
 */
public class AgentDataRunTest {
    @Test
    public void shopTransactionsAndSamplesReachTheServer() throws Exception {
        BlockingQueue<SampleResultBatch> batches = new LinkedBlockingQueue<>();
        // Port 0 picks a free port; the connection callbacks do nothing, and the request handler
        // keeps only sample data batches.
        AgentListener listener = new AgentListener(0, null, new ConnectionPool(), new AgentListener.ConnectionListener() {
            @Override
            public void connected(ProfilerConfig connection) {
            }

            @Override
            public void disconnected(ProfilerConfig connection) {
            }
        }, (command, id, request, properties) -> {
            if (command == Command.SAMPLE_DATA) {
                batches.add((SampleResultBatch) request);
            }
        });
        listener.start();
        try {
            // The agent options carry the listener's port; ShopApp's argument 7000 keeps the shop
            // running that many ms after its requests, giving the agent time to send.
            List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath()
                            + "=verbose=1,technologies=jdbc+servlet,name=shop,port=" + listener.getLocalPort(),
                    "-cp", System.getProperty("java.class.path"), ShopApp.class.getName(), "7000"));
            Process p = new ProcessBuilder(command).start();
            byte[] err = p.getErrorStream().readAllBytes();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String log = new String(err, StandardCharsets.UTF_8);
            // Exit code 0 is expected; the agent log is the failure message.
            assertEquals(0, p.waitFor(), log);
            assertTrue(out.contains("/shop/cart/4?slow=1 200"), out);
            // the agent log names each transaction with its recorded and unrecorded statements
            assertTrue(log.contains("transaction /shop/cart/<id>"), log);
            // 2/0: both statements of each request recorded, none unrecorded.
            assertTrue(log.contains("statements 2/0"), log);
            // Only the request with slow in its query spins for 600 ms and is classed very slow.
            assertTrue(log.contains("Very slow=1"), log);

            // Waits up to 10 s for the first batch.
            SampleResultBatch batch = batches.poll(10, TimeUnit.SECONDS);
            assertNotNull(batch, "a sample batch reaches the server\n" + log);
            SampleResultEntry entry = batch.getEntries().get(0);
            assertEquals("/shop/cart/<id>", entry.getTransactionName());
            assertEquals(PolicyEventType.VERY_SLOW, entry.getPolicyEventType());
            // The sampled tree of the very slow request must hold a .policy_detection node.
            assertTrue(entry.getContextTree().toString().contains(".policy_detection"), entry.getContextTree().toString());
        } finally {
            listener.stop();
        }
    }

    @Test
    public void logWarningsAndErrorsAreCounted() throws Exception {
        List<String> command = Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath() + "=technologies=logging,port=1",
                "-cp", System.getProperty("java.class.path"), LogApp.class.getName());
        // Stderr is discarded, so only stdout is read.
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        // warn counts as a warning, error and fatal as errors, info as neither.
        assertTrue(out.contains("warnings 1 errors 2"), out);
    }
}
