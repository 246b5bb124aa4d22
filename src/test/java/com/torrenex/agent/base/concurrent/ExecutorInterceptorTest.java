/*
 * Checks in one JVM that a task wrapped by ExecutorInterceptor.enterExecute runs with the
 * submitting thread's span open, even on another thread. It also checks that the span is closed
 * and counted as KIND_SCHEDULE once the task finishes. The native part is started and profiling is
 * switched on first. Then the interceptor is installed with its trackers and bound to a
 * ProbeContext, whose recorder supplies the Spans that are checked.
 */
package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.NativeBootstrap;
import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.ProbeRecorder;
import com.torrenex.agent.base.probe.Spans;
import com.torrenex.agent.base.webservice.ExecutorTracker;
import com.torrenex.agent.base.webservice.RunnableTracker;
import com.torrenex.agent.base.webservice.WebServiceInterceptor;

import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class ExecutorInterceptorTest {

    @Test
    void spanOfTheSubmittingThreadIsOpenInsideTheTask() throws Exception {
        NativeBootstrap.start();
        ProfilerAgent.setProfiling(true);
        ExecutorInterceptor interceptor = ExecutorInterceptor.install(new ExecutorTracker(null, 0), new WebServiceInterceptor(),
                new RunnableTracker("X-test"), new RemoteContextInterceptor(), new ThreadWaitInterceptor());
        ProbeContext context = new ProbeContext("test.Executors", ProbeRecorder.class, interceptor, -940);
        // Only KIND_INVOKE is enabled before wrapping, yet the finished span is counted under
        // KIND_SCHEDULE below.
        ExecutorInterceptor.enableKinds(Collections.singletonList(ExecutorInterceptor.KIND_INVOKE));
        Spans spans = context.getRecorder().getSpans();

        AtomicInteger openInTask = new AtomicInteger(-1);
        // The value is read on the executor thread while the task runs; -1 stays if the task never
        // ran.
        Runnable task = () -> openInTask.set(spans.getOpen());
        Object wrapped = interceptor.enterExecute(ExecutorInterceptorTest.class, null, task, null);
        // A distinct object shows that the task was wrapped, not passed through unchanged.
        assertNotSame(task, wrapped);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute((Runnable) wrapped);
        executor.shutdown();
        // Waiting for termination makes the task's write and the span's closing visible to this
        // thread before the checks.
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));

        // Exactly one span is open inside the task, none after it, and one schedule span is
        // finished.
        assertEquals(1, openInTask.get());
        assertEquals(0, spans.getOpen());
        assertEquals(1, spans.getCount(ExecutorInterceptor.KIND_SCHEDULE));
    }
}
