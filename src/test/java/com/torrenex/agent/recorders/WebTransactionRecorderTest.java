/*
 * Drives the servlet probe by hand with the calls of HttpServlet.service and the response's
 * setStatus. A request whose URI matches a web transaction definition gets its transaction named
 * on entry. A status set during the request becomes the error when service exits. Requests to the
 * agent's own paths and to unmatched URLs start no transaction. Finished transactions go to a
 * local list, and the finally block restores the agent recorder as listener.
 */
package com.torrenex.agent.recorders;

import com.torrenex.agent.Agent;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.agent.payload.TelemetryProbe;
import com.torrenex.agent.transaction.TransactionContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The servlet probe fed by the calls of HttpServlet.service and the response's setStatus: a
 * request matching a web transaction definition becomes a named transaction, ended with its
 * error status.
 */
public class WebTransactionRecorderTest {
    /** Stands for the container's request object, read by reflection. */
    public static class Request {
        /**
         * Returned as they are by the getters the probe calls by reflection.
         */
        final String uri;
        final String query;

        Request(String uri, String query) {
            this.uri = uri;
            this.query = query;
        }

        public String getRequestURI() {
            return uri;
        }

        public String getQueryString() {
            return query;
        }

        /**
         * No header is needed, so every header reads as null.
         */
        public String getHeader(String name) {
            return null;
        }
    }

    /**
     * Passed as the receiver of the service call, in place of a real servlet instance.
     */
    public static class Servlet {
    }

    @BeforeAll
    static void startAgent() {
        com.torrenex.agent.recording.TestAgent.get();
    }

    @Test
    public void requestBecomesNamedWebTransaction() throws Throwable {
        WebTransactionDef def = new WebTransactionDef();
        def.setUrl("/shop/*");
        def.initDefault();
        WebTransactionRecorder tracker = WebTransactionRecorder.getInstance();
        tracker.setTransactions(Collections.singletonList(def));
        ProbeContext probe = new ProbeContext("builtin.ServletProbe", TelemetryProbe.class, tracker, -4);
        final List<TransactionContext.Transaction> finished = new ArrayList<>();
        TransactionContext.setListener(finished::add);
        try {
            Servlet servlet = new Servlet();
            // The second argument, the response, is null; the status reaches the probe through the
            // separate setStatus call.
            Object[] args = {new Request("/shop/cart/items/17", "x=1"), null};
            probe.enter(servlet, Servlet.class, "javax/servlet/http/HttpServlet", "service", null, args);
            // The transaction is named on entering service: the URI without its last segment and
            // without the query string.
            assertEquals("/shop/cart/items", TransactionContext.current().getName());
            // The 503 is kept until service exits and then becomes the transaction's error.
            probe.enter(null, Object.class, "javax/servlet/http/HttpServletResponse", "setStatus", "(I)V", new Object[] {503});
            probe.exit(Servlet.class, "javax/servlet/http/HttpServlet", "service", null, null);

            // requests of the agent's own paths and of unmatched URLs start nothing
            probe.enter(servlet, Servlet.class, "javax/servlet/http/HttpServlet", "service", null,
                    new Object[] {new Request("/__torrenex/status", null), null});
            // A null name means no transaction was started for this request.
            assertNull(TransactionContext.current().getName());
            probe.exit(Servlet.class, "javax/servlet/http/HttpServlet", "service", null, null);
            probe.enter(servlet, Servlet.class, "javax/servlet/http/HttpServlet", "service", null,
                    new Object[] {new Request("/other", null), null});
            assertNull(TransactionContext.current().getName());
            probe.exit(Servlet.class, "javax/servlet/http/HttpServlet", "service", null, null);
        } finally {
            TransactionContext.setListener(Agent.getInstance().getRecorder());
        }
        // Only the matching request reached the listener.
        assertEquals(1, finished.size());
        TransactionContext.Transaction t = finished.get(0);
        assertEquals("/shop/cart/items", t.name);
        assertEquals("503", t.error);
        // The error status makes the policy class ERROR.
        assertEquals(PolicyEventType.ERROR, t.event);
        // No transaction is left current on the thread after the exits.
        assertNull(TransactionContext.current().getCurrent());
    }
}
