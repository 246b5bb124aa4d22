/*
 * Joins the agent's RMI output and input stream classes in sun.rmi.transport through two in-memory
 * pipes, each wrapped in a proxy connection. A call linked on the client side must arrive at the
 * server as a SpanContext carrying the ticket's id and timestamp and this session's id. The stream
 * classes are created and called through reflection by name. The server side reads on its own
 * thread, because a piped stream blocks its reader until the other end writes.
 */
package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.NativeBootstrap;
import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.base.webservice.ExecutorTracker;

import org.junit.jupiter.api.Test;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.Flushable;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The RMI call streams of a client and a server (in module java.rmi, see the surefire execution
 * rmi-test) link a call: the client's ticket reaches the server as a span context.
 */
class RmiStreamTest {
    /**
     * The same value goes to the tracker and to both streams, and the int the server reads after
     * handleNextCall must equal it.
     */
    private static final int MARKER = -259487595;

    /**
     * Implements only what the streams ask of a connection: the two streams, and isReusable, which
     * is false. Any other method returns null.
     */
    private static Object connection(Class<?> type, InputStream in, OutputStream out) {
        return Proxy.newProxyInstance(RmiStreamTest.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            switch (m.getName()) {
                case "getInputStream":
                    return in;
                case "getOutputStream":
                    return out;
                case "isReusable":
                    return false;
                default:
                    return null;
            }
        });
    }

    @Test
    void ticketOfTheClientReachesTheServer() throws Exception {
        NativeBootstrap.start();
        Class<?> connectionType = Class.forName("sun.rmi.transport.Connection");
        Class<?> outType = Class.forName("sun.rmi.transport.TorrenexConnectionOutputStream");
        Class<?> inType = Class.forName("sun.rmi.transport.TorrenexConnectionInputStream");
        PipedOutputStream toServer = new PipedOutputStream();
        PipedOutputStream toClient = new PipedOutputStream();
        // The 64 KiB pipe buffers give room for the client's writes while the server thread
        // catches up.
        Object clientConnection = connection(connectionType, new BufferedInputStream(new PipedInputStream(toClient, 1 << 16)), toServer);
        Object serverConnection = connection(connectionType, new PipedInputStream(toServer, 1 << 16), toClient);
        ExecutorTracker tracker = new ExecutorTracker(null, MARKER);
        tracker.tracking(true);

        DataOutput client = (DataOutput) outType.getConstructor(ExecutorTracker.class, connectionType, boolean.class, int.class)
                .newInstance(tracker, clientConnection, false, MARKER);
        ((Flushable) client).flush();
        // The reader thread stores either its result or the throwable it caught; a throwable makes
        // the SpanContext cast below fail and name its type.
        AtomicReference<Object> received = new AtomicReference<>();
        AtomicReference<Integer> header = new AtomicReference<>();
        Thread server = new Thread(() -> {
            try {
                DataInput in = (DataInput) inType.getConstructor(connectionType, ExecutorTracker.class, int.class)
                        .newInstance(serverConnection, tracker, MARKER);
                // Consumes the first int the client writes and lets the stream handle the call.
                // The next int must be the marker, followed by the span context from
                // readSplitting.
                in.readInt();
                inType.getMethod("handleNextCall").invoke(in);
                header.set(in.readInt());
                received.set(inType.getMethod("readSplitting").invoke(in));
            } catch (Throwable t) {
                received.set(t);
            }
        });
        server.start();

        // The next call is linked before anything is written, and writeAndEnterCallSite returns
        // the ticket it sent for the current thread's CallContext.
        tracker.linkNextCall();
        client.writeInt(80);
        client.writeInt(12345);
        ProbeControl.Ticket ticket = (ProbeControl.Ticket) outType.getMethod("writeAndEnterCallSite", ProfilerServices.class)
                .invoke(client, CallContext.current());
        // If the reader has not finished within 10 s, header and received are still null and the
        // checks below fail.
        server.join(10000);

        assertEquals(MARKER, header.get());
        assertNotNull(ticket);
        SpanContext span = (SpanContext) received.get();
        assertEquals(ticket.getId(), span.getId());
        assertEquals(ProfilerAgent.getSessionId(), span.getSessionId());
        assertEquals(ticket.getTimestamp(), span.getTimestamp());
    }
}
