/*
 * Holds one fixed piece of text in a transaction name as a bean property. setText tells listeners
 * through firePropertyChange, isIdentical adds a text comparison to the inherited check, and read
 * and write move the text as a single modified-UTF string, so both sides must keep the same
 * layout.
 */
package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.transactions.NamingElement;
import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A fixed text in a transaction name.
 */
public class TextElement extends NamingElement {

    public static final String PROPERTY_TEXT = "text";

    /**
     * Starts empty rather than null, so text.equals in isIdentical has a value before setText or
     * read replaces it.
     */
    private String text = "";

    @BeanConstructor
    public TextElement() {
    }

    public TextElement(String text) {
        this.text = text;
    }

    @BeanAccessor
    public String getText() {
        return text;
    }

    @BeanAccessor
    public void setText(String text) {
        String old = this.text;
        this.text = text;
        firePropertyChange(PROPERTY_TEXT, old, text);
    }

    @Override
    public String getDisplayName() {
        return "Text \"" + text + "\"";
    }

    @Override
    public boolean canBeStatic() {
        return true;
    }

    @Override
    public boolean isIdentical(NamingElement other) {
        // The cast runs only after super.isIdentical has returned true, because && stops at a
        // false first operand.
        return super.isIdentical(other) && text.equals(((TextElement)other).text);
    }

    @Override
    public void read(ConfigContext context, DataInputStream in) throws IOException {
        text = in.readUTF();
    }

    @Override
    public void write(ConfigContext context, DataOutputStream out) throws IOException {
        out.writeUTF(text);
    }
}
