/*
 * Carries a span identifier across remote calls so that a call made on one thread can be linked to
 * the work it starts elsewhere. Each thread has its own ThreadState, which holds the span opened
 * on the sending side and the id looked up on the receiving side. On the sending side, beginSpan
 * or one of the inject methods opens a span and writes abbrevKey plus the span's key string into
 * the outgoing message's abbrevs or context map. On the receiving side, captureAbbrev,
 * checkTrailingMap or restoreContext parse that string back and store the id the recorder maps it
 * to. The after and finish callbacks then clear each value once.
 */
package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.control.AbstractInterceptor;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.reflect.MemberAccessBase;
import com.torrenex.agent.base.reflect.ReflectionHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

/**
 * Interceptor that forwards context information through remoting calls.
 */
public class RemoteContextInterceptor extends AbstractInterceptor {

    /**
     * Marker written in front of every outgoing key string and used as the map key, so both sides
     * must use the same abbrevKey for context to be found.
     */
    private static final String DEFAULT_CONTEXT_KEY = "__ejt.rcs";
    public static final String PROCESS_KEY = "__ejt.pcs";

    /**
     * Gives each thread its own ThreadState on first use, so the span and pending id of one thread
     * are never seen by another and the fields need no locking.
     */
    private ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {
        protected ThreadState newThreadState() {
            return new ThreadState();
        }

        @Override
        protected ThreadState initialValue() {
            return newThreadState();
        }
    };

    private final String abbrevKey;

    /**
     * The key is used both as a prefix in abbrev lists and as the key of context map entries.
     */
    public RemoteContextInterceptor(String abbrevKey) {
        this.abbrevKey = abbrevKey;
    }

    public RemoteContextInterceptor() {
        this(DEFAULT_CONTEXT_KEY);
    }

    private ThreadState state() {
        return threadState.get();
    }

    /**
     * Only beginSpan checks this flag; the inject and capture paths run the same whether or not it
     * is set.
     */
    public void suppress(Class<?> type, Object ctx) {
        state().suppressed = true;
    }

    public void unsuppress(Class<?> type) {
        state().suppressed = false;
    }

    /**
     * Does nothing unless a span was opened on this thread and not yet ended, because the written
     * value is built from that span's key string.
     */
    public void injectAbbrev(Class<?> type, Object ctx, Object data) {
        if (!isTracking()) {
            return;
        }
        ThreadState s = state();
        ProbeControl.Ticket t = s.currentSpan;
        // The write is tried with the fallback flag off first; an IllegalArgumentException from
        // that attempt makes it retry once with a fallback accessor.
        if ((t != null) && (data != null)) {
            try {
                writeAbbrev(s, false, data, t);
            }
            catch (IllegalArgumentException e) {
                writeAbbrev(s, true, data, t);
            }
        }
    }

    /**
     * Looks up the message's abbrevs object through getAbbrevs and appends the prefixed span key
     * to it through addAbbrev.
     */
    private void writeAbbrev(ThreadState s, boolean fallback, Object data, ProbeControl.Ticket t) {
        ContextAccessor accessor = (ContextAccessor) s.accessorFor(data, fallback);
        // Read abbrevs
        if (accessor.getAbbrevsMethod == MemberAccessBase.NO_METHOD) {
            // The lookup runs only while the field still holds the NO_METHOD sentinel, so each
            // accessor resolves the method once and reuses it.
            accessor.getAbbrevsMethod = ReflectionHelper.findMethod(data.getClass(), "getAbbrevs", new Class[0]).method;
        }
        Object abbrevs = accessor.invokeMethod(fallback, accessor.getAbbrevsMethod, data);
        if (abbrevs != null) {
            if (accessor.addAbbrevMethod == MemberAccessBase.NO_METHOD) {
                // Resolved against the class of the returned abbrevs object, not the message, so
                // it is cached separately from getAbbrevsMethod.
                accessor.addAbbrevMethod = ReflectionHelper.findMethod(abbrevs.getClass(), "addAbbrev", Object.class).method;
            }
            // With the default key the value is "__ejt.rcs" followed by the span key, which
            // readAbbrev later splits by the key's length.
            accessor.invokeWithArg(fallback, accessor.addAbbrevMethod, abbrevs, abbrevKey + t.toKeyString());
        }
    }

    /**
     * Returns the context from the first String entry that starts with abbrevKey, or null if
     * abbrevs is not a Collection or no entry matches.
     */
    private SpanContext readAbbrev(ThreadState s, boolean fallback, Object data) {
        ContextAccessor accessor = (ContextAccessor) s.accessorFor(data, fallback);
        Object abbrevs = accessor.readAbbrevs(fallback, data);
        if (!(abbrevs instanceof Collection)) {
            return null;
        }
        // Non-String entries are skipped rather than rejected, so other abbrevs sharing the list
        // do not stop the search.
        for (Object entry : (Collection) abbrevs) {
            if (!(entry instanceof String)) {
                continue;
            }
            String value = (String) entry;
            if (value.startsWith(abbrevKey)) {
                // With the default key of length 9, substring(9) drops the marker and passes only
                // the span key to SpanContext.fromString.
                return SpanContext.fromString(value.substring(abbrevKey.length()));
            }
        }
        return null;
    }

    /**
     * Receiving-side counterpart of injectAbbrev; it reads the abbrev list and, on a match, stores
     * the recorder's id for that context as the pending id.
     */
    public void captureAbbrev(Class<?> type, Object request, Object data) {
        if (!isTracking() || (data == null)) {
            return;
        }
        ThreadState s = state();
        SpanContext id = null;
        try {
            id = readAbbrev(s, false, data);
        }
        catch (IllegalArgumentException e) {
            // Same retry as the write path: a failure with the fallback flag off is repeated once
            // with it on.
            id = readAbbrev(s, true, data);
        }
        if (id != null) {
            // An earlier pending id that was not yet taken is overwritten here.
            s.pendingId = getInterceptorRecorder().recorder().lookupIdFor(id, 5);
        }
    }

    public void afterInvoke(Class<?> type) {
        finishRequest();
    }

    /**
     * Only a Map in the last argument position is read; an empty or null argument array is
     * ignored.
     */
    public void checkTrailingMap(Class<?> type, Object request, Object[] args) {
        if (!isTracking()) {
            return;
        }
        if ((args == null) || (args.length == 0) || !(args[args.length - 1] instanceof Map)) {
            return;
        }
        Map data = (Map) args[args.length - 1];
        restoreFromMap(data);
    }

    /**
     * Parses the string stored under abbrevKey and records its id, doing nothing when the entry is
     * missing or not a String.
     */
    private void restoreFromMap(Map data) {
        Object str = data.get(abbrevKey);
        if (str instanceof String) {
            SpanContext id = SpanContext.fromString((String) str);
            ThreadState s = state();
            // The context is ignored if this thread already has an open span, so a span in
            // progress is not joined to an incoming one.
            if ((id != null) && (s.currentSpan == null)) {
                s.pendingId = getInterceptorRecorder().recorder().lookupIdFor(id, 5);
            }
        }
    }

    public void afterWrite(Class<?> type) {
        finishRequest();
    }

    /**
     * Takes the pending id and resets it to zero, then clears the recorder's value for it; zero
     * means nothing was captured.
     */
    private void finishRequest() {
        ThreadState s = state();
        long id = s.takePendingId();
        if (id != 0) {
            getInterceptorRecorder().recorder().setValue(id, null);
        }
    }

    /**
     * Opens a span named after the intercepted type unless tracking is off or the thread is
     * suppressed, replacing any span already held.
     */
    public void beginSpan(String interceptorName, Class<?> type, Object request) {
        if (!isTracking()) {
            return;
        }
        ThreadState s = state();
        if (s.suppressed) {
            return;
        }
        s.currentSpan = getInterceptorRecorder().recorder()
            .createEntry(type.getName(), interceptorName, false);
    }

    public void finishSpan(String name, Class<?> type) {
        endSpan();
    }

    /**
     * Opens a span and puts its key string into the map returned by the invocation's
     * getContextData, doing nothing when that map is null.
     */
    public void injectProcessContext(Class<?> type, Object invocation, Object holder) {
        if (!isTracking()) {
            return;
        }
        ThreadState s = state();
        Map headers = s.readHeaderMap(holder);
        if (headers != null) {
            ProbeControl.Ticket t = getInterceptorRecorder().recorder()
                .createEntry(type.getName(), "processInvocation", false);
            s.currentSpan = t;
            // The value here has no prefix because the map key itself carries abbrevKey;
            // restoreFromMap reads it the same way.
            headers.put(abbrevKey, t.toKeyString());
        }
    }

    public void afterRead(Class<?> type) {
        endSpan();
    }

    /**
     * Reads getContextData from the invocation and restores context only if the result is a Map.
     */
    public void restoreContext(Class<?> type, Object holder, Object invocation) {
        if (!isTracking() || invocation == null) {
            return;
        }
        ThreadState s = state();
        Object data = s.readContextObject(invocation);
        if (data instanceof Map) {
            restoreFromMap((Map) data);
        }
    }

    public void afterSend(Class<?> type) {
        finishRequest();
    }

    /**
     * Same as injectProcessContext, but the map comes from
     * getClientInvocationContext().getContextData() on the invocation.
     */
    public void injectRequestContext(Class<?> type, Object holder, Object invocation) {
        if (!isTracking() || (invocation == null)) {
            return;
        }
        ThreadState s = state();
        Map headers = s.readAbbrevMap(invocation);
        if (headers != null) {
            ProbeControl.Ticket t = getInterceptorRecorder().recorder()
                .createEntry(type.getName(), "processInvocation", false);
            s.currentSpan = t;
            headers.put(abbrevKey, t.toKeyString());
        }
    }

    public void afterError(Class<?> type) {
        endSpan();
    }

    /**
     * Takes the thread's span and resets it, flushing the recorder only if a span was open, so a
     * second call does nothing.
     */
    private void endSpan() {
        ThreadState s = state();
        ProbeControl.Ticket t = s.takeSpan();
        if (t != null) {
            getInterceptorRecorder().recorder().flush();
        }
    }

    /**
     * Each entry names an intercepted class, method and descriptor; a null descriptor leaves the
     * signature open, and withArgIndexes selects which arguments are passed on, for example {1}
     * passes the second argument.
     */
    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        //@formatter:off
        return new InterceptionMethod[] {
            new InterceptedClass("weblogic/rjvm/MsgAbbrevJVMConnection", "writeMsgAbbrevs", "(Lweblogic/rjvm/MsgAbbrevOutputStream;)V", 6144)
                .probeName("wlWriteMsgAbbrevs").withArgIndexes(new int[] {0}),
            new InterceptedClass("weblogic/rjvm/BasicOutboundRequest", "sendOneWay", "()V", 16640)
                .probeName("client_sendOneWay"),
            new InterceptedClass("weblogic/rjvm/BasicOutboundRequest", "sendReceive", null, 16640)
                .probeName("client_sendReceive"),
            new InterceptedClass("weblogic/rjvm/BasicOutboundRequest", "sendAsync", null, 16640)
                .probeName("client_sendAsync"),
            new InterceptedClass("weblogic/rmi/internal/BasicServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)
                .probeName("wlServer").withArgIndexes(new int[] {1}),
            new InterceptedClass("weblogic/rmi/internal/ActivatableServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)
                .probeName("wlServer").withArgIndexes(new int[] {1}),
            new InterceptedClass("weblogic/rmi/internal/activation/ActivatableServerRef", "invoke", "(Lweblogic/rmi/extensions/server/RuntimeMethodDescriptor;Lweblogic/rmi/spi/InboundRequest;Lweblogic/rmi/spi/OutboundResponse;)V", 16640)
                .probeName("wlServer").withArgIndexes(new int[] {1}),
            new InterceptedClass("weblogic.jndi.internal.WLContextImpl", "lookup", "(Ljavax/naming/Name;Ljava/lang/String;)Ljava/lang/Object;", 16640)
                .probeName("wlLookup"),
            new InterceptedClass("org.jboss.ejb.client.remoting.RemotingConnectionEJBReceiver", "processInvocation", "(Lorg/jboss/ejb/client/EJBClientInvocationContext;Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V", 16640)
                .probeName("jbClient").withArgIndexes(new int[] {0}),
            new InterceptedClass("org.jboss.ejb.protocol.remote.RemoteEJBReceiver", "processInvocation", "(Lorg/jboss/ejb/client/EJBReceiverInvocationContext;)V", 16640)
                .probeName("jbClient11").withArgIndexes(new int[] {0}),
            new InterceptedClass("org/jboss/as/ejb3/remote/protocol/versionone/MethodInvocationMessageHandler", "invokeMethod", null, 16640)
                .probeName("jbServer").flagged(),
            new InterceptedClass("org.jboss.as.ejb3.remote.AssociationImpl", "invokeWithIdentity", "(Lorg/jboss/as/ee/component/ComponentView;Lorg/jboss/invocation/InterceptorContext;Lorg/wildfly/security/auth/server/SecurityIdentity;)Ljava/lang/Object;", 16640)
                .probeName("jbServer11").withArgIndexes(new int[] {1})
        };
        //@formatter:on
    }

    /**
     * Caches the reflected members used to reach context data and abbrevs on one message type.
     */
    static class ContextAccessor extends MemberAccessBase {

        /**
         * Each member starts as the NO_METHOD or NO_FIELD sentinel until first resolved.
         */
        private Method contextDataMethod = NO_METHOD;
        private Method getAbbrevsMethod = NO_METHOD;
        private Method addAbbrevMethod = NO_METHOD;
        private Method abbrevsOwnerMethod = NO_METHOD;
        private Field abbrevsField = NO_FIELD;

        /**
         * Takes the message's client invocation context and returns its context data, or null if
         * that context is null.
         */
        public Map readClientContextMap(boolean fallback, Object message) {
            clientContextMethod = resolveMethod(clientContextMethod, message.getClass(), "getClientInvocationContext");
            Object clientInvocationContext = invokeMethod(fallback, clientContextMethod, message);
            if (clientInvocationContext != null) {
                contextDataOfContextMethod = resolveMethod(contextDataOfContextMethod, clientInvocationContext.getClass(),
                    "getContextData");
                return (Map) invokeMethod(fallback, contextDataOfContextMethod, clientInvocationContext);
            }
            return null;
        }

        public Object readContextData(boolean fallback, Object request) {
            contextDataOnRequestMethod = resolveMethod(contextDataOnRequestMethod, request.getClass(), "getContextData");
            return invokeMethod(fallback, contextDataOnRequestMethod, request);
        }

        public Method clientContextMethod = NO_METHOD;
        public Method contextDataOfContextMethod = NO_METHOD;
        public Method contextDataOnRequestMethod = NO_METHOD;

        public Map readContextMap(boolean fallback, Object invocation) {
            contextDataMethod = resolveMethod(contextDataMethod, invocation.getClass(), "getContextData");
            return (Map) invokeMethod(fallback, contextDataMethod, invocation);
        }

        /**
         * Reaches the abbrevs field through the object returned by a declared getAbbrevs method,
         * unlike writeAbbrev, which calls addAbbrev on it.
         */
        public Object readAbbrevs(boolean fallback, Object message) {
            abbrevsOwnerMethod = resolveDeclaredMethod(abbrevsOwnerMethod, message.getClass(), "getAbbrevs");
            Object invocation = invokeMethod(fallback, abbrevsOwnerMethod, message);
            if (invocation != null) {
                // Read as a field directly, so the value may be any type; readAbbrev checks for a
                // Collection before using it.
                abbrevsField = resolveField(abbrevsField, invocation.getClass(), "abbrevs");
                return invokeField(fallback, abbrevsField, invocation);
            }
            return null;
        }

    }

    /**
     * Per-thread state: the open span, the pending id, the suppression flag and the accessors.
     */
    private static class ThreadState extends MemberAccessBase.AbstractQueryState {

        /**
         * Set by beginSpan and the inject methods and cleared only by takeSpan.
         */
        public ProbeControl.Ticket currentSpan;
        private boolean suppressed;

        /**
         * Zero means no pending id; takePendingId resets it to zero after each read.
         */
        public long pendingId;

        protected ContextAccessor newAccessor() {
            return new ContextAccessor();
        }

        /**
         * Builds a fresh ContextAccessor; every accessorFor result in this class is cast to
         * ContextAccessor, which relies on this.
         */
        @Override
        protected Object createState() {
            return newAccessor();
        }

        /**
         * Read-and-reset, so each span is ended and flushed at most once.
         */
        public ProbeControl.Ticket takeSpan() {
            ProbeControl.Ticket t = currentSpan;
            currentSpan = null;
            return t;
        }

        public long takePendingId() {
            long l = this.pendingId;
            this.pendingId = 0;
            return l;
        }

        /**
         * Tries the read with the fallback flag off, then once with it on if that throws
         * IllegalArgumentException; the next two methods follow the same pattern.
         */
        public Map readAbbrevMap(Object holder) {
            try {
                return ((ContextAccessor) accessorFor(holder, false)).readClientContextMap(false, holder);
            }
            catch (IllegalArgumentException e) {
                return ((ContextAccessor) accessorFor(holder, true)).readClientContextMap(true, holder);
            }
        }

        public Object readContextObject(Object holder) {
            try {
                return ((ContextAccessor) accessorFor(holder, false)).readContextData(false, holder);
            }
            catch (IllegalArgumentException e) {
                return ((ContextAccessor) accessorFor(holder, true)).readContextData(true, holder);
            }
        }

        public Map readHeaderMap(Object holder) {
            try {
                return ((ContextAccessor) accessorFor(holder, false)).readContextMap(false, holder);
            }
            catch (IllegalArgumentException e) {
                return ((ContextAccessor) accessorFor(holder, true)).readContextMap(true, holder);
            }
        }
    }

}
