/*
 * Generates hook classes from method specs and checks that the generated methods call the static
 * hook methods of this class with the right values. The first test weaves an enter and an exit
 * hook and interleaves two calls. This shows that each exit gets its own call's parameter and
 * payload. The second test weaves an exit-only hook. The hook methods append to the shared calls
 * list, which the assertions compare.
 */
package com.torrenex.agent.base.instrument.hook;

import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.instrument.hook.spec.HookArgument;
import com.torrenex.agent.base.instrument.hook.spec.HookArgument.Kind;
import com.torrenex.agent.base.instrument.hook.spec.HookSpec;
import com.torrenex.agent.base.instrument.hook.spec.InstrumentedClass;
import com.torrenex.agent.base.instrument.hook.spec.MethodSpec;
import com.torrenex.agent.base.instrument.hook.stack.FrameComputer;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HookClassGeneratorTest {
    /**
     * Shared by every hook method and by both tests. The exit-only test clears it before and after
     * its run, so entries never carry from one test's assertion into the other's.
     */
    static final List<String> calls = new ArrayList<String>();

    /** What the weaved class calls on its hook class. */
    public interface GreetHook {
        /**
         * The three arguments line up with the DECLARING_CLASS, THIS and PARAMETER arguments of
         * onGreet's spec.
         */
        void greetEnter(Class<?> type, Object self, Object name);

        /**
         * There is no name argument here, yet onGreetExit receives the name. The generated class
         * has to supply it from the matching greetEnter.
         */
        void greetExit(Object result, Class<?> type);
    }

    /** The hook of a method with only an exit hook. */
    public interface CloseHook {
        void closeExit(Class<?> type);
    }

    public static void onClose(Class<?> type) {
        calls.add("closed " + type.getSimpleName());
    }

    /**
     * The returned text is what the test expects as the payload, e.g. "greet Bob" for the name
     * Bob.
     */
    public static String onGreet(Class<?> type, Object self, String name) {
        calls.add("enter " + type.getSimpleName() + " " + name);
        return "greet " + name;
    }

    public static void onGreetExit(Object result, String name) {
        calls.add("exit " + result + " " + name);
    }

    @Test
    void generatedHookKeepsParametersPerCallAndRecordsPayloads() throws Exception {
        // greet takes one String. entryArgs and exitArgs both select parameter 0, so the name is
        // available on entry and to the exit hook.
        InterceptedClass target = new InterceptedClass("com.example.Greeter", "greet",
                "(Ljava/lang/String;)Ljava/lang/String;", InterceptedClass.NO_EXCEPTION)
                .entryArgs(new int[] {0}).exitArgs(new int[] {0});
        Type string = Type.getType(String.class);
        MethodSpec spec = new MethodSpec(target, new TargetDefinition(target))
                .hooks(new HookSpec(new Method("onGreet", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/String;"),
                                Arrays.asList(new HookArgument(Kind.DECLARING_CLASS, Type.getType(Class.class), -1),
                                        new HookArgument(Kind.THIS, Type.getType(Object.class), -1),
                                        new HookArgument(Kind.PARAMETER, string, 0))),
                        new HookSpec(new Method("onGreetExit", "(Ljava/lang/Object;Ljava/lang/String;)V"),
                                Arrays.asList(new HookArgument(Kind.RETURN, Type.getType(Object.class), -1),
                                        new HookArgument(Kind.PARAMETER, string, 0))),
                        null)
                .recording(MethodSpec.PayloadKind.NONE, true, false, false)
                .stack(true, false);
        ClassLoader loader = getClass().getClassLoader();
        InstrumentedClass config = new InstrumentedClass(Type.getInternalName(HookClassGeneratorTest.class), null,
                Arrays.asList(spec));
        // Defines a class under the given internal name that implements GreetHook; the cast and
        // the no-arg constructor below rely on this. The InstrumentedClass names this test class,
        // which owns the static hook methods the specs refer to.
        Class<?> hookClass = new HookClassGenerator(config, loader, new FrameComputer(loader),
                "com/torrenex/agent/base/instrument/hook/GreeterHook").defineClass(Type.getInternalName(GreetHook.class));

        List<String> payloads = new ArrayList<String>();
        // The listener collects each recorded payload's text. Because it is static, it is set back
        // to null once the calls are done.
        HookRuntime.setListener((hook, context) -> payloads.add(context.getText()));
        GreetHook hook = (GreetHook) hookClass.getConstructor().newInstance();
        Object greeter = new Object();
        // Bob enters after Ann and exits first, so the exits run in the reverse order of the
        // enters.
        hook.greetEnter(Object.class, greeter, "Ann");
        hook.greetEnter(Object.class, greeter, "Bob");
        hook.greetExit("hello Bob", Object.class);
        hook.greetExit("hello Ann", Object.class);
        HookRuntime.setListener(null);

        // Each exit line pairs the result with the name of the call it closes, not the latest
        // name. The payloads follow the exit order: Bob, then Ann.
        assertEquals(Arrays.asList("enter Object Ann", "enter Object Bob", "exit hello Bob Bob", "exit hello Ann Ann"), calls);
        assertEquals(Arrays.asList("greet Bob", "greet Ann"), payloads);
    }

    @Test
    void exitOnlyHookOfNonReentrantMethodRuns() throws Exception {
        // NO_ENTER matches the null enter position given to hooks. The generated closeExit must
        // still call onClose.
        InterceptedClass target = new InterceptedClass("com.example.Closer", "close", "()V",
                InterceptedClass.NO_ENTER | InterceptedClass.NO_EXCEPTION);
        MethodSpec spec = new MethodSpec(target, new TargetDefinition(target))
                .hooks(null, new HookSpec(new Method("onClose", "(Ljava/lang/Class;)V"),
                        Arrays.asList(new HookArgument(Kind.DECLARING_CLASS, Type.getType(Class.class), -1))), null)
                .recording(MethodSpec.PayloadKind.NONE, false, false, false)
                .stack(false, false);
        ClassLoader loader = getClass().getClassLoader();
        InstrumentedClass config = new InstrumentedClass(Type.getInternalName(HookClassGeneratorTest.class), null,
                Arrays.asList(spec));
        Class<?> hookClass = new HookClassGenerator(config, loader, new FrameComputer(loader),
                "com/torrenex/agent/base/instrument/hook/CloserHook").defineClass(Type.getInternalName(CloseHook.class));

        calls.clear();
        ((CloseHook) hookClass.getConstructor().newInstance()).closeExit(Object.class);

        assertEquals(Arrays.asList("closed Object"), calls);
        calls.clear();
    }
}
