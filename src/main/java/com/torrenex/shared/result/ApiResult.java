package com.torrenex.shared.result;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A result of the REST API with its named attributes (time range, VM, cursor).
 */
public abstract class ApiResult {

    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public void putAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
