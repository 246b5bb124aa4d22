/*
 * Piggybacks a tracing handshake on the replies read from an RMI connection. After handleNextCall
 * arms it, only the next int read is checked: a value equal to the expected id marks that the peer
 * takes part in the exchange, and a negative value marks that a remote address label is wanted.
 * readSplitting then acts on whichever flag was set. On a match it writes a marker, version,
 * session id and reserved int to the connection, reads the peer's answer and builds a SpanContext.
 * Otherwise it may return an "RMI: host[:port]" label, with the socket taken by reflection from a
 * TCPConnection.
 */
package sun.rmi.transport;

import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.base.webservice.ExecutorTracker;
import com.torrenex.agent.base.util.reflect.FieldAccessor;
import com.torrenex.agent.base.reflect.ReflectionHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import sun.rmi.transport.tcp.TCPConnection;

public class TorrenexConnectionInputStream extends ConnectionInputStream {

    public static final byte RETURN_REPLACEMENT = 0x79;
    public static final short PROTOCOL_VERSION = 1;

    private Connection connection;

    /**
     * Reflective handle to TCPConnection's socket field, shared by all instances and set on the
     * first successful lookup in canAccessSocket.
     */
    private static volatile FieldAccessor socketField;
    private final int expectedId;
    private boolean expectingReply;
    private boolean matched;
    private boolean remoteAddressRequested; 
    private final ExecutorTracker addressFormat;

    public TorrenexConnectionInputStream(Connection in, ExecutorTracker addressFormat, int expectedId) throws IOException {
        super(in.getInputStream());
        this.connection = in;
        this.addressFormat = addressFormat;
        this.expectedId = expectedId;
    }
    
    @Override
    public int readInt() throws IOException {
        // expectingReply is cleared on every read, so only the first int after handleNextCall can
        // set a flag.
        int id = super.readInt();
        if (expectingReply) {
            if (id == expectedId) {
                matched = true;
            } else  if (id < 0) {
                remoteAddressRequested = true;
            }
        }
        expectingReply = false;
        return id;
    }
    
    public Object readSplitting() throws IOException {
        try {
            if (matched) {
                final DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                output.writeByte(RETURN_REPLACEMENT);
                output.writeShort(PROTOCOL_VERSION);
                output.writeLong(ProfilerAgent.getSessionId());
                output.writeInt(0);
                output.flush();
    
                // version and reserved field of the reply are not needed
                readShort();
                readInt();
                final long otherTimestamp = readLong();
                final int token = readInt();
                final long timestamp = readLong();
    
                // A zero token means the peer created no entry, so no context is returned.
                if (token != 0) {
                    SpanContext spanContext = new SpanContext(token, otherTimestamp);
                    spanContext.setTimestamp(timestamp);
                    return spanContext;
                }
                return null;
            }
            if (remoteAddressRequested) {
                final int format = addressFormat.getAddressFormat();
                if (format == 0 || !canAccessSocket(connection)) {
                    return null;
                }
                final Socket socket = (Socket)socketField.get(connection);
                if (socket == null) {
                    return null;
                }
                String addr = socket.getInetAddress().toString();
                // InetAddress.toString gives "hostname/address", and the part before the slash is
                // empty when no hostname is known, which leaves a leading slash to strip.
                if (addr.startsWith("/")) {
                    addr = addr.substring(1);
                }
                if (format == 1) {
                    return "RMI: " + addr;
                }
                return "RMI: " + addr + ":" + socket.getPort();
            }
            return null;
        } finally {
            // Clearing both flags in finally means a failed exchange cannot carry over into the
            // next call.
            matched = false;
            remoteAddressRequested = false;
        }
    }
    
    public void handleNextCall() {
        expectingReply = true;
    }

    private boolean canAccessSocket(final Object connection) {
        // Only the exact TCPConnection class passes; subclasses are rejected, since the field is
        // looked up on TCPConnection itself.
        if (connection != null && connection.getClass().equals(TCPConnection.class)) {
            if (socketField == null) {
                try {
                    socketField = ReflectionHelper.findField(TCPConnection.class, "socket");
                } catch (Throwable e) {
                    ProbeControl.handleThrowable(e);
                    return false;
                }
            }
            if (socketField == null) {
                return false;
            }
            return true;
        }
        return false;
    }
}
