/*
 * Checks that a transaction far slower than its policy's slow limit reaches the server as a
 * sample. The test configures and starts the shared sampler, runs one transaction that spins on
 * the CPU, then polls the outgoing message queue through a private method. It writes the first
 * sample batch to bytes and reads it back the way the server does. It then checks the entry's
 * name, its event type and the frames in its call tree.
 */
package com.torrenex.agent.sampling;

import com.torrenex.agent.Agent;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.config.transactions.DurationType;
import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.SamplingThreshold;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.message.CommandMessage;
import com.torrenex.agent.message.SampleResultBatch;
import com.torrenex.agent.message.SampleResultEntry;
import com.torrenex.agent.protocol.Command;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolConstants;
import com.torrenex.agent.transaction.TransactionContext;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A transaction that runs longer than its policy's sampling threshold is sampled while it runs;
 * its call tree goes to the server in the sampler's next batch.
 */
public class SamplerThreadTest {
    /**
     * Spins until the given number of milliseconds has passed, so that the thread stays runnable
     * and the sampler sees it on the CPU rather than asleep. For example, millis 600 gives an end
     * 600_000_000 ns after the start. The running sum is returned so that the loop's work has a
     * result the caller can use.
     */
    static long busy(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        long x = 0;
        while (System.nanoTime() < end) {
            x += Long.numberOfTrailingZeros(x + System.nanoTime());
        }
        return x;
    }

    @Test
    public void slowTransactionIsSampledAndSent() throws Exception {
        // Called only for its effect; the returned agent is not kept.
        com.torrenex.agent.recording.TestAgent.get();
        SamplerThread sampler = SamplerThread.getInstance();
        sampler.configure(new SamplingOptions().initDefault(), true);
        // The sampler is a shared instance that may already run from an earlier test, and calling
        // start twice on a Java thread throws IllegalThreadStateException.
        if (!sampler.isAlive()) {
            sampler.start();
        }
        Policy policy = new Policy();
        policy.setSlowDurationType(DurationType.MILLIS);
        // A slow limit of 5 ms, against a 600 ms run, puts the transaction about 120 times over
        // the limit, far past any sampling delay.
        policy.setSlowValue(5);
        policy.setSamplingThreshold(SamplingThreshold.SLOW);
        TransactionContext tc = TransactionContext.current();
        long id = tc.createTransaction("busy", null, TransactionType.WEB, true, new PolicyDef(policy, "busy"), null);
        busy(600);
        tc.finish(id, null);

        // takeOutgoing is not public, so it is reached by reflection and setAccessible.
        Method take = ProtocolConstants.class.getDeclaredMethod("takeOutgoing", long.class);
        take.setAccessible(true);
        SampleResultBatch batch = null;
        long deadline = System.currentTimeMillis() + 20_000;
        // Each call waits up to 1000 ms for one message, and messages of any other command are
        // dropped. The loop gives up after 20 seconds.
        while (batch == null && System.currentTimeMillis() < deadline) {
            CommandMessage m = (CommandMessage) take.invoke(ProtocolConstants.getInstance(), 1000L);
            if (m != null && m.getCommand() == Command.SAMPLE_DATA) {
                batch = (SampleResultBatch) m.getResponse();
            }
        }
        assertNotNull(batch, "a batch is sent within the transmit period");
        // the stream form as the server reads it
        ConfigContext context = new ConfigContext(ProtocolConstants.CURRENT_VERSION);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (batch) {
            batch.write(context, new DataOutputStream(bytes));
        }
        SampleResultBatch read = new SampleResultBatch();
        // A second, fresh context of the same version reads the bytes, as a separate reader would.
        read.read(new ConfigContext(ProtocolConstants.CURRENT_VERSION), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        SampleResultEntry entry = read.getEntries().get(0);
        assertEquals("busy", entry.getTransactionName());
        assertEquals(PolicyEventType.SLOW, entry.getPolicyEventType());
        String tree = entry.getContextTree().toString();
        // the agent's own frames (this test's among them) are hidden; the caller's remain
        assertTrue(tree.contains("java.lang.reflect.Method.invoke"), tree);
        assertTrue(tree.contains(".policy_detection"), tree);
    }
}
