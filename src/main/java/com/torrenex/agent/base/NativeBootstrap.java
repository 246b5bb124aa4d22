package com.torrenex.agent.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads the agent's native library. The library is the file named by the system property
 * torrenex.nativeLibrary, or else the one bundled with the agent classes for this platform
 * (native/&lt;os&gt;-&lt;arch&gt;/libtorrenexagent.so), copied to a temporary file. It is loaded
 * through NativeLoader, which then initializes the attach mode. At shutdown ProfilerAgent.cleanup
 * fires the JVM stop triggers and saves the snapshot file, if one was set.
 */
public class NativeBootstrap {
    public static final String LIBRARY_PROPERTY = "torrenex.nativeLibrary";
    private static final String LIBRARY_NAME = "torrenexagent";

    /**
     * Loads the library once; returns whether it is loaded.
     */
    public static synchronized boolean start() {
        if (NativeLoader.loaded) {
            return true;
        }
        String path = libraryPath();
        if (path == null) {
            System.err.println("Torrenex> Native library for " + AgentFiles.platformDir() + " not found.");
            return false;
        }
        ProfilerAgent.generateSessionId();
        NativeLoader.loadLibrary(path);
        if (!NativeLoader.loaded) {
            return false;
        }
        // the native agent calls cleanup when the VM dies; with the stand-in a shutdown hook does
        Runtime.getRuntime().addShutdownHook(new Thread(ProfilerAgent::cleanup, "_torrenex_cleanup"));
        return true;
    }

    static void init() {
        start();
    }

    private static String extracted;

    /**
     * The library file: the one named by the system property, else the bundled one, copied out
     * once; null if there is none.
     */
    static synchronized String libraryPath() {
        String path = System.getProperty(LIBRARY_PROPERTY);
        if (path == null) {
            if (extracted == null) {
                extracted = extractBundled();
            }
            path = extracted;
        }
        return path;
    }

    private static String extractBundled() {
        String resource = "/native/" + AgentFiles.platformDir() + "/" + System.mapLibraryName(LIBRARY_NAME);
        try (InputStream in = NativeBootstrap.class.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            File file = File.createTempFile(LIBRARY_NAME, ".so", AgentFiles.tempDir());
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
