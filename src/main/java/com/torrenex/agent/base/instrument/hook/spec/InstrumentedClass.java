package com.torrenex.agent.base.instrument.hook.spec;

import java.util.List;

/**
 * The hooked methods of one weaved class and the class (internal name) holding their handlers.
 */
public class InstrumentedClass {
    private final String handlerClass;
    private final String creationTextMethod;
    private final List<MethodSpec> methods;

    /**
     * @param creationTextMethod
     *            static handler method (Object)String that describes an unrecorded creation, or
     *            null
     */
    public InstrumentedClass(String handlerClass, String creationTextMethod, List<MethodSpec> methods) {
        this.handlerClass = handlerClass;
        this.creationTextMethod = creationTextMethod;
        this.methods = methods;
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public String getCreationTextMethod() {
        return creationTextMethod;
    }

    public List<MethodSpec> getMethods() {
        return methods;
    }
}
