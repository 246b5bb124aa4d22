/*
 * Writes options with their protocol write and reads them into a fresh instance. It checks that
 * every changed value comes back and that read takes exactly the bytes write produced.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.protocol.ProtocolContext;
import com.torrenex.agent.protocol.ProtocolSerializable;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptionsStreamTest {
    /**
     * The same context instance is passed to both write and read.
     */
    private final ProtocolContext context = new ProtocolContext(5);

    /**
     * in.read() returns -1 only when no bytes are left. A read that stops short of what write
     * wrote therefore fails here; the filled target is returned.
     */
    private <T extends ProtocolSerializable> T roundTrip(ProtocolSerializable source, T target) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        source.write(context, new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        target.read(context, in);
        assertEquals(-1, in.read(), "read must consume exactly what write wrote");
        return target;
    }

    @Test
    void samplingOptionsSurviveTheStream() throws IOException {
        SamplingOptions options = new SamplingOptions().initDefault();
        // The defaults give 22 filter entries, and the added one makes 23. After the round trip
        // the added entry must sit last, at index 22, while java. with COMPACT stays first, so the
        // order is preserved.
        assertEquals(22, options.getFilterEntries().size());
        options.getFilterEntries().add(new FilterEntry("com.acme.", FilterType.IGNORE));
        options.getIncludeEntries().add(new PackageEntry("com.acme.app."));
        options.setSamplingMode(SamplingMode.INCLUSIVE);
        options.setOverdueMinimumSamplingSeconds(15);
        options.setCrossVmSampling(false);

        SamplingOptions read = roundTrip(options, new SamplingOptions());

        assertEquals(23, read.getFilterEntries().size());
        assertEquals("java.", read.getFilterEntries().get(0).getContent());
        assertEquals(FilterType.COMPACT, read.getFilterEntries().get(0).getFilterType());
        FilterEntry last = read.getFilterEntries().get(22);
        assertEquals("com.acme.", last.getContent());
        assertEquals(FilterType.IGNORE, last.getFilterType());
        assertEquals(1, read.getIncludeEntries().size());
        // Comparing the class checks that the concrete PackageEntry type is restored, not only its
        // content.
        assertSame(PackageEntry.class, read.getIncludeEntries().get(0).getClass());
        assertEquals("com.acme.app.", read.getIncludeEntries().get(0).getContent());
        assertEquals(SamplingMode.INCLUSIVE, read.getSamplingMode());
        assertEquals(15, read.getOverdueMinimumSamplingSeconds());
        assertFalse(read.isCrossVmSampling());
    }

    @Test
    void recordingOptionsSurviveTheStream() throws IOException {
        RecordingOptions options = new RecordingOptions();
        options.getProbeConfigs().get(TorrenexProbe.MONGO_DB).setRecord(false);
        options.getProbeConfigs().get(TorrenexProbe.JDBC).setSampleRecord(false);
        options.setRecordHeap(false);
        options.setHeapHours(6);
        options.setJdbcResolveStatements(true);

        RecordingOptions read = roundTrip(options, new RecordingOptions());

        // The whole probe map must compare equal. Flags that were not changed keep their values;
        // MONGO_DB's sampleRecord stays true although its record flag was cleared.
        assertEquals(options.getProbeConfigs(), read.getProbeConfigs());
        assertFalse(read.getProbeConfigs().get(TorrenexProbe.MONGO_DB).isRecord());
        assertTrue(read.getProbeConfigs().get(TorrenexProbe.MONGO_DB).isSampleRecord());
        assertFalse(read.getProbeConfigs().get(TorrenexProbe.JDBC).isSampleRecord());
        assertFalse(read.isRecordHeap());
        assertEquals(6, read.getHeapHours());
        // Not set in this test, yet the read instance must report ALWAYS.
        assertEquals(RetransformationType.ALWAYS, read.getRetransformationType());
        assertTrue(read.isJdbcResolveStatements());
    }
}
