/*
 * Checks how a policy classes a finished transaction from its duration in nanoseconds and its
 * error text. A helper builds policies whose slow and very slow thresholds are in milliseconds.
 * One test calls the evaluator directly. One runs a real transaction through the thread's context,
 * so the class lands on the transaction and in the agent recorder's event counts. The last uses a
 * percent threshold, which only works once an earlier transaction of the same name has set a
 * baseline.
 */
package com.torrenex.agent.monitor;

import com.torrenex.agent.Agent;
import com.torrenex.agent.config.transactions.DurationType;
import com.torrenex.agent.config.transactions.Policy;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.SamplingThreshold;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.transaction.TransactionContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Transactions are classed by their policy when they end: error, very slow, slow or none.
 */
public class PolicyEvaluatorTest {
    /**
     * The transaction context and the recorder whose counts are read below belong to the agent
     * object, so it must exist before any test runs.
     */
    @BeforeAll
    static void startAgent() {
        com.torrenex.agent.recording.TestAgent.get();
    }

    /**
     * Both values are milliseconds while evaluate takes nanoseconds, so a slow value of 100 means
     * 100_000_000 ns.
     */
    static Policy millis(int slow, int verySlow) {
        Policy p = new Policy();
        p.setSlowDurationType(DurationType.MILLIS);
        p.setSlowValue(slow);
        p.setVerySlowDurationType(DurationType.MILLIS);
        p.setVerySlowValue(verySlow);
        return p;
    }

    @Test
    public void classification() {
        PolicyEvaluator e = new PolicyEvaluator(millis(100, 500));
        TransactionContext tc = TransactionContext.current();
        // 99_999_999 ns is just under 100 ms, so nothing fires; 100_000_000 ns is exactly the slow
        // threshold, so the bound is inclusive.
        assertNull(e.evaluate(null, 99_999_999L, tc));
        assertEquals(PolicyEventType.SLOW, e.evaluate(null, 100_000_000L, tc));
        // 600 ms passes the 500 ms very slow threshold, and very slow is chosen over slow.
        assertEquals(PolicyEventType.VERY_SLOW, e.evaluate(null, 600_000_000L, tc));
        // A non-null error text wins even for a 1 ns duration.
        assertEquals(PolicyEventType.ERROR, e.evaluate("boom", 1L, tc));
    }

    @Test
    public void slowCallOfARunningTransactionIsClassedSlow() throws InterruptedException {
        Policy policy = millis(20, 10_000);
        policy.setSamplingThreshold(SamplingThreshold.NONE);
        TransactionContext tc = TransactionContext.current();
        long id = tc.createTransaction("slow", null, TransactionType.RMI, true, new PolicyDef(policy, "slow"), null);
        TransactionContext.Transaction t = tc.getCurrent();
        // 30 ms passes the 20 ms slow threshold and stays far below the 10 s very slow one.
        Thread.sleep(30);
        tc.finish(id, null);
        assertEquals(PolicyEventType.SLOW, t.event);
        // The agent's counts add up across tests, hence at least one rather than exactly one.
        assertTrue(Agent.getInstance().getRecorder().getEventCounts().get(PolicyEventType.SLOW) >= 1);
    }

    @Test
    public void percentOfBaseline() {
        Policy p = new Policy();
        // With no duration type set, the values act as percents of the baseline, as the asserts
        // below show: slow from 150 %.
        p.setSlowValue(150);
        p.setVerySlowValue(0);
        TransactionContext tc = TransactionContext.current();
        PolicyEvaluator e = new PolicyEvaluator(p);
        // no baseline yet: a percent threshold never fires
        long id = tc.createTransaction("baseline", null, TransactionType.RMI, true, null, null);
        assertNull(e.evaluate(null, 1_000_000_000L, tc));
        tc.finish(id, null);
        // A second transaction of the same name now has a baseline taken from the finished first
        // one.
        long id2 = tc.createTransaction("baseline", null, TransactionType.RMI, true, null, null);
        long baseline = tc.getBaselineDuration();
        assertTrue(baseline > 0);
        assertNull(e.evaluate(null, baseline, tc));
        // The baseline itself is 100 % and stays unclassed; twice the baseline is 200 %, over the
        // 150 % slow threshold.
        assertEquals(PolicyEventType.SLOW, e.evaluate(null, baseline * 2, tc));
        tc.finish(id2, null);
    }
}
