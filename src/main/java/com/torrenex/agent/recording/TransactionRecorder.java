package com.torrenex.agent.recording;

import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.config.transactions.PolicyDef;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.RmiTransactionDef;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.message.EndUserTransactionResult;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.transaction.TransactionContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The agent's recorder of transactions: starts and ends transactions on the calling thread,
 * adds the payloads (statements, operations) of the probes to the running transaction, and keeps
 * the finished transactions, their policy events and the end-user counters until they are taken
 * for the server.
 */
public class TransactionRecorder implements ProfilerServices, TransactionContext.Listener {
    /** Finished transactions kept at most; the oldest are dropped. */
    public static final int MAX_PENDING = 10000;

    /**
     * Decides whether a payload is recorded into a given transaction.
     */
    public interface ActivationPolicy {
        boolean isActive(TransactionContext.Transaction transaction);
    }

    private final ArrayDeque<TransactionContext.Transaction> finished = new ArrayDeque<TransactionContext.Transaction>();
    private final Map<PolicyEventType, Long> eventCounts = new EnumMap<PolicyEventType, Long>(PolicyEventType.class);
    private final Map<String, EndUserTransactionResult> endUser = new HashMap<String, EndUserTransactionResult>();
    private volatile boolean payloadRecordingActive = true;

    public TransactionRecorder() {
        TransactionContext.setListener(this);
    }

    public long startTransaction(String name, Object environment, TransactionType type, boolean root, PolicyDef policyDef,
                                 RmiTransactionDef definition) {
        return TransactionContext.current().createTransaction(name, environment, type, root, policyDef, definition);
    }

    /**
     * Ends the innermost transaction of the calling thread with the outcome of its call (an
     * exception for an error).
     */
    public void endTransaction(Object outcome) {
        TransactionContext.current().finishCurrent(outcome instanceof Throwable ? outcome : null);
    }

    /**
     * Adds a finished call record of a probe to the payloads of the running transaction; the
     * description replaces the record's own text if given.
     */
    public boolean recordPayload(CallRecord record, boolean payload, boolean full, String description, ActivationPolicy activationPolicy) {
        TransactionContext.Transaction t = TransactionContext.current().getCurrent();
        if (t == null || (activationPolicy != null && !activationPolicy.isActive(t))) {
            return false;
        }
        PayloadEntry e = new PayloadEntry().init(record.getType(), description != null ? description : record.getDescription(),
                record.getCount(), record.getTime() * 1000, null);
        synchronized (t.payloads) {
            t.payloads.aggregate(e);
        }
        return true;
    }

    public boolean isPayloadRecordingActive() {
        return payloadRecordingActive;
    }

    public void setPayloadRecordingActive(boolean active) {
        payloadRecordingActive = active;
    }

    @Override
    public synchronized void transactionFinished(TransactionContext.Transaction t) {
        if (finished.size() >= MAX_PENDING) {
            finished.removeFirst();
        }
        finished.addLast(t);
        PolicyEventType event = t.event == null ? PolicyEventType.NORMAL : t.event;
        Long n = eventCounts.get(event);
        eventCounts.put(event, n == null ? 1 : n + 1);
        if (t.endUserSampled) {
            EndUserTransactionResult r = endUser.get(t.name);
            if (r == null) {
                endUser.put(t.name, r = new EndUserTransactionResult());
            }
            r.recordDuration(t.duration);
        }
    }

    /**
     * The transactions finished since the last call, oldest first.
     */
    public synchronized List<TransactionContext.Transaction> takeFinished() {
        List<TransactionContext.Transaction> list = new ArrayList<TransactionContext.Transaction>(finished);
        finished.clear();
        return list;
    }

    /**
     * The number of finished transactions per policy event (NORMAL for none) since the start.
     */
    public synchronized Map<PolicyEventType, Long> getEventCounts() {
        return new EnumMap<PolicyEventType, Long>(eventCounts);
    }

    /**
     * The end-user counters by transaction name since the last call.
     */
    public synchronized Map<String, EndUserTransactionResult> takeEndUserResults() {
        Map<String, EndUserTransactionResult> m = new HashMap<String, EndUserTransactionResult>(endUser);
        endUser.clear();
        return m;
    }

    // ProfilerServices: the call services of the calling thread

    @Override
    public void flush() {
        CallContext.current().flush();
    }

    @Override
    public ProbeControl.Ticket createEntry(String module, String id, boolean forced) {
        return CallContext.current().createEntry(module, id, forced);
    }

    @Override
    public long lookupId(String measure, int index) {
        return CallContext.current().lookupId(measure, index);
    }

    @Override
    public long lookupIdFor(SpanContext context, int index) {
        return CallContext.current().lookupIdFor(context, index);
    }

    @Override
    public boolean setValue(long id, Object value) {
        return CallContext.current().setValue(id, value);
    }
}
