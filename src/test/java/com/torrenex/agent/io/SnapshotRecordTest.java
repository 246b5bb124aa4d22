/*
 * Writes a record with id 42 for a three-byte file, then reads it back after setting the agent's
 * log directory. The read side places the received content in the cache directory under that log
 * directory.
 */
package com.torrenex.agent.io;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.protocol.ConfigContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A snapshot record read back carries the id and the file's content, stored in the agent's cache
 * directory.
 */
public class SnapshotRecordTest {
    @Test
    void readMirrorsWrite(@TempDir File dir) throws Exception {
        File file = new File(dir, "snapshot.bin");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writer and reader both use protocol version 1.
        new SnapshotRecord(42, file).write(new ConfigContext(1), new DataOutputStream(bytes));

        // Set before reading, because the read stores the received file in the cache directory
        // derived from this setting.
        AgentLog.setDirectory(new File(dir, "agent"));
        SnapshotRecord read = new SnapshotRecord();
        read.read(new ConfigContext(1), new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(42, read.getRecordId());
        assertNull(read.getCacheData().getErrorMessage());
        File received = read.getCacheData().getFile();
        // The received file is a new file in the cache directory, not the original path.
        assertEquals(AgentLog.getCacheDir(), received.getParentFile());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(received.toPath()));
    }
}
