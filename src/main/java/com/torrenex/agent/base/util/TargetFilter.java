package com.torrenex.agent.base.util;

/**
 * Selects the methods of a target class: a method name (or "*") and an optional descriptor.
 */
public class TargetFilter {
    private final String methodName;
    private final String descriptor;

    public TargetFilter(String methodName, String descriptor) {
        this.methodName = methodName;
        this.descriptor = descriptor;
    }

    /**
     * Whether a method (name, descriptor) is selected; looked up by reflection under this name.
     */
    public boolean a(String name, String desc) {
        return ("*".equals(methodName) || methodName.equals(name)) && (descriptor == null || descriptor.equals(desc));
    }
}
