/*
 * Appends one capturing group of a regular-expression match to a transaction name. The group index
 * is the element's only state. It is serialized as a single int, compared by isIdentical, and
 * changing it fires a property change event. appendName takes the matcher from a caller-supplied
 * environment. It throws EnvironmentException when there is no matcher or when the index is above
 * the matcher's group count.
 */
package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.transactions.EnvironmentException;
import com.torrenex.agent.config.transactions.NamingElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;

public class RegexGroupElement extends NamingElement {

    public static final String PROPERTY_GROUP_INDEX = "groupIndex";

    /**
     * The default of 1 selects the first capturing group, while index 0 would select the whole
     * match.
     */
    private int groupIndex = 1;

    public RegexGroupElement(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    @BeanConstructor
    public RegexGroupElement() {
    }

    @Override
    public boolean isIdentical(NamingElement other) {
        if (!super.isIdentical(other)) {
            return false;
        }
        RegexGroupElement o = (RegexGroupElement)other;
        return groupIndex == o.groupIndex;
    }

    @Override
    public void read(ConfigContext context, DataInputStream in) throws IOException {
        groupIndex = in.readInt();
    }

    @Override
    public void write(ConfigContext context, DataOutputStream out) throws IOException {
        out.writeInt(groupIndex);
    }

    @BeanAccessor
    public int getGroupIndex() {
        return groupIndex;
    }

    @BeanAccessor
    public void setGroupIndex(int groupIndex) {
        int old = this.groupIndex;
        this.groupIndex = groupIndex;
        firePropertyChange(PROPERTY_GROUP_INDEX, old, groupIndex);
    }

    @Override
    public String getDisplayName() {
        return "Regex group " + groupIndex;
    }

    @Override
    public boolean canBeStatic() {
        return false;
    }

    public void appendName(StringBuilder name, TransactionEnvironment environment) throws EnvironmentException {
        Matcher matcher = environment.getMatcher();
        if (matcher == null) {
            throw new EnvironmentException("no regexp expression");
        }
        // Only an index above groupCount is rejected here. For example, with two groups, index 3
        // throws, while index 0 passes and appends the whole match. A negative index reaches
        // Matcher.group and throws an IndexOutOfBoundsException there.
        if (matcher.groupCount() < groupIndex) {
            throw new EnvironmentException("group count is " + matcher.groupCount() + ", group index "
                    + groupIndex + " does not exist");
        }
        // A group that did not take part in the match returns null, and StringBuilder appends that
        // as the text "null".
        name.append(matcher.group(groupIndex));
    }

    /**
     * The matcher must already have matched, since Matcher.group throws IllegalStateException
     * otherwise.
     */
    public interface TransactionEnvironment {
        Matcher getMatcher();
    }

}
