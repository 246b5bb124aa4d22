/*
 * Exercises ProbeControl with the native library loaded: name ids, the begin and end of a call
 * record, tickets turned into span headers and back, and a call history that overflows. The tests
 * work on the shared ProbeControl state and on the current thread's CallContext, not on fresh
 * instances.
 */
package com.torrenex.agent.base.control;

import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.NativeBootstrap;
import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.control.snapshot.ActionHandler;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.ProbeRecorder;
import com.torrenex.agent.base.snapshot.CallHistory;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.snapshot.SpanContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ProbeControlTest {

    @BeforeAll
    static void loadNative() {
        assertTrue(NativeBootstrap.start());
    }

    @Test
    void idsAreRegisteredOncePerName() {
        // The same name yields the same non-zero id and another name yields another id, while
        // fileId keeps its registrations apart from those of lookupId.
        long id = ProbeControl.lookupId("com.example.Shop.order()", 0);
        assertNotEquals(0, id);
        assertEquals(id, ProbeControl.lookupId("com.example.Shop.order()", 0));
        assertNotEquals(id, ProbeControl.lookupId("com.example.Shop.pay()", 0));
        // a file of the same name is a separate registration
        assertNotEquals(id, ProbeControl.fileId("com.example.Shop.order()"));
    }

    @Test
    void callRecordIsBegunAndEnded() throws Exception {
        ProbeContext probe = new ProbeContext("test.Orders", ProbeRecorder.class,
                new ActionHandler(new ProbeReader("Orders"), null), -901);
        // The probe is registered under its name, and findProbe checks that registration at the
        // end.
        ProbeControl.getState().register(probe);

        CallRecord record = new CallRecord(probe, "order 42");
        ProbeControl.beginRecord(probe, record);
        // The 2 ms sleep leaves a margin over the lower bound of 1000 µs checked below.
        Thread.sleep(2);
        ProbeControl.endRecord(probe, record);

        ProbeRecorder recorder = probe.getConfig();
        assertEquals(1, recorder.getCalls().size());
        CallRecord call = recorder.getCalls().get(0);
        assertEquals("order 42", call.getEntry().getName());
        assertTrue(call.getElapsedMicros() >= 1000, "elapsed " + call.getElapsedMicros());
        assertEquals(1, recorder.getStats().getCompleted());
        assertSame(probe, ProbeControl.getState().findProbe("test.Orders"));
    }

    @Test
    void ticketIsMadeAndParsedBack() {
        ProbeControl.Ticket ticket = CallContext.current().createEntry("com.example.Client", "call", true);
        assertNotNull(ticket);
        assertTrue(ticket.getId() > 0);

        // toHeaderValue carries the id, session and timestamp, and parse restores each of them,
        // with the ticket's key string as the span name.
        SpanContext span = SpanContext.parse(ticket.toHeaderValue());
        assertNotNull(span);
        assertEquals(ticket.getId(), span.getId());
        assertEquals(ProfilerAgent.getSessionId(), span.getSessionId());
        assertEquals(ticket.getTimestamp(), span.getTimestamp());
        assertEquals(ticket.toKeyString(), span.getName());
        assertNull(SpanContext.parse(ticket.toString()), "the C1 form carries no session and is not a span header");
    }

    @Test
    void historyMergesCallsBeyondItsCapacity() {
        // Capacity 2 with three adds: history.entries has a slot at index 2, past the capacity,
        // where a merged "[Earlier calls]" entry ends up with count 1.
        CallHistory history = new CallHistory(2);
        NameEntry entry = ProbeControl.entryFor((Object) "query");
        for (int i = 0; i < 3; i++) {
            history.add(new CallRecord(entry), null);
        }
        CallRecord overflow = history.entries[2];
        assertNotNull(overflow);
        assertEquals("[Earlier calls]", overflow.getEntry().getName());
        assertEquals(1, overflow.count);
    }
}
