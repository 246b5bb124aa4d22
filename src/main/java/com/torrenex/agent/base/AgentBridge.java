/*
 * Static bridge that turns Java-side profiling calls into native calls. Each event method packs
 * two shorts into one int key, takes the context id from the calling thread's CallContext, and
 * forwards both to a native overload. A volatile enabled flag gates the begin, end, mark, record,
 * start and stop event methods, so none of them reach native code until setEnabled(true). The
 * thread variants also consume the per-thread pending short set by setThreadShort.
 * setCallAgentFlag mirrors a boolean into a reflected static field on String and into
 * CallAgentState.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.util.ClassIds;
import com.torrenex.agent.base.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

public final class AgentBridge {

    /**
     * Volatile so that a change made by setEnabled on one thread is seen by event methods on other
     * threads without locking.
     */
    static volatile boolean enabled = false;

    static native void a(int eventKey, short info, boolean begin,
                         long contextId, boolean flagged, short pendingValue);

    static native void a(int eventKey, short info, boolean begin, long contextId, boolean flagged);

    static native void a(int eventKey, long contextId);

    static native void b(int eventKey, long contextId);

    static native void c(int eventKey, long contextId);

    static native void d(int eventKey, long contextId);

    static native void a(int eventKey, short info, long contextId);

    static native boolean a(boolean value, long contextId);

    private AgentBridge() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean v) {
        AgentBridge.enabled = v;
    }

    /**
     * The String field is looked up once through a privileged action and cached. Any failure sets
     * fieldLookupFailed, so later calls skip reflection entirely. CallAgentState.active is still
     * updated on every call, so getCallAgentFlag returns the last value even when the String field
     * is unavailable.
     */
    static void setCallAgentFlag(boolean value) {
        if (!fieldLookupFailed) {
            try {
                if (callAgentFlagField == null) {
                    AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                        public Object run() throws NoSuchFieldException {
                            callAgentFlagField = String.class.getDeclaredField("jprofilerCallAgent");
                            ReflectionHelper.setAccessible(callAgentFlagField, true);
                            return null;
                        }
                    });
                }

                callAgentFlagField.setBoolean(null, value);
            } catch (Exception e) {
                fieldLookupFailed = true;
            }
        }

        CallAgentState.active = value;
    }

    static boolean getCallAgentFlag() {
        return CallAgentState.active;
    }

    /**
     * The stored value is read and reset to zero by the next begin or end thread event on this
     * thread, through takePendingShort. While the bridge is disabled the value is dropped.
     */
    public static void setThreadShort(short value) {
        if (enabled) {
            CallContext context = CallContext.current();
            context.pendingValue = value;
        }
    }

    /**
     * The key holds the high short in its upper 16 bits and the low short in its lower 16. Masking
     * kbLow stops a negative short from sign-extending over the high half. Example: kbHigh 1 and
     * kbLow -1 give 65536 | 65535 = 131071; without the mask the result would be -1.
     */
    public static void beginEvent(short kbLow, short kbHigh, short info) {
        if (enabled) {
            a(kbHigh << 16 | kbLow & '\uffff', info, true, currentContextId(), false);
        }
    }

    public static void endEvent(short kbLow, short kbHigh, short info) {
        if (enabled) {
            a(kbHigh << 16 | kbLow & '\uffff', info, false, currentContextId(), false);
        }
    }

    public static void markEvent(short kbLow, short kbHigh, short info) {
        if (enabled) {
            a(kbHigh << 16 | kbLow & '\uffff', info, false, currentContextId(), true);
        }
    }

    /**
     * Unlike beginEvent, this takes the context id and the pending short from the same
     * CallContext, so the short set by setThreadShort is consumed here and not sent again.
     */
    public static void beginThreadEvent(short kbLow, short kbHigh, short info) {
        if (enabled) {
            CallContext context = CallContext.current();
            a(kbHigh << 16 | kbLow & '\uffff', info, true, context.contextId, false, context.takePendingShort());
        }
    }

    public static void endThreadEvent(short kbLow, short kbHigh, short info) {
        if (enabled) {
            CallContext context = CallContext.current();
            a(kbHigh << 16 | kbLow & '\uffff', info, false, context.contextId, false, context.takePendingShort());
        }
    }

    public static void endThreadEventFlagged(short kbLow, short kbHigh, short info) {
        if (enabled) {
            CallContext context = CallContext.current();
            a(kbHigh << 16 | kbLow & '\uffff', info, false, context.contextId, true, context.takePendingShort());
        }
    }

    public static void recordEvent(short kbLow, short kbHigh, short info) {
        if (enabled) {
            a(kbHigh << 16 | kbLow & '\uffff', info, currentContextId());
        }
    }

    public static void stopEvent(short kbLow, short kbHigh) {
        if (enabled) {
            b(kbHigh << 16 | kbLow & '\uffff', currentContextId());
        }
    }

    public static void startEvent(short kbLow, short kbHigh) {
        if (enabled) {
            a(kbHigh << 16 | kbLow & '\uffff', currentContextId());
        }
    }

    public static void markTimedEvent(short kbLow, short kbHigh) {
        if (enabled) {
            c(kbHigh << 16 | kbLow & '\uffff', currentContextId());
        }
    }

    public static void recordTimedEvent(short kbLow, short kbHigh) {
        d(kbHigh << 16 | kbLow & '\uffff', currentContextId());
    }

    public static void enableThreadTracking() {
        ThreadOwnerTracker.a(Thread.currentThread(), true);
    }

    public static void disableThreadTracking() {
        ThreadOwnerTracker.a(Thread.currentThread(), false);
    }

    public static long getClassId(Class clazz) {
        return ClassIds.idOf(clazz);
    }

    /**
     * When the native side has no context for this thread, this yields the shared fallback
     * context's id of 0.
     */
    private static long currentContextId() {
        return CallContext.current().contextId;
    }

    public static void endEventById(int eventId) {
        d(eventId, currentContextId());
    }

    /**
     * Cache and one-way failure latch for setCallAgentFlag; once fieldLookupFailed is true nothing
     * resets it.
     */
    private static Field callAgentFlagField = null;
    private static boolean fieldLookupFailed = false;

    public static boolean setContextFlag(boolean value) {
        return a(value, currentContextId());
    }

    private static final String AGENT_FIELD_NAME = "jprofilerCallAgent";
}
