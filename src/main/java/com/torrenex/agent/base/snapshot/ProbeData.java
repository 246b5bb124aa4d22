/*
 * Mutable settings of a probe: the tracked descriptions, the object type and the value type.
 * Static helpers map each type to and from its ordinal id.
 */
package com.torrenex.agent.base.snapshot;

import com.torrenex.agent.base.config.options.ProbeObjectType;
import com.torrenex.agent.base.config.options.ProbeValueType;

/**
 * What to track of a probe: the descriptions of the tracked items and the object and value type.
 * Types are passed between agent and controller as their ordinal ids.
 */
public class ProbeData {
    private String[] descriptions;
    private ProbeObjectType objectType;
    private ProbeValueType valueType;

    public ProbeData() {
        // CLASS and COUNT are also the fallbacks of objectTypeOf and valueTypeOf.
        this(new String[0], ProbeObjectType.CLASS, ProbeValueType.COUNT);
    }

    public ProbeData(String[] descriptions, ProbeObjectType objectType, ProbeValueType valueType) {
        // The array is stored as given, not copied, so later changes by the caller show up here.
        this.descriptions = descriptions;
        this.objectType = objectType;
        this.valueType = valueType;
    }

    public static int toId(ProbeObjectType type) {
        // A null type maps to 0, the id of the first declared constant, so null cannot be told
        // apart after a round trip.
        return type == null ? 0 : type.ordinal();
    }

    public static int toId(ProbeValueType type) {
        return type == null ? 0 : type.ordinal();
    }

    public static ProbeObjectType objectTypeOf(int id) {
        ProbeObjectType[] v = ProbeObjectType.values();
        // An id outside the enum's range falls back: if the enum had four constants, 4 or -1 would
        // give CLASS. Ids follow declaration order, so both sides need the same constant order.
        return id >= 0 && id < v.length ? v[id] : ProbeObjectType.CLASS;
    }

    public static ProbeValueType valueTypeOf(int id) {
        ProbeValueType[] v = ProbeValueType.values();
        return id >= 0 && id < v.length ? v[id] : ProbeValueType.COUNT;
    }

    public String[] getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(String[] descriptions) {
        this.descriptions = descriptions;
    }

    public ProbeObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(ProbeObjectType objectType) {
        this.objectType = objectType;
    }

    public ProbeValueType getValueType() {
        return valueType;
    }

    public void setValueType(ProbeValueType valueType) {
        this.valueType = valueType;
    }
}
