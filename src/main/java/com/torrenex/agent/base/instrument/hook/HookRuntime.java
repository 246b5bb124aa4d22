package com.torrenex.agent.base.instrument.hook;

import com.torrenex.agent.base.api.payload.model.PayloadHolder;
import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.agent.util.ErrorRecorder;

import java.util.ArrayList;

/**
 * Base class of the generated hook classes. Each thread has its own state; a generated subclass
 * of State keeps the per-method counters and stacks.
 */
public abstract class HookRuntime {
    /**
     * Receives the payloads and splits that hooked calls finish.
     */
    public interface Listener {
        void recorded(HookRuntime hook, HookContext context);
    }

    private static volatile Listener listener;

    // Whether payloads, payload splits and splits are recorded; handlers are not called otherwise.
    public boolean payloadRecording = true;
    public boolean payloadSplitRecording = true;
    public boolean splitRecording = true;

    private final ThreadLocal<State> states = new ThreadLocal<State>();

    public static void setListener(Listener newListener) {
        listener = newListener;
    }

    protected State getState() {
        State state = states.get();
        if (state == null) {
            state = createState();
            states.set(state);
        }
        return state;
    }

    /**
     * Overridden by generated hook classes whose methods keep counters or stack entries.
     */
    public State createState() {
        return new State(this);
    }

    public HookContext startPayload(State state) {
        return state.starting = new HookContext(false, false, state.inHandler());
    }

    public HookContext startEventPayload(State state) {
        return state.starting = new HookContext(true, false, state.inHandler());
    }

    /**
     * A throwable from a handler method is recorded as an error of user code and not passed on.
     */
    public static void handleCustomThrowable(Throwable throwable) {
        ErrorRecorder.record(MetricCategory.PROBES, 0, true, throwable);
    }

    void record(HookContext context) {
        Listener current = listener;
        if (current != null && !context.isIgnored() && context.getText() != null) {
            current.recorded(this, context);
        }
    }

    /**
     * The per-thread state. The flags are set while a handler method runs, so payloads that the
     * handler itself causes are not recorded.
     */
    public static class State {
        protected final HookRuntime hook;
        public boolean countIncreasedOther;
        public boolean payloadReturn;
        public boolean splitPayloadReturn;
        private final ArrayList<HookContext> payloads = new ArrayList<HookContext>();
        private final ArrayList<HookContext> splits = new ArrayList<HookContext>();
        private HookContext starting;

        public State(HookRuntime hook) {
            this.hook = hook;
        }

        boolean inHandler() {
            return countIncreasedOther || payloadReturn || splitPayloadReturn;
        }

        /**
         * Between startPayload and fillTiming the text goes to the context being started;
         * otherwise it replaces that of the innermost payload.
         */
        public void updatePayload(String text) {
            if (starting != null) {
                starting.text = text;
            } else if (!payloads.isEmpty()) {
                payloads.get(payloads.size() - 1).text = text;
            }
        }

        public void updatePayload(PayloadHolder holder) {
            updatePayload(holder == null ? null : holder.getText());
        }

        public void fillTiming(HookContext context) {
            starting = null;
            context.startTime = System.nanoTime();
            payloads.add(context);
        }

        public void exitPayload() {
            finish(payloads, false);
        }

        public void exceptionPayload() {
            finish(payloads, true);
        }

        public void enterSplit(String name) {
            // Called with the handler's result while its flag is still set, so it is not ignored.
            HookContext context = new HookContext(false, true, false);
            context.text = name;
            context.startTime = System.nanoTime();
            splits.add(context);
        }

        public void enterSplit(PayloadHolder holder) {
            enterSplit(holder == null ? null : holder.getText());
        }

        public void enterSplitPayload(String name) {
            enterSplit(name);
        }

        public void enterSplitPayload(PayloadHolder holder) {
            enterSplit(holder);
        }

        public void exitSplit() {
            finish(splits, false);
        }

        public void exitPayloadSplit() {
            finish(splits, false);
        }

        public void exceptionPayloadSplit() {
            finish(splits, true);
        }

        private void finish(ArrayList<HookContext> open, boolean exception) {
            // An exit without a recorded enter (the hook came in during the call) finds nothing.
            if (!open.isEmpty()) {
                HookContext context = open.remove(open.size() - 1);
                context.duration = System.nanoTime() - context.startTime;
                context.exception = exception;
                hook.record(context);
            }
        }
    }
}
