package com.torrenex.agent.base.concurrent;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.WatchService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A program run with the agent on the boot class path (README) opens a watch service: its poller
 * thread waits in native code and is marked blocked until the service is closed (the native
 * stand-in says so on standard error); the MBean servers it makes are found.
 */
public class ThreadWaitRunTest {
    public static class App {
        public static void main(String[] args) throws Exception {
            WatchService service = FileSystems.getDefault().newWatchService();
            service.close();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("FileSystemWatchService")) {
                    t.join(5000);
                }
            }
            // the MBean servers created are found
            javax.management.MBeanServer server = javax.management.MBeanServerFactory.newMBeanServer();
            System.err.println("mbean " + com.torrenex.agent.base.server.ServerRegistry.getServers().contains(server) + " "
                    + (java.lang.management.ManagementFactory.getPlatformMBeanServer() == com.torrenex.agent.base.util.ServerHooks.getPlatformServer()));
        }
    }

    @Test
    void pollerThreadIsBlocked() throws Exception {
        String lib = new File("target/lib").getAbsolutePath() + "/";
        String agent = new File("target/torrenex-agent.jar").getAbsolutePath();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xbootclasspath/a:"
                + agent + ":" + lib + "asm.jar:" + lib + "asm-commons.jar:" + lib + "asm-tree.jar:" + lib + "guava.jar:" + lib
                + "failureaccess.jar", "-javaagent:" + agent, "-cp", new File("target/test-classes").getAbsolutePath(),
                App.class.getName()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().close();
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), err);
        assertTrue(err.contains("thread \"FileSystemWatchService\" blocked\n")
                && err.contains("thread \"FileSystemWatchService\" no longer blocked\n"), err);
        assertTrue(err.contains("mbean true true"), err);
    }
}
