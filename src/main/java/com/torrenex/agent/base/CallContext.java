/*
 * Per-thread profiling context. current() resolves a CallContext from a thread-local cache or a
 * native lookup. The instance tracks a small call stack of (id, type) pairs, a pending short
 * consumed by AgentBridge thread events, and per-recorder lists of pending probe events. The
 * write, enter and exit methods fill a reusable seven-slot scratch array through ProbeControl,
 * passing the current depth and stack, then hand the array to a CallRecord. Stack and pending-map
 * operations synchronize on the instance; pendingValue and scratch do not.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.control.NameEntry;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.control.event.ProbeEvent;
import com.torrenex.agent.base.probe.ProbeRecorder;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.control.snapshot.ExclusionSet;
import com.torrenex.agent.base.control.snapshot.PendingList;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CallContext implements ProfilerServices {

    /**
     * Returned by current() when the native lookup yields nothing. It has context id 0 and is
     * shared by every such thread, so its stack and pending state are shared as well.
     */
    private static final CallContext FALLBACK = new CallContext(0L);
    /**
     * Capacity is counted in slots, not frames: each push uses two slots, so at most 10 frames are
     * stored.
     */
    public static final int MAX_STACK = 20;
    public long contextId;
    public short pendingValue;
    private long[] callStack;
    private int depth;
    protected long[] savedStack;
    protected int savedDepth;
    private long[] scratch;
    private Map<ProbeRecorder, PendingList> pendingRecords;

    private CallContext(long contextId) {
        this.depth = 0;
        this.savedDepth = 0;
        this.contextId = contextId;
    }

    private static native CallContext a(Thread thread);

    public static CallContext forId(long contextId) {
        return new CallContext(contextId);
    }

    /**
     * The thread-local is filled only when the native lookup succeeds. The fallback is never
     * cached, so a thread without a native context retries the lookup on every call.
     */
    public static CallContext current() {
        CallContext result = current.get();
        if (result == null) {
            result = a(Thread.currentThread());
            if (result != null) {
                current.set(result);
            } else {
                result = FALLBACK;
            }
        }

        return result;
    }

    /**
     * depth still grows by 2 when the array is full, so each pop matches its push and depth keeps
     * the true nesting. Example: the tenth push writes slots 18 and 19 and leaves depth at 20; an
     * eleventh push stores nothing and raises depth to 22. A zero id is rejected only when there
     * is room to store it.
     */
    public void push(long id, int index) {
        synchronized (this) {
            if (this.callStack == null) {
                this.callStack = new long[MAX_STACK];
            }

            if (this.depth < MAX_STACK - 1) {
                if (id == 0L) {
                    throw new IllegalArgumentException("id is 0");
                }

                this.callStack[this.depth] = id;
                this.callStack[this.depth + 1] = (long) index;
            }

            this.depth += 2;
        }

    }

    /**
     * Clamping at zero keeps an unmatched pop from driving depth negative.
     */
    public void pop() {
        synchronized (this) {
            this.depth -= 2;
            if (this.depth < 0) {
                this.depth = 0;
            }

        }
    }

    /**
     * savedDepth is clamped to the stored capacity. When depth is 0 or no stack exists yet,
     * savedDepth becomes 0 and the previous savedStack contents stay in place.
     */
    public void saveStack() {
        synchronized (this) {
            this.savedDepth = Math.min(this.depth, MAX_STACK);
            if (this.depth > 0 && this.callStack != null) {
                if (this.savedStack == null) {
                    this.savedStack = new long[MAX_STACK];
                }

                System.arraycopy(this.callStack, 0, this.savedStack, 0, this.callStack.length);
            }

        }
    }

    /**
     * Returns the saved depth only when all of these hold: the current clamped depth equals it,
     * both arrays exist, and every slot up to that depth matches. Any difference, or an odd saved
     * depth, gives 0. Example: a depth of 24 clamps to 20, so with savedDepth 20 all 20 slots are
     * compared.
     */
    public int verifyStack() {
        synchronized (this) {
            int effectiveDepth = Math.min(this.depth, MAX_STACK);
            if (this.savedDepth == effectiveDepth && this.callStack != null && this.savedStack != null) {
                for (int i = 0; i < effectiveDepth; ++i) {
                    if (this.callStack[i] != this.savedStack[i]) {
                        return 0;
                    }
                }

                if (this.savedDepth % 2 > 0) {
                    return 0;
                } else {
                    return this.savedDepth;
                }
            } else {
                return 0;
            }
        }
    }

    public long[] getSavedStack() {
        return this.savedStack;
    }

    /**
     * Only the context id reaches ProbeControl; the class name, method name and full flag are not
     * used.
     */
    public ProbeControl.Ticket createEntry(String className, String methodName, boolean full) {
        return ProbeControl.a(this.contextId, true);
    }

    public void flush() {
    }

    public void writeStack(CallRecord record) {
        this.writeStackFlagged(record, false);
    }

    /**
     * Every write variant fills the same lazily created scratch array owned by this context, then
     * passes it to the record.
     */
    public void writeStackFlagged(CallRecord record, boolean correction) {
        long[] scratch = this.scratchArray();
        ProbeControl.a(scratch, 0, false, this.contextId, this.depth, this.callStack, correction, false);
        record.setEntryInfo(scratch);
    }

    public void writeStackAt(CallRecord record, int tagIndex) {
        long[] scratch = this.scratchArray();
        ProbeControl.a(scratch, tagIndex, true, this.contextId, this.depth, this.callStack, false, false);
        record.setEntryInfo(scratch);
    }

    /**
     * After the record is stopped, its start time is reset to now, so a following stopTiming
     * measures from this point.
     */
    public void writeStackAndStop(CallRecord record, int tagIndex) {
        long[] scratch = this.scratchArray();
        ProbeControl.a(scratch, tagIndex, true, this.contextId, this.depth, this.callStack, false, true);
        record.setEntryInfo(scratch);
        record.stop();
        record.setStartTime(System.nanoTime());
    }

    public static void startTiming(CallRecord record) {
        record.setStartTime(System.nanoTime());
    }

    /**
     * Adds the elapsed time to what the record already holds, in whole microseconds, then zeroes
     * the start. Example: a start of 1,000,000 ns and an end of 3,500,900 ns add 2500, because
     * integer division drops the remaining 900 ns.
     */
    public static void stopTiming(CallRecord record) {
        long endTime = System.nanoTime();
        long start = record.getStartTime();
        record.setElapsedMicros((endTime - start) / 1000L + record.getElapsedMicros());
        record.setStartTime(0L);
    }

    public void writeStackWith(CallRecord record, int tagIndex, boolean forceFlush) {
        long[] scratch = this.scratchArray();
        ProbeControl.a(scratch, tagIndex, true, this.contextId, this.depth, this.callStack, forceFlush, false);
        record.setEntryInfo(scratch);
    }

    private long[] scratchArray() {
        if (this.scratch == null) {
            this.scratch = new long[7];
        }

        return this.scratch;
    }

    /**
     * A lookup also enters the id: exitId notifies ProbeControl and pushes the pair. Each
     * successful lookup therefore leaves a frame that exitWith or setValue must pop.
     */
    public long lookupId(String name, int type) {
        long id = ProbeControl.lookupId(name, type);
        this.exitId(id, type);
        return id;
    }

    public void exitId(long id, int type) {
        if (id != 0L) {
            ProbeControl.a(id, type, this.contextId);
            this.push(id, type);
        }

    }

    public void enterIdWith(long id, int type, CallRecord record) {
        if (id != 0L) {
            long[] scratch = this.scratchArray();
            ProbeControl.a(id, type, this.contextId, scratch, this.depth, this.callStack);
            record.setEntryInfo(scratch);
            this.push(id, type);
        }

    }

    public long lookupIdFor(SpanContext context, int type) {
        return this.lookupId(context.getName(), type);
    }

    /**
     * Long.MAX_VALUE marks a call that pushed nothing. The pop happens before scratch is filled,
     * so ProbeControl receives the depth after the frame is left.
     */
    public void exitWith(long id, CallRecord record) {
        if (id != Long.MAX_VALUE) {
            this.pop();
            long[] scratch = this.scratchArray();
            ProbeControl.a(id, this.contextId, scratch, this.depth, this.callStack);
            record.setExitInfo(scratch);
        }

    }

    /**
     * The return value depends only on whether value is non-null, not on id.
     */
    public boolean setValue(long id, Object value) {
        if (id != Long.MAX_VALUE) {
            ProbeControl.a(id, this.contextId);
            this.pop();
        }

        return value != null;
    }

    /**
     * The id is used only when the recorder's first list is created; later ids for the same
     * recorder are ignored.
     */
    public void addPending(ProbeRecorder recorder, ProbeEvent record, int id) {
        synchronized (this) {
            if (this.pendingRecords == null) {
                this.pendingRecords = new HashMap<>();
            }

            PendingList pending = this.pendingRecords.get(recorder);
            if (pending == null) {
                pending = new PendingList(id);
                this.pendingRecords.put(recorder, pending);
            }

            pending.add(record);
        }

    }

    /**
     * Has the same effect as takePending: both remove and return the recorder's list, or null when
     * there is none.
     */
    public PendingList removePending(ProbeRecorder recorder) {
        synchronized (this) {
            if (this.pendingRecords == null || this.pendingRecords.isEmpty()) {
                return null;
            }

            return this.pendingRecords.remove(recorder);
        }
    }

    public PendingList takePending(ProbeRecorder recorder) {
        synchronized (this) {
            return this.pendingRecords == null ? null : this.pendingRecords.remove(recorder);
        }
    }

    /**
     * The lock is held while the recorder writes to output, so additions to pending lists wait
     * until the write finishes.
     */
    public void writePending(ProbeRecorder recorder, ExclusionSet exclusion, byte[] pluginBytes, ProbeRecorder.Context record, DataOutputStream output, IntKeyedRegistry<NameEntry> nameRegistry) throws IOException {
        synchronized (this) {
            if (this.pendingRecords != null) {
                PendingList pending = this.pendingRecords.get(recorder);
                if (pending != null) {
                    recorder.writePending(pending, exclusion, pluginBytes, record, output, nameRegistry);
                }
            }

        }
    }

    public void clearPending() {
        synchronized (this) {
            if (this.pendingRecords != null) {
                this.pendingRecords.clear();
            }

        }
    }

    /**
     * Read-and-reset, so one value set through AgentBridge.setThreadShort is delivered to a single
     * thread event.
     */
    public short takePendingShort() {
        short result = this.pendingValue;
        this.pendingValue = 0;
        return result;
    }

    private static ThreadLocal<CallContext> current = new ThreadLocal<>();
}
