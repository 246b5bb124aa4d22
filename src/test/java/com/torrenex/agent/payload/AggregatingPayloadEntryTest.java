/*
 * Checks that records aggregated under a translator merge by the translated key, and that counts
 * and times add up across repeated aggregateAll calls on the same root.
 */
package com.torrenex.agent.payload;

import com.torrenex.agent.base.control.NameEntry;
import com.torrenex.agent.base.control.record.CallRecord;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Records aggregated under a translator are merged by their translated key.
 */
public class AggregatingPayloadEntryTest {
    @Test
    public void translatedRecordsAreMerged() {
        CallRecord a = new CallRecord(new NameEntry(1, "select 1"));
        a.setTime(10);
        CallRecord b = new CallRecord(new NameEntry(2, "select 2"));
        b.setTime(20);
        AggregatingPayloadEntry root = new AggregatingPayloadEntry();
        // Maps every non-null description to the same key, so both statements fall into one child.
        PayloadEntry.Translator toUpper = s -> s == null ? null : "select ?";
        root.aggregateAll(Arrays.asList(a, b), new PayloadEntry(), toUpper);
        root.aggregateAll(Arrays.asList(a), new PayloadEntry(), toUpper);
        assertEquals(1, root.getChildren().size());
        PayloadEntry e = root.getChildren().iterator().next();
        assertEquals("select ?", e.getDescription());
        // Three records in all: a and b in the first call, a again in the second.
        assertEquals(3, e.getCount());
        // Times 10 + 20 + 10 = 40 come back as 40_000, so the entry scales each recorded time by
        // 1000.
        assertEquals(40_000, e.getTime());
    }
}
