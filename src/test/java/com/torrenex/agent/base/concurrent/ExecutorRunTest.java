package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.Spans;
import com.torrenex.agent.base.control.ProbeControl;
import com.google.common.util.concurrent.MoreExecutors;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A program run with the agent hands a task to its executor: inside the task the span of the
 * submitting thread's context is open, and it is finished when the task ends.
 */
public class ExecutorRunTest {
    public static class App {
        public static void main(String[] args) throws Exception {
            ProbeContext probe = ProbeControl.getState().findProbe("builtin.ExecutorProbe");
            // a library's executor (the agent leaves the classes of its own packages alone), or the
            // JDK's (instrumented when the agent is on the boot class path)
            ExecutorService executor = args.length > 0 ? Executors.newSingleThreadExecutor()
                    : MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
            // spans of the agent's own tasks (when the JDK's executors are instrumented) come and go
            // as well
            Spans spans = probe.getRecorder().getSpans();
            int open = spans.getOpen();
            long finished = spans.getCount(ExecutorInterceptor.KIND_SCHEDULE);
            executor.submit(() -> System.out.println("span open in task " + (spans.getOpen() > open))).get();
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.SECONDS);
            System.out.println("finished " + (spans.getCount(ExecutorInterceptor.KIND_SCHEDULE) > finished));
        }
    }

    static String run(String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath()));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath(),
                "-cp", new File("target/test-classes").getAbsolutePath(), App.class.getName()));
        if (options.length > 0)
            command.add("jdk");
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out.trim();
    }

    @Test
    void taskRunsInTheSpanOfItsSubmitter() throws Exception {
        assertEquals("span open in task true\nfinished true", run());
        // the JDK's executors, with the agent and its libraries on the boot class path (README)
        String lib = new File("target/lib").getAbsolutePath() + "/";
        assertEquals("span open in task true\nfinished true", run("-Xbootclasspath/a:"
                + new File("target/torrenex-agent.jar").getAbsolutePath() + ":" + lib + "asm.jar:" + lib
                + "asm-commons.jar:" + lib + "asm-tree.jar:" + lib + "guava.jar:" + lib + "failureaccess.jar"));
    }
}
