package com.torrenex.agent.base.instrument.hook;

import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.instrument.support.TypeKind;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A hook target's definition is read from its interception: which hooks are used, the kinds of
 * the values passed, the return type; a contradictory definition is refused.
 */
public class TargetDefinitionTest {
    @Test
    void definitionFollowsFlagsAndDescriptor() {
        TargetDefinition d = new TargetDefinition(new InterceptedClass("shop/Cart", "add", "(JLjava/lang/String;[I)Z", 0x10000)
                .withArgs(0, 2).exitArgs(new int[0]));
        assertEquals("add", d.getName());
        assertTrue(d.isEnterUsed() && d.isExitUsed() && d.isExceptionUsed() && d.isPassThisForExit());
        assertArrayEquals(new TypeKind[] {TypeKind.LONG, TypeKind.OBJECT}, d.getEnterTypes());
        assertArrayEquals(new TypeKind[0], d.getExitTypes());
        assertEquals(TypeKind.BOOLEAN, d.getReturnType());

        // no return value passed for a void method; exception reported as exit: no exception hook
        TargetDefinition v = new TargetDefinition(new InterceptedClass("shop/Cart", "clear", "()V", 0x4000));
        assertNull(v.getReturnType());
        assertFalse(v.isExceptionUsed());
    }

    @Test
    void contradictoryDefinitionsAreRefused() {
        // no exit hook, but exceptions reported as exits
        assertThrows(DefinitionException.class, () -> new TargetDefinition(new InterceptedClass("shop/Cart", "add", "()V", 0x4800)));
        // the replaced argument is not among those passed
        assertThrows(DefinitionException.class, () -> new TargetDefinition(new InterceptedClass("shop/Cart", "add", "(II)V", 0)
                .withArgs(0).replaceArgument(1)));
        // no descriptor to take the argument types from
        assertThrows(DefinitionException.class, () -> new TargetDefinition(new InterceptedClass("shop/Cart", "add", null, 0x100)
                .withArgs(0)));
    }
}
