/*
 * Wraps an RMI connection's output stream so that it can replace one int in outgoing data and
 * answer the peer's tracing handshake. writeInt replaces an int only when the sampler reported
 * sampling on the previous int write and not on this one. writeAndEnterCallSite peeks at one byte
 * of the reply. If that byte is the marker, it reads the peer's header, writes back a negotiated
 * version, this side's session id and a new entry's id and timestamp. If not, it puts the byte
 * back.
 */
package sun.rmi.transport;

import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.webservice.ExecutorTracker;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TorrenexConnectionOutputStream extends ConnectionOutputStream {

    private int countdown = 0;
    private final int replacementValue;
    private final ExecutorTracker sampler;
    private Connection connection;
    
    public TorrenexConnectionOutputStream(ExecutorTracker sampler, Connection out, boolean resultStream, int replacementValue) throws IOException {
        super(out, resultStream);
        this.sampler = sampler;
        this.connection = out;
        this.replacementValue = replacementValue;
    }

    @Override
    public void writeInt(int v) throws IOException {
        if (sampler.isSampling()) {
            // With sampling reported on one write and not on the next, the countdown goes 2, 1,
            // then the next int is replaced and the countdown drops to 0.
            countdown = 2;
        }
        if (countdown == 1) {
            v = replacementValue;
        }
        if (countdown > 0) {
            --countdown;
        }
        super.writeInt(v);
    }

    public ProbeControl.Ticket writeAndEnterCallSite(final ProfilerServices services) throws IOException { 
        ProbeControl.Ticket ticket = null;
        // Both flushes send the pending call before blocking on the reply; otherwise the read
        // could wait on data the peer never received.
        flush();
        connection.getOutputStream().flush();
        // The connection must supply a stream that supports mark (TCPConnection's is buffered).
        InputStream inputStream = connection.getInputStream();
        // A one-byte peek; reset restores that byte so normal reply reading sees it.
        inputStream.mark(1);
        final int replacement = inputStream.read();
        if (replacement == TorrenexConnectionInputStream.RETURN_REPLACEMENT) {
            final DataInputStream input = new DataInputStream(inputStream);
            // The lower of the two versions is used; for example, peer 3 and local 1 give 1.
            final short version = (short)Math.min(input.readShort(), TorrenexConnectionInputStream.PROTOCOL_VERSION);
            final long otherSessionId = input.readLong();
            final int other = input.readInt();
            this.writeShort(version);
            this.writeInt(0);
            this.writeLong(ProfilerAgent.sessionId);
            ticket = services.createEntry("sun/rmi/server/UnicastRef", "invoke", false);
            if (ticket != null) { 
                this.writeInt(ticket.getId());
                this.writeLong(ticket.getTimestamp());
            } else {
                this.writeInt(0);
                this.writeLong(0);
            }
            this.flush();
        } else if (replacement != -1) {
            inputStream.reset();
        }
        return ticket;
    }
}
