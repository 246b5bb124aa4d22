/*
 * Checks that the RMI registry starts a transaction only for invocations whose class a definition
 * names. The test sets definitions on the shared registry and routes finished transactions to a
 * local list. It then drives onEnter and onExit by hand for a matching and a non-matching
 * invocation. The finally block restores the agent recorder as listener and clears the
 * definitions, so later tests see neither.
 */
package com.torrenex.agent.payload;

import com.torrenex.agent.base.webservice.ExecutorTracker;
import com.torrenex.agent.config.transactions.RmiTransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.recording.TestAgent;
import com.torrenex.agent.recording.TransactionRecorder;
import com.torrenex.agent.transaction.TransactionContext;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A remote invocation of a class that an RMI transaction definition names is a transaction;
 * invocations of other classes are not.
 */
public class RmiTransactionRegistryTest {
    /**
     * Its class name is what the definition names, and its order method is the invoked method.
     */
    public interface Remote {
        void order();
    }

    @Test
    public void invocationOfDefinedClassIsTransaction() throws Exception {
        TransactionRecorder recorder = TestAgent.get().getRecorder();
        RmiTransactionDef def = new RmiTransactionDef();
        def.setClassName(Remote.class.getName());
        RmiTransactionRegistry registry = RmiTransactionRegistry.getInstance();
        registry.setTransactionDefs(Collections.singletonList(def));
        List<TransactionContext.Transaction> finished = new ArrayList<>();
        // Finished transactions go to this list instead of the agent recorder until the finally
        // block puts the recorder back.
        TransactionContext.setListener(finished::add);
        try {
            ExecutorTracker.Invocation call = new ExecutorTracker.Invocation(Remote.class.getMethod("order"));
            registry.onEnter(recorder, call);
            // A nonzero id means onEnter started a transaction for this invocation.
            assertNotEquals(0, call.transactionId);
            assertEquals(TransactionType.RMI.getId(), TransactionContext.current().getTypeId());
            // The outcome set before onExit becomes the transaction's error text: the exception's
            // class name and message.
            call.outcome = new IllegalStateException("out of stock");
            registry.onExit(recorder, call);

            // No definition names Object, so this invocation starts nothing and its exit finishes
            // nothing, which keeps the finished count at one.
            ExecutorTracker.Invocation other = new ExecutorTracker.Invocation(Object.class.getMethod("toString"));
            registry.onEnter(recorder, other);
            assertEquals(0, other.transactionId);
            registry.onExit(recorder, other);
        } finally {
            TransactionContext.setListener(recorder);
            registry.setTransactionDefs(Collections.<RmiTransactionDef>emptyList());
        }
        assertEquals(1, finished.size());
        // The name joins the class name and the method name with a dot.
        assertEquals(Remote.class.getName() + ".order", finished.get(0).name);
        assertEquals("java.lang.IllegalStateException: out of stock", finished.get(0).error);
    }
}
