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
            System.out.println("result " + sb);
        }
    }

    /**
     * Registers a probe for a JDK class, then reads a private field of it by reflection.
     */
    public static class OpeningApp {
        public static void main(String[] args) throws Exception {
            java.lang.reflect.Field value = String.class.getDeclaredField("value");
            System.out.println("before " + value.trySetAccessible());
            com.torrenex.agent.base.ProbeRegistry.registerProbe(String.class, "java.lang");
            System.out.println("after " + value.trySetAccessible());
        }
    }

    static String run(String agentOptions, String mainClass) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath()));
        if (agentOptions != null)
            command.add("-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath()
                    + (agentOptions.isEmpty() ? "" : "=" + agentOptions));
        command.addAll(Arrays.asList("-cp", new File("target/test-classes").getAbsolutePath(), mainClass));
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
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
        assertEquals("before false\nafter true", run("", OpeningApp.class.getName()).trim());
    }
}
