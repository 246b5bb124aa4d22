/*
 * Starts and ends RMI transactions around invocations reported by ExecutorTracker. onEnter matches
 * the declaring class of the invoked method against the current definitions and names the
 * transaction from the exact match. It then starts the transaction unless the policy is the
 * discard policy, and stores the id on the invocation. onExit ends the transaction only when that
 * id is non-zero. One shared instance holds the definitions, and setTransactionDefs replaces them
 * as a whole.
 */
package com.torrenex.agent.payload;

import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.webservice.ExecutorTracker;
import com.torrenex.agent.config.transactions.MethodInterceptionTransactionDef;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.RmiTransactionDef;
import com.torrenex.agent.config.transactions.TransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.lookup.DefinitionIndex;
import com.torrenex.agent.recording.TransactionRecorder;

import java.util.Collections;
import java.util.List;

public class RmiTransactionRegistry implements ExecutorTracker.Listener {
    private static RmiTransactionRegistry instance = new RmiTransactionRegistry();
    /**
     * The field is volatile so that threads already calling onEnter see a definition set swapped
     * in by setTransactionDefs.
     */
    private volatile DefinitionIndex<RmiTransactionDef> transactionDefs = DefinitionIndex.of(Collections
            .<RmiTransactionDef>emptyList());

    public static RmiTransactionRegistry getInstance() {
        return instance;
    }

    public void setTransactionDefs(List<RmiTransactionDef> trDefs) {
        transactionDefs = DefinitionIndex.of(trDefs);
    }

    @Override
    public void onEnter(ProfilerServices options, ExecutorTracker.Invocation tracker) {
        // An id of 0 means no transaction runs for this invocation; otherwise no lookup is made.
        if (tracker.transactionId == 0) {
            DefinitionIndex.Match<RmiTransactionDef> defPair = transactionDefs.find(tracker.method.getDeclaringClass().getName());
            RmiTransactionDef exactMatch = defPair.exact;
            if (exactMatch != null) {
                MethodInterceptionTransactionDef.MethodInterceptionTransactionEnvironment env = new MethodInterceptionTransactionDef.MethodInterceptionTransactionEnvironment(
                        tracker.method.getDeclaringClass().getName(), tracker.method.getName(), null, null);
                String transactionName = MethodInterceptionTransactionDef.getTransactionName(exactMatch.getNaming()
                        .getNamingElements(), env);
                // Without a policy source the policy is null, which still starts the transaction;
                // only DISCARD_POLICY_DEF prevents it.
                PolicyDef policy =
                        defPair.policySource == null ? null : defPair.policySource.findPolicyDef(transactionName);
                if (policy != TransactionDef.DISCARD_POLICY_DEF) {
                    tracker.transactionId = ((TransactionRecorder) options).startTransaction(transactionName, null, TransactionType.RMI, true, policy, exactMatch);
                }
            }
        }
    }

    @Override
    public void onExit(ProfilerServices options, ExecutorTracker.Invocation tracker) {
        // options must be a TransactionRecorder here, as in onEnter.
        if (tracker.transactionId != 0) {
            ((TransactionRecorder) options).endTransaction(tracker.outcome);
        }
    }

}
