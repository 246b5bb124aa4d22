package com.torrenex.agent.base.api.payload.model;

/**
 * A payload that a hook handler returns instead of a plain string: the text under which the call
 * is recorded.
 */
public class PayloadHolder {
    private final String text;

    public PayloadHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
