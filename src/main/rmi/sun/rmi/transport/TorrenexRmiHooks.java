package sun.rmi.transport;

import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.base.webservice.ExecutorTracker;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.server.RemoteCall;

/**
 * Called from the JDK's RMI classes as the agent rewrites them (com.torrenex.agent.instrument.RmiTransformer):
 * StreamRemoteCall creates the Torrenex call streams, the client links its calls and the server
 * reads the link of each call and runs the remote method as an invocation of the RMI probe.
 */
public class TorrenexRmiHooks {

    public static ConnectionOutputStream output(Connection connection, boolean resultStream) throws IOException {
        ExecutorTracker tracker = ExecutorTracker.rmi();
        if (tracker == null) {
            return new ConnectionOutputStream(connection, resultStream);
        }
        return new TorrenexConnectionOutputStream(tracker, connection, resultStream, tracker.getMarkerId());
    }

    public static ConnectionInputStream input(Connection connection) throws IOException {
        ExecutorTracker tracker = ExecutorTracker.rmi();
        if (tracker == null) {
            return new ConnectionInputStream(connection.getInputStream());
        }
        return new TorrenexConnectionInputStream(connection, tracker, tracker.getMarkerId());
    }

    /**
     * A new call of UnicastRef.invoke (operation -1, a call without skeleton) is linked to the
     * called JVM.
     */
    public static void linkNextCall(int op) {
        ExecutorTracker tracker = ExecutorTracker.rmi();
        if (tracker != null && op == -1) {
            tracker.linkNextCall();
        }
    }

    /** StreamRemoteCall.executeCall: the call is sent, the server's handshake answered. */
    public static void beforeCall(ConnectionOutputStream out) throws IOException {
        if (out instanceof TorrenexConnectionOutputStream) {
            ((TorrenexConnectionOutputStream) out).writeAndEnterCallSite(CallContext.current());
        }
    }

    /** Transport.serviceCall, after the object id: the next int is the call header. */
    public static void headerRead(RemoteCall call) throws IOException {
        Object in = call.getInputStream();
        if (in instanceof TorrenexConnectionInputStream) {
            ((TorrenexConnectionInputStream) in).handleNextCall();
        }
    }

    /** The caller's span that the called JVM's current call runs in (its id in the call services). */
    private static final ThreadLocal<Long> span = new ThreadLocal<>();

    /**
     * StreamRemoteCall.releaseInputStream: the arguments are read, the link follows. As for web
     * services (4) and remote EJB (5), the called JVM enters the caller's span until the call ends
     * (kind 3: RMI comes before both in the thread options).
     */
    public static void released(ConnectionInputStream in) throws IOException {
        ExecutorTracker tracker = ExecutorTracker.rmi();
        if (in instanceof TorrenexConnectionInputStream && tracker != null) {
            Object site = ((TorrenexConnectionInputStream) in).readSplitting();
            tracker.setCallSite(site);
            if (site instanceof SpanContext && tracker.isTracking()) {
                span.set(tracker.recorder().lookupIdFor((SpanContext) site, 3));
            }
        }
    }

    /** StreamRemoteCall.getResultStream (called JVM): the call is done, its span ends. */
    public static void resultStarted() {
        ExecutorTracker tracker = ExecutorTracker.rmi();
        Long id = span.get();
        span.remove();
        if (id != null && id != 0 && tracker != null) {
            tracker.recorder().setValue(id, null);
        }
    }

    /**
     * UnicastServerRef.dispatch: the remote method runs between the RMI probe's enter and exit (an
     * RMI transaction if one is defined for its class); the outcome is its result or exception.
     */
    public static Object invoke(Method method, Object obj, Object[] args) throws Exception {
        ExecutorTracker tracker = ExecutorTracker.rmi();
        if (tracker == null) {
            return method.invoke(obj, args);
        }
        ExecutorTracker.Invocation invocation = new ExecutorTracker.Invocation(method);
        tracker.enter(invocation);
        try {
            return invocation.outcome = method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            invocation.outcome = e.getTargetException();
            throw e;
        } finally {
            tracker.exit(invocation);
        }
    }
}
