/*
 * Element access goes through protected helpers that cast Object elements to TriggerConfig, so any
 * other object throws ClassCastException. readFrom and writeTo do nothing here. apply passes a
 * trigger through readTrigger into readFrom.
 */
package com.torrenex.agent.base.control;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration of a probe target that is read from and written to a config element. Elements
 * are TriggerConfig objects.
 */
public class ConfigurationElement {

    public void writeTo(Object element) {
    }

    public void readFrom(Object element) {
    }

    public void readTrigger(TriggerConfig trigger) throws IOException {
        readFrom(trigger);
    }

    public void apply(TriggerConfig config) {
        try {
            readTrigger(config);
        } catch (IOException e) {
            // Wraps the checked IOException, keeping it as the cause, so apply needs no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }

    protected Object createElement(String name) {
        return new TriggerConfig(name);
    }

    protected void setAttribute(Object element, String key, String value) {
        ((TriggerConfig) element).setAttribute(key, value);
    }

    protected String getAttribute(Object element, String key, String defaultValue) {
        return ((TriggerConfig) element).getString(key, defaultValue);
    }

    protected void addChild(Object parent, Object child) {
        ((TriggerConfig) parent).addChild((TriggerConfig) child);
    }

    protected List<?> getChildren(Object element, String name) {
        List<TriggerConfig> result = new ArrayList<>();
        for (TriggerConfig c : ((TriggerConfig) element).getChildren()) {
            // Names match ignoring case, so asking for "Foo" also returns children named "foo". No
            // match gives an empty list.
            if (c.getName().equalsIgnoreCase(name)) {
                result.add(c);
            }
        }
        return result;
    }
}
