/*
 * Checks that PlatformSelector picks a ReflectionAccessOpener as the DiagnosticSupport on this
 * JVM, and that its heap dump writes a real HPROF file, recognised by its first twelve bytes.
 */
package com.torrenex.agent.base;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import static org.junit.jupiter.api.Assertions.*;

class PlatformSelectorTest {

    @Test
    void heapDumpIsWrittenByTheSelectedPlatform(@TempDir File dir) throws Exception {
        DiagnosticSupport platform = PlatformSelector.getPlatform();
        // The class name is the failure message, so a wrong selection shows which platform was
        // picked.
        assertTrue(platform instanceof ReflectionAccessOpener, platform.getClass().getName());
        assertTrue(platform.isSupported());

        File dump = new File(dir, "test.hprof");
        platform.dumpHeap(dump.getPath(), true);

        byte[] header = new byte[12];
        try (DataInputStream in = new DataInputStream(new FileInputStream(dump))) {
            in.readFully(header);
        }
        // An HPROF dump begins with the ASCII text "JAVA PROFILE" followed by a version, and
        // twelve bytes cover exactly that text.
        assertEquals("JAVA PROFILE", new String(header, "US-ASCII"));
    }
}
