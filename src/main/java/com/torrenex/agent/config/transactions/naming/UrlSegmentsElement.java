/*
 * Appends a range of URL path segments to a transaction name, optionally replacing numeric
 * segments with a placeholder. The segment range and the replace flag are the element's state.
 * Setters fire property change events, isIdentical compares all three fields, and read and write
 * serialize them, with the flag present only from protocol version 4 on. appendName takes the URL
 * from a caller-supplied environment and leaves the splitting to UrlUtil.appendSegments.
 */
package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.Config;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.base.util.UrlUtil;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.transactions.EnvironmentException;
import com.torrenex.agent.config.transactions.NamingElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UrlSegmentsElement extends NamingElement {

    public static final String PROPERTY_FROM_SEGMENT = "fromSegment";
    public static final String PROPERTY_TO_SEGMENT = "toSegment";
    public static final String PROPERTY_REPLACE_NUMERIC_IDS = "replaceNumericIds";
    /**
     * The placeholder is read once at class load from the numericIdPlaceholder setting, falling
     * back to "<id>".
     */
    private static final String ID_PLACEHOLDER = Config.getProperty("numericIdPlaceholder", "<id>");

    /**
     * The default range starts and ends at 1, which selects a single segment.
     */
    private int fromSegment = 1;
    private int toSegment = 1;
    private boolean replaceNumericIds = true;

    public UrlSegmentsElement() {
    }

    public UrlSegmentsElement(int fromSegment, int toSegment) {
        this.fromSegment = fromSegment;
        this.toSegment = toSegment;
    }

    @Override
    public void read(ConfigContext context, DataInputStream in) throws IOException {
        fromSegment = in.readInt();
        toSegment = in.readInt();
        // Streams older than version 4 carry no flag, so the field keeps its current value, which
        // is true for a fresh instance.
        if (context.isAtLeast(ProtocolVersion.V4)) {
            replaceNumericIds = in.readBoolean();
        }
    }

    @Override
    public void write(ConfigContext context, DataOutputStream out) throws IOException {
        out.writeInt(fromSegment);
        out.writeInt(toSegment);
        // This check must mirror read, so both sides agree on whether the boolean is present.
        if (context.isAtLeast(ProtocolVersion.V4)) {
            out.writeBoolean(replaceNumericIds);
        }
    }

    @BeanAccessor
    public int getFromSegment() {
        return fromSegment;
    }

    @BeanAccessor
    public void setFromSegment(int fromSegment) {
        int old = this.fromSegment;
        this.fromSegment = fromSegment;
        firePropertyChange(PROPERTY_FROM_SEGMENT, old, fromSegment);
    }

    @BeanAccessor
    public boolean isReplaceNumericIds() {
        return replaceNumericIds;
    }

    @BeanAccessor
    public void setReplaceNumericIds(boolean replaceNumericSegments) {
        boolean old = this.replaceNumericIds;
        this.replaceNumericIds = replaceNumericSegments;
        firePropertyChange(PROPERTY_REPLACE_NUMERIC_IDS, old, replaceNumericSegments);
    }

    @BeanAccessor
    public int getToSegment() {
        return toSegment;
    }

    public void setToSegment(int toSegment) {
        int old = this.toSegment;
        this.toSegment = toSegment;
        firePropertyChange(PROPERTY_TO_SEGMENT, old, toSegment);
    }

    @Override
    public String getDisplayName() {
        String replaceNumericIdsString = replaceNumericIds ? ", replace numeric segments with <id>" : "";
        // Equal bounds give the singular form, for example "URL segment 2". Otherwise the text
        // reads "URL segments 1 to 3" plus the replacement note.
        if (fromSegment == toSegment) {
            return "URL segment " + fromSegment + replaceNumericIdsString;
        }
        return "URL segments " + fromSegment + " to " + toSegment + replaceNumericIdsString;
    }

    @Override
    public boolean canBeStatic() {
        return false;
    }

    @Override
    public boolean isIdentical(NamingElement other) {
        if (!super.isIdentical(other)) {
            return false;
        }
        UrlSegmentsElement o = (UrlSegmentsElement)other;
        return fromSegment == o.fromSegment && toSegment == o.toSegment &&
            replaceNumericIds == o.replaceNumericIds;
    }

    public void appendName(StringBuilder name, TransactionEnvironment environment)
            throws EnvironmentException {
        // The bounds, the replace flag and the configured placeholder are passed through
        // unchanged.
        UrlUtil.appendSegments(name, environment.getUrl(), fromSegment, toSegment,
                replaceNumericIds, ID_PLACEHOLDER);
    }

    public interface TransactionEnvironment {
        String getUrl();
    }

}
