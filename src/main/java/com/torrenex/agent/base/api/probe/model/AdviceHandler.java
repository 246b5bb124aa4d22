package com.torrenex.agent.base.api.probe.model;

import com.torrenex.agent.base.probe.data.ProbeMetaData;
import com.torrenex.agent.base.snapshot.ProbeReader;

/**
 * Describes a probe to the agent: whether it spies on calls, tracks them and records payloads.
 * create builds the meta data of a new probe; lookup gives the handler of a built-in probe by
 * name, whose createMetaData builds that probe's meta data.
 */
public class AdviceHandler {
    private final String handlerName;
    protected boolean spying;
    protected boolean tracking;
    protected boolean payloads;

    protected AdviceHandler(String handlerName) {
        this.handlerName = handlerName;
    }

    public static AdviceHandler create(String name) {
        return new ProbeMetaData(name);
    }

    public static AdviceHandler lookup(String name) {
        return new AdviceHandler(name);
    }

    /**
     * Meta data of the built-in probe with this handler's name.
     */
    public ProbeReader createMetaData(boolean enabled) {
        ProbeMetaData m = new ProbeMetaData(handlerName);
        m.setEnabled(enabled);
        m.setVisible(true);
        m.enablePayloads(true);
        return m;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public AdviceHandler enableSpying(boolean value) {
        spying = value;
        return this;
    }

    public AdviceHandler enableTracking(boolean value) {
        tracking = value;
        return this;
    }

    public AdviceHandler enablePayloads(boolean value) {
        payloads = value;
        return this;
    }

    public boolean isSpying() {
        return spying;
    }

    public boolean isTracking() {
        return tracking;
    }

    public boolean isPayloads() {
        return payloads;
    }
}
