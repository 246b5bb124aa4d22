/*
 * Each test starts a fresh JVM through run, optionally with the agent jar, runs one of the nested
 * main classes, and checks its standard output. Comparing runs without the agent, with empty
 * options and with specific options shows that the agent leaves program output unchanged. The same
 * checks show that registering a probe or package opens a module package, that configured triggers
 * fire, and that built-in probes can be found. Trigger tests write their XML configuration into a
 * temporary directory and pass its path through the triggers option.
 */
package com.torrenex.agent;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A small program started with the agent jar as README says gives the same output as without it.
 */
public class AgentStartTest {
    public static class App {
        public static void main(String[] args) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 3; i++)
                sb.append(i);
            // Prints "result 012", the fixed output that the runs with and without the agent must
            // both produce.
            System.out.println("result " + sb);
        }
    }

    /**
     * Registers a probe for a JDK class, then reads a private field of it by reflection.
     */
    public static class OpeningApp {
        public static void main(String[] args) throws Exception {
            // java.util: the agent itself opens java.lang at its start, for the sampler's Thread.dumpThreads
            java.lang.reflect.Field value = java.util.ArrayList.class.getDeclaredField("elementData");
            // java.util is not opened to the classpath's unnamed module, so this first attempt
            // prints false.
            System.out.println("before " + value.trySetAccessible());
            com.torrenex.agent.base.ProbeRegistry.registerProbe(java.util.ArrayList.class, "java.util");
            // registerProbe opens the probe's package, so the same field becomes accessible and
            // this prints true.
            System.out.println("after " + value.trySetAccessible());
        }
    }

    /**
     * Registers a package through the platform, as the agent does for the RMI packages.
     */
    public static class PackageOpeningApp {
        public static void main(String[] args) throws Exception {
            java.lang.reflect.Field value = java.util.ArrayList.class.getDeclaredField("elementData");
            com.torrenex.agent.base.PlatformSelector.getPlatform().registerPackage(java.util.ArrayList.class, "java.util");
            System.out.println("opened " + value.trySetAccessible());
        }
    }

    /**
     * Calls a library method (the agent leaves its own packages, this one's too, alone).
     */
    public static class CheckoutApp {
        public static void main(String[] args) throws Exception {
            System.out.println("total " + com.google.common.base.Strings.repeat("4", 2));
            // Keeps the JVM running long enough for the one-second timer trigger to fire before
            // the program exits.
            Thread.sleep(1500);
        }
    }

    /**
     * Calls a library method that fails in a method it calls (Preconditions.checkNotNull).
     */
    public static class FailingCheckoutApp {
        public static void main(String[] args) {
            try {
                // Passing null makes repeat throw NullPointerException from a method it calls,
                // which is the exception-exit case the trigger test needs.
                com.google.common.base.Strings.repeat(null, 2);
            } catch (NullPointerException e) {
                System.out.println("failed");
            }
        }
    }

    public static class ControllerApp {
        public static void main(String[] args) {
            System.out.println("found " + com.torrenex.agent.base.control.ProbeControl.getState().findProbe("builtin.JdbcProbe").getName());
        }
    }

    /**
     * A null agentOptions starts the JVM without the agent. An empty string adds the agent with no
     * "=" suffix, and any other value is appended after "=".
     */
    public static String run(String agentOptions, String mainClass) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath()));
        if (agentOptions != null)
            command.add("-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath()
                    + (agentOptions.isEmpty() ? "" : "=" + agentOptions));
        command.addAll(Arrays.asList("-cp", new File("target/test-classes").getAbsolutePath(), mainClass));
        // Standard error is inherited so agent messages show in the test log, while standard
        // output is captured for the assertions.
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test and shows the captured output as the message.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void programOutputIsUnchanged() throws Exception {
        String plain = run(null, App.class.getName());
        assertEquals("result 012", plain.trim());
        assertEquals(plain, run("", App.class.getName()));
    }

    @Test
    void registeringAProbeOpensThePackageOfItsModule() throws Exception {
        // The two lines of output show that the field was inaccessible before registration and
        // accessible after it.
        assertEquals("before false\nafter true", run("", OpeningApp.class.getName()).trim());
    }

    @Test
    void registeringAPackageOpensIt() throws Exception {
        assertEquals("opened true", run("", PackageOpeningApp.class.getName()).trim());
    }

    @Test
    void triggersOfTheConfigurationRun(@org.junit.jupiter.api.io.TempDir File dir) throws Exception {
        File dump = new File(dir, "checkout.hprof");
        File config = new File(dir, "triggers.xml");
        // the timer has no time units (seconds), the method-call trigger after it still counts
        java.nio.file.Files.write(config.toPath(), ("<triggers>"
                + "<timer enabled='true' offsetTime='0' intervalTime='1' count='1'>"
                + "<actions><action type='printMessage' message='timer fired'/></actions></timer>"
                + "<methodInvocation enabled='true'><methods><method class='com.google.common.base.Strings'"
                + " method='repeat' signature='(Ljava/lang/String;I)Ljava/lang/String;'/></methods>"
                + "<actions><action type='hprofHeapdump' file='" + dump.getPath() + "' fullGc='false'/></actions></methodInvocation>"
                + "</triggers>").getBytes(StandardCharsets.UTF_8));
        String out = run("triggers=" + config.getPath(), CheckoutApp.class.getName());
        assertTrue(out.contains("total 44"), out);
        assertTrue(out.contains("timer fired"), out);
        // A non-empty dump file shows that the method-invocation trigger ran.
        assertTrue(dump.length() > 0, "heap dump written\n" + out);
    }

    @Test
    void exceptionsOfCalleesRunTheExceptionExitActions(@org.junit.jupiter.api.io.TempDir File dir) throws Exception {
        File config = new File(dir, "triggers.xml");
        java.nio.file.Files.write(config.toPath(), ("<triggers><methodInvocation enabled='true'><methods>"
                + "<method class='com.google.common.base.Strings' method='repeat'/></methods>"
                + "<actions><action type='printMethodInvocation'/></actions></methodInvocation></triggers>").getBytes(StandardCharsets.UTF_8));
        String out = run("triggers=" + config.getPath(), FailingCheckoutApp.class.getName());
        // The trigger prints the exception exit together with the thrown type, and the program
        // still catches the exception and prints "failed".
        assertTrue(out.contains("trigger method exception exit:"), out);
        assertTrue(out.contains("throwable java.lang.NullPointerException"), out);
        assertTrue(out.contains("failed"), out);
    }

    @Test
    void theControllerFindsTheBuiltInProbes() throws Exception {
        // ControllerApp prints the name of the probe it finds, here under the technologies=jdbc
        // option.
        assertEquals("found builtin.JdbcProbe", run("technologies=jdbc", ControllerApp.class.getName()).trim());
    }
}
