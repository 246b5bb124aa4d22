/*
 * Runs an agent listener on a free local port and talks to it from a real agent connection and
 * from raw sockets. The listener reports connects and disconnects, and messages the agent sends on
 * its own, into blocking queues that the tests poll with timeouts. One test does a full handshake
 * and then sends commands: host info, probe metadata, a message from the agent and a file transfer
 * answered later. It then checks that closing the agent removes it from the pool. The other tests
 * send broken handshakes, or drop the socket after a handshake, and check the answers and the
 * failed requests.
 */
package com.torrenex.connection;

import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.integration.Technology;
import com.torrenex.agent.io.HostInfoParameter;
import com.torrenex.agent.io.TempFileTransferParameter;
import com.torrenex.agent.message.HostInfoResult;
import com.torrenex.agent.message.ProbeMetaDataResult;
import com.torrenex.agent.message.SampleResultBatch;
import com.torrenex.agent.message.Response;
import com.torrenex.agent.message.SnapshotResult;
import com.torrenex.agent.protocol.AgentConnection;
import com.torrenex.agent.protocol.Command;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentConnectionTest {
    /**
     * Each test gets a new pool and new queues, because JUnit creates a new instance for each test
     * method.
     */
    private final ConnectionPool pool = new ConnectionPool();
    private final BlockingQueue<ProfilerConfig> connected = new LinkedBlockingQueue<>();
    private final BlockingQueue<ProfilerConfig> disconnected = new LinkedBlockingQueue<>();
    private final BlockingQueue<Response> agentMessages = new LinkedBlockingQueue<>();
    private AgentListener listener;

    @TempDir
    File tempDir;

    @BeforeEach
    void startListener() throws IOException {
        // Port 0 makes the listener bind to a free port, which the tests read back through
        // getLocalPort.
        listener = new AgentListener(0, null, pool, new AgentListener.ConnectionListener() {
            @Override
            public void connected(ProfilerConfig connection) {
                connected.add(connection);
            }

            @Override
            public void disconnected(ProfilerConfig connection) {
                disconnected.add(connection);
            }
        }, (command, id, message, properties) -> {
            // Keeps only SAMPLE_DATA messages with id -1, the id the test expects for messages the
            // agent sends on its own.
            if (command == Command.SAMPLE_DATA && id == -1) {
                agentMessages.add(message);
            }
        });
        listener.start();
    }

    @AfterEach
    void stopListener() {
        listener.stop();
    }

    @Test
    void agentConnectsAndAnswersCommands() throws Exception {
        File snapshot = new File(tempDir, "heap.hprof");
        Files.write(snapshot.toPath(), "heap content".getBytes(StandardCharsets.UTF_8));
        // The agent's command handler answers SNAPSHOT_TRANSFER with the prepared file and returns
        // null for every other command.
        AgentConnection agent = new AgentConnection("localhost", listener.getLocalPort(), false, "agent-1", "shop/web", "host-a", 4711,
                (command, parameter, context) -> command == Command.SNAPSHOT_TRANSFER ? new SnapshotResult(snapshot, null) : null);
        agent.connect();
        try {
            ProfilerConfig connection = connected.poll(10, TimeUnit.SECONDS);
            assertNotNull(connection, "handshake must complete");
            assertEquals(ConfigContext.Role.PRIMARY, connection.getInfo().getRole());
            assertEquals("shop/web", connection.getInfo().getVmName());
            assertEquals(4711, connection.getInfo().getPid());
            // The pool keys the connection by the agent id given when the agent was built.
            assertEquals(connection, pool.get("agent-1"));

            HostInfoResult hostInfo = (HostInfoResult)connection.send(Command.HOST_INFO, new HostInfoParameter("connected to test server"));
            // The agent reports the port it sees for the server's end, which equals the remote
            // port the server records for this connection.
            assertEquals(connection.getRemoteAddress().getPort(), hostInfo.getHostPort());
            assertNotNull(hostInfo.getHostName());

            // the probe metadata of the agent's registered probes; the stream stays in step
            TorrenexProbeCallee.registerProbes(new Technology.TechnologyFilter(Set.of("jdbc")));
            ProbeMetaDataResult metaData = (ProbeMetaDataResult)connection.send(Command.PROBE_META_DATA);
            assertTrue(TorrenexProbeCallee.getProbeContexts().length > 0);
            assertEquals(TorrenexProbeCallee.getProbeContexts().length, metaData.getMetaDataMap().size());
            for (ProbeContext probe : TorrenexProbeCallee.getProbeContexts()) {
                assertEquals(probe.getPayloadId(), metaData.getMetaDataMap().get(probe.getName()).getPayloadId());
            }

            // a message the agent sends on its own reaches the request handler
            assertTrue(ProtocolConstants.getInstance().send(Command.SAMPLE_DATA, null, new SampleResultBatch(), null, 1000));
            assertTrue(agentMessages.poll(10, TimeUnit.SECONDS) instanceof SampleResultBatch);

            // the snapshot comes later on the secondary connection, matched by the request id
            SnapshotResult result = (SnapshotResult)connection.sendAndWait(Command.SNAPSHOT_TRANSFER, null, 10, TimeUnit.SECONDS);
            assertNotNull(result);
            assertNull(result.getErrorMessage());
            File target = new File(tempDir, "stored.gz");
            // Moves the received file to the target path. The read below shows that the stored
            // form is gzip-compressed.
            result.moveTo(target);
            try (InputStream in = new GZIPInputStream(new FileInputStream(target))) {
                assertEquals("heap content", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            // Closing in finally ends the agent even when an assertion fails, so that later tests
            // do not meet a live connection.
            agent.close();
        }
        assertNotNull(disconnected.poll(10, TimeUnit.SECONDS), "closing the agent must disconnect it");
        // the close listener runs before the connection leaves the pool
        for (int i = 0; i < 100 && pool.get("agent-1") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(pool.get("agent-1"));
    }

    /**
     * Sends the start of a handshake and returns what the server answered, up to its end.
     */
    private byte[] handshake(int contentType, int magic, Integer version) throws IOException {
        // The read timeout of 10 seconds keeps readAllBytes from blocking forever if the server
        // neither answers nor closes.
        try (Socket socket = new Socket("localhost", listener.getLocalPort())) {
            socket.setSoTimeout(10000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // only what the server reads before it answers, so that its close finds nothing unread
            out.writeByte(contentType);
            // The magic number goes out only after the content type 0x37. The 100-byte zero block
            // and the version follow only that one magic number, so version may be null in every
            // other case.
            if (contentType == 0x37) {
                out.writeInt(magic);
            }
            if (magic == 0xBCC0FAFA) {
                out.write(new byte[100]);
                out.writeInt(version);
            }
            out.flush();
            // Reads until the server closes the socket, so the result is the whole answer.
            return socket.getInputStream().readAllBytes();
        }
    }

    @Test
    void wrongClientsAreRefused() throws Exception {
        // a TLS client hello starts with 0x16: the server answers 100 bytes and closes
        assertEquals(100, handshake(0x16, 0x03010200, null).length);
        // a wrong magic number: closed without answer
        assertEquals(0, handshake(0x37, 0x12345678, null).length);
        // a version below the minimum: the minimum and an error text
        DataInputStream answer = new DataInputStream(new java.io.ByteArrayInputStream(handshake(0x37, 0xBCC0FAFA, 0)));
        // The answer echoes the content type and the magic number, then gives the minimum version,
        // 1, then the error text.
        assertEquals(0x37, answer.readByte());
        assertEquals(0xBCC0FAFA, answer.readInt());
        assertEquals(1, answer.readInt());
        assertTrue(answer.readUTF().startsWith("minimum protocol version error"));
        // None of the three refused clients got through to the connected callback.
        assertTrue(connected.isEmpty());
    }

    @Test
    void closedConnectionFailsPendingRequest() throws Exception {
        // an agent that completes the handshake and then goes away
        try (Socket socket = new Socket("localhost", listener.getLocalPort())) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // A full handshake by hand with version 5: content type, magic number, the 100-byte
            // block and the version.
            out.writeByte(0x37);
            out.writeInt(0xBCC0FAFA);
            out.write(new byte[100]);
            out.writeInt(5);
            out.flush();
            // The server answers with the type byte and the magic number, then version 5 and an
            // empty error text. After that it sends a long 1 and the command name CONNECTION_INFO,
            // which the fake agent answers with a ConnectionInfo written in version 5 form.
            in.readByte();
            in.readInt();
            assertEquals(5, in.readInt());
            assertEquals("", in.readUTF());
            assertEquals(1, in.readLong());
            assertEquals("CONNECTION_INFO", in.readUTF());
            new com.torrenex.agent.message.ConnectionInfo(ConfigContext.Role.PRIMARY, "agent-2", "gone", "h", 1).write(new ConfigContext(5), out);
            out.flush();
            ProfilerConfig connection = connected.poll(10, TimeUnit.SECONDS);
            assertNotNull(connection);
            // The socket is closed before any request is sent, so the server's reader meets the
            // end of the stream. The try-with-resources then closes it again, which has no effect
            // on a closed Java socket.
            socket.close();

            BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
            // the answer to the temp file test is read from the stream, which has ended
            connection.sendAsync(Command.TEMP_FILE_TRANSFER, TempFileTransferParameter.test(), new ProfilerConfig.Callback<Response>() {
                @Override
                public void onResult(Response response) {
                }

                @Override
                public void onError(Throwable throwable) {
                    errors.add(throwable);
                }
            });
            Throwable error = errors.poll(10, TimeUnit.SECONDS);
            assertNotNull(error, "the callback must learn about the closed connection");
            // The pending request fails with an IOException, and a later blocking send on the same
            // connection throws one as well.
            assertTrue(error instanceof IOException);
            assertThrows(IOException.class, () -> connection.send(Command.HOST_INFO));
            assertNotNull(disconnected.poll(10, TimeUnit.SECONDS));
        }
    }
}
