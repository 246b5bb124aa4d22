/*
 * Appends the matching parameters of a request query string to a transaction name, each wrapped in
 * configurable text before and after. Four properties drive it: the parameter name, whether only
 * the value is written, and the two wrapper strings. read and write serialize them in one fixed
 * order, isIdentical compares all four, and each setter fires a property change event. appendName
 * takes the query string from a caller-supplied environment and adds nothing when it is null.
 */
package com.torrenex.agent.config.transactions.naming;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.config.transactions.NamingElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class UrlParameterElement extends NamingElement {
    
    public static final String PROPERTY_PARAMETER_NAME = "parameterName";
    public static final String PROPERTY_VALUE_ONLY = "valueOnly";
    public static final String PROPERTY_TEXT_BEFORE = "textBefore";
    public static final String PROPERTY_TEXT_AFTER = "textAfter";
    
    private String parameterName = "";
    private boolean valueOnly = false;
    /**
     * With these defaults each match is wrapped in square brackets, for example "[id=5]".
     */
    private String textBefore = "[";
    private String textAfter = "]";
    
    public UrlParameterElement(String name) {
        this.parameterName = name;
    }
    
    /**
     * Chains to the name constructor first, then overrides the flag and both wrappers.
     */
    public UrlParameterElement(String parameterName, boolean valueOnly, String textBefore, String textAfter) {
        this(parameterName);
        this.valueOnly = valueOnly;
        this.textBefore = textBefore;
        this.textAfter = textAfter;
    }

    public UrlParameterElement() {
    }
    
    @Override
    public boolean isIdentical(NamingElement other) {
        if (!super.isIdentical(other)) {
            return false;
        }
        UrlParameterElement o = (UrlParameterElement)other;
        return parameterName.equals(o.parameterName) &&
            valueOnly == o.valueOnly &&
            textBefore.equals(o.textBefore) &&
            textAfter.equals(o.textAfter);
    }

    @Override
    public void read(ConfigContext context, DataInputStream in) throws IOException {
        // Fields are read in the same order write emits them: name, flag, text before, text after.
        // Changing one side without the other corrupts the stream.
        parameterName = in.readUTF();
        valueOnly = in.readBoolean();
        textBefore = in.readUTF();
        textAfter = in.readUTF();
    }

    @Override
    public void write(ConfigContext context, DataOutputStream out) throws IOException {
        out.writeUTF(parameterName);
        out.writeBoolean(valueOnly);
        out.writeUTF(textBefore);
        out.writeUTF(textAfter);
    }

    public String getParameterName() {
        return parameterName;
    }
    
    public void setParameterName(String parameterName) {
        String old = this.parameterName;
        this.parameterName = parameterName;
        firePropertyChange(PROPERTY_PARAMETER_NAME, old, parameterName);
    }
    
    public boolean isValueOnly() {
        return valueOnly;
    }
    
    public void setValueOnly(boolean valueOnly) {
        boolean old = this.valueOnly;
        this.valueOnly = valueOnly;
        firePropertyChange(PROPERTY_VALUE_ONLY, old, valueOnly);
    }
    
    public String getTextBefore() {
        return textBefore;
    }
    
    public void setTextBefore(String textBefore) {
        String old = this.textBefore;
        this.textBefore = textBefore;
        firePropertyChange(PROPERTY_TEXT_BEFORE, old, textBefore);
    }
    
    public String getTextAfter() {
        return textAfter;
    }
    
    public void setTextAfter(String textAfter) {
        String old = this.textAfter;
        this.textAfter = textAfter;
        firePropertyChange(PROPERTY_TEXT_AFTER, old, textAfter);
    }
    
    @Override
    public String getDisplayName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Parameter ");
        if (valueOnly) {
            builder.append("value ");
        }
        builder.append("\"").append(parameterName).append("\"");
        // Empty wrappers are left out of the display text, so with both empty and valueOnly true
        // it reads just: Parameter value "id".
        if (!textBefore.isEmpty()) {
            builder.append(", before: \"").append(textBefore).append("\"");
        }
        if (!textAfter.isEmpty()) {
            builder.append(", after: \"").append(textAfter).append("\"");
        }
        return builder.toString();
    }
    
    @Override
    public boolean canBeStatic() {
        return false;
    }
    
    public void appendName(StringBuilder name, TransactionEnvironment environment) {
        String query = environment.getQueryString();
        if (query == null) {
            return;
        }
        // Every matching pair is appended, so a parameter that repeats appears once per
        // occurrence. With the default wrappers, name a and valueOnly false, the query
        // "a=1&b=2&a=3" gives "[a=1][a=3]".
        for (String parameter : query.split("&")) {
            // Matching uses the prefix "name=", so the name id does not match "idx=3", and a pair
            // without '=' never matches.
            if (!parameter.startsWith(parameterName + "=")) {
                continue;
            }
            name.append(textBefore);
            // A '#' marks a fragment, and everything from it on is cut off. For "a=1#top",
            // valueOnly gives "1", otherwise "a=1".
            int start = parameter.indexOf('#');
            if (start > -1) {
                if (valueOnly) {
                    // The value starts after the first '=' in the pair, so a value may itself
                    // contain '='.
                    name.append(parameter.substring(parameter.indexOf('=') + 1, start));
                } else {
                    name.append(parameter.substring(0, start));
                }
            } else if (valueOnly) {
                name.append(parameter.substring(parameter.indexOf('=') + 1));
            } else {
                name.append(parameter);
            }
            name.append(textAfter);
        }
    }

    public interface TransactionEnvironment {
        String getQueryString();
    }
    
}
