/*
 * Checks end-user sampling by percentage and the handling of ignored error status codes.
 * sampledCalls asks one context repeatedly whether to sample and returns the 1-based numbers of
 * the sampled calls, separated by spaces.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.transaction.EndUserSamplingContext;
import com.torrenex.agent.transaction.TransactionContext;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class WebTransactionPolicyTest {

    private static String sampledCalls(WebTransactionPolicy policy, EndUserSamplingContext context, int calls) {
        StringBuilder sampled = new StringBuilder();
        for (int call = 1; call <= calls; call++) {
            if (policy.isEndUserSampling(context)) {
                sampled.append(call).append(' ');
            }
        }
        return sampled.toString().trim();
    }

    @Test
    void samplesEndUserCallsByPercentage() {
        WebTransactionPolicy policy = new WebTransactionPolicy();
        // With no percentage set, every fifth call is sampled: calls 5 and 10 of 10.
        assertEquals("5 10", sampledCalls(policy, new EndUserSamplingContext(), 10));

        policy.setEndUserMonitoringPercentage(30);
        // At 30 percent, 3 of 10 calls are sampled, spread out as 4, 7 and 10.
        assertEquals("4 7 10", sampledCalls(policy, new EndUserSamplingContext(), 10));

        policy.setEndUserMonitoringPercentage(100);
        EndUserSamplingContext context = new EndUserSamplingContext();
        assertEquals("1 2 3", sampledCalls(policy, context, 3));
        // At 100 percent every call is sampled and the context's counter stays at 0.
        assertEquals(0, context.samplingCounter);

        policy.setEndUserMonitoringPercentage(0);
        assertEquals("", sampledCalls(policy, new EndUserSamplingContext(), 10));

        policy.setEndUserMonitoringPercentage(50);
        // A plain TransactionContext is not sampled, even at 50 percent.
        assertFalse(policy.isEndUserSampling(new TransactionContext()));
    }

    @Test
    void ignoredStatusCodesAreNoErrors() {
        WebTransactionPolicy policy = new WebTransactionPolicy();
        policy.getIgnoredErrorStatusCodes().add(404);
        // An ignored code gives null; any other code comes back as its decimal string.
        assertNull(policy.getUsedError(404));
        assertEquals("500", policy.getUsedError(500));
    }
}
