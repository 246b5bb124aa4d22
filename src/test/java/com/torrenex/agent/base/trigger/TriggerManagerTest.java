/*
 * Loads triggers from XML and checks that each kind runs its actions. A method call writes a heap
 * dump; a timer and a heap threshold print a message. An OOM trigger switches on a VM flag, and a
 * failing action does not stop the next action. Messages go to TriggerLog.writer, which the tests
 * replace with a StringWriter so they can read what was printed.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.runtime.CallInfo;
import com.torrenex.agent.base.runtime.MethodIds;
import com.torrenex.agent.base.trigger.action.Action;
import com.torrenex.agent.base.trigger.action.MessageAction;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class TriggerManagerTest {

    private static TriggerConfig parse(String xml) throws Exception {
        return TriggerConfig.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Stops the loaded triggers after each test, so a timer or threshold from one test cannot
     * print into the next test's log.
     */
    @AfterEach
    void stopTriggers() {
        TriggerManager.stop();
    }

    public void checkout() {
    }

    @Test
    void methodCallTriggerWritesHeapDump(@TempDir File dir) throws Exception {
        File dump = new File(dir, "checkout.hprof");
        String cls = TriggerManagerTest.class.getName();
        TriggerManager.loadTriggers(parse("<triggers>"
                + "<methodInvocation enabled='true'><methods><method class='" + cls + "' method='checkout' signature='()V'/></methods>"
                + "<actions><action type='hprofHeapdump' file='" + dump.getPath() + "' fullGc='false'/></actions></methodInvocation>"
                + "</triggers>"), false);

        // Enter and exit are driven by hand with the id resolved for checkout()V. After that the
        // dump file must be non-empty.
        int id = MethodIds.resolve(new CallInfo(cls, "checkout", "()V"));
        TriggerManager.instrumenter.onEnter(TriggerManagerTest.class, this, new Object[0], id);
        TriggerManager.instrumenter.onExit(null, TriggerManagerTest.class, id);

        assertTrue(dump.length() > 0, "heap dump written");
    }

    @Test
    void timerTriggerLogsItsMessage() throws Exception {
        StringWriter log = new StringWriter();
        TriggerLog.writer = new PrintWriter(log, true);
        TriggerManager.loadTriggers(parse("<triggers>"
                + "<timer enabled='true' offsetTime='0' offsetTimeUnit='s' intervalTime='1' intervalTimeUnit='s' count='1'>"
                + "<actions><action type='printMessage' message='timer fired'/></actions></timer>"
                + "</triggers>"), false);

        // Polls up to 50 times at 20 ms, about one second, because the message appears
        // asynchronously. With count 1, the log must hold exactly one line.
        for (int i = 0; i < 50 && !log.toString().contains("timer fired"); i++) {
            Thread.sleep(20);
        }
        assertEquals("timer fired" + System.lineSeparator(), log.toString());
    }

    @Test
    void actionsAfterAFailingActionStillRun() throws Exception {
        StringWriter log = new StringWriter();
        TriggerLog.writer = new PrintWriter(log, true);
        TriggerConfig message = new TriggerConfig("action");
        message.setAttribute("message", "still runs");
        Action failing = new Action() {
            @Override
            public void execute() {
                throw new IllegalStateException("action failed");
            }
        };

        // The failing action runs first. The test passes only if its exception does not escape
        // runActionsNormally and the message action still logs.
        TriggerManager.runActionsNormally(Arrays.asList(failing, new MessageAction(message)));

        assertEquals("still runs" + System.lineSeparator(), log.toString());
    }

    @Test
    void outOfMemoryTriggerSwitchesOnHeapDumps() throws Exception {
        com.sun.management.HotSpotDiagnosticMXBean vm = java.lang.management.ManagementFactory
                .getPlatformMXBean(com.sun.management.HotSpotDiagnosticMXBean.class);
        // The flag is set on the running JVM, so finally turns it back off even when the assertion
        // fails.
        try {
            TriggerManager.loadTriggers(parse("<triggers><oom enabled='true'/></triggers>"), false);
            assertEquals("true", vm.getVMOption("HeapDumpOnOutOfMemoryError").getValue());
        } finally {
            vm.setVMOption("HeapDumpOnOutOfMemoryError", "false");
        }
    }

    @Test
    void heapThresholdFiresOnceWhileAbove() throws Exception {
        StringWriter log = new StringWriter();
        TriggerLog.writer = new PrintWriter(log, true);
        TriggerManager.loadTriggers(parse("<triggers>"
                + "<heapThreshold enabled='true' threshold='50' minimumTime='0' minimumTimeUnit='s'"
                + " inhibitDuplicateTime='0' inhibitDuplicateTimeUnit='s'>"
                + "<actions><action type='printMessage' message='heap high'/></actions></heapThreshold>"
                + "</triggers>"), false);

        // With threshold 50, 40 is below, 60 crosses and fires, and 70 is still above and must not
        // fire again.
        ThresholdRegistry.check(40, -1);
        ThresholdRegistry.check(60, -1);
        ThresholdRegistry.check(70, -1);
        for (int i = 0; i < 50 && !log.toString().contains("heap high"); i++) {
            Thread.sleep(20);
        }
        // The extra wait gives a second firing time to show up, so a single line means it fired
        // once.
        Thread.sleep(50);
        assertEquals("heap high" + System.lineSeparator(), log.toString());
    }
}
