/*
 * Key for one custom telemetry. Two keys are equal exactly when both type and name match, and the
 * hash code uses the same two fields, so it can index maps and sets.
 */
package com.torrenex.data.vmdata;

import java.io.Serializable;
import java.util.Objects;

/**
 * A custom telemetry: a devops telemetry or an MBean attribute, by name.
 */
public class CustomTelemetryNodeIdentifier implements Serializable {

    public enum Type {
        DEVOPS, MBEAN
    }

    private final Type type;
    private final String name;

    public CustomTelemetryNodeIdentifier(Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, so equals(null) is false; a null name equals only another
        // null name.
        if (!(o instanceof CustomTelemetryNodeIdentifier)) {
            return false;
        }
        CustomTelemetryNodeIdentifier that = (CustomTelemetryNodeIdentifier) o;
        return type == that.type && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, name);
    }
}
