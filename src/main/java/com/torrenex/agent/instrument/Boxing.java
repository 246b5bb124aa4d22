package com.torrenex.agent.instrument;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Boxes the value of the given type on top of the stack, through the primitive callee.
 */
class Boxing {
    static void box(GeneratorAdapter adapter, Type type) {
        PrimitiveWrapper.wrapArgument(adapter, type);
    }
}
