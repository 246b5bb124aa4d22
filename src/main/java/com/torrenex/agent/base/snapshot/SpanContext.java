package com.torrenex.agent.base.snapshot;

import com.torrenex.agent.base.control.ProbeControl;

/**
 * Identifies a call across JVMs as the calling agent sends it in a header: the call id, the
 * session id of that agent, a timestamp and a count. The text form is that of
 * ProbeControl.Ticket.toKeyString, "R1:id:session:timestamp:count" in base 36 (count in decimal).
 */
public class SpanContext {
    private static final String PREFIX = "R1:";

    private final int id;
    private final long sessionId;
    private long timestamp;
    private int count;

    public SpanContext(int id, long sessionId) {
        this.id = id;
        this.sessionId = sessionId;
    }

    public int getId() {
        return id;
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * The VM (site) the call came from, for naming the sampled tree of a remote call.
     */
    public long getOriginId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The text form; calls with the same span context get the same name.
     */
    public String getName() {
        return ProbeControl.Ticket.formatKey(id, sessionId, timestamp, count);
    }

    /**
     * Reads the text form; null if the text is not one.
     */
    public static SpanContext parse(String s) {
        if (s == null || !s.startsWith(PREFIX)) {
            return null;
        }
        String[] parts = s.substring(PREFIX.length()).trim().split(":");
        if (parts.length != 4) {
            return null;
        }
        try {
            SpanContext c = new SpanContext(Integer.parseInt(parts[0], Character.MAX_RADIX), Long.parseLong(parts[1], Character.MAX_RADIX));
            c.setTimestamp(Long.parseLong(parts[2], Character.MAX_RADIX));
            c.setCount(Integer.parseInt(parts[3]));
            return c;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static SpanContext fromString(String s) {
        return parse(s);
    }

    /**
     * On the server a call site is the agent's (or the consolidated) site id with the id of its VM.
     */
    public int getSiteId() {
        return id;
    }

    public int getAgentId() {
        return id;
    }

    public long getCallId() {
        return sessionId;
    }

    /**
     * Equal by id and session id; timestamp and count are not part of the identity.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SpanContext && ((SpanContext) o).id == id && ((SpanContext) o).sessionId == sessionId;
    }

    @Override
    public int hashCode() {
        return 31 * id + Long.hashCode(sessionId);
    }

    @Override
    public String toString() {
        return getName();
    }
}
