package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.control.ProbeControl;
import com.google.common.util.concurrent.MoreExecutors;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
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
            // a library's executor (the agent leaves the classes of its own packages alone)
            ExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
            executor.submit(() -> System.out.println("open in task " + probe.getRecorder().getSpans().getOpen())).get();
            executor.shutdown();
            executor.awaitTermination(5, TimeUnit.SECONDS);
            System.out.println("open after " + probe.getRecorder().getSpans().getOpen()
                    + ", finished " + probe.getRecorder().getSpans().getCount(ExecutorInterceptor.KIND_SCHEDULE));
        }
    }

    @Test
    void taskRunsInTheSpanOfItsSubmitter() throws Exception {
        Process p = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath(),
                "-cp", new File("target/test-classes").getAbsolutePath(), App.class.getName()))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertEquals("open in task 1\nopen after 0, finished 1", out.trim());
    }
}
