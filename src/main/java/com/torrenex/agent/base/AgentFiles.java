package com.torrenex.agent.base;

import java.io.File;

/**
 * Files and directories of the agent: the native library name and platform directory, the
 * fallback library directory and the temporary directory.
 */
public class AgentFiles {
    private static volatile File libraryDir;

    public static String libraryFileName(String name) {
        return System.mapLibraryName(name);
    }

    public static String getLibraryName(String name) {
        return libraryFileName(name);
    }

    /**
     * For example linux-x64 or linux-aarch64.
     */
    public static String platformDir() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String osName = os.contains("win") ? "windows" : os.contains("mac") ? "macos" : "linux";
        String arch = System.getProperty("os.arch", "");
        if (arch.equals("amd64") || arch.equals("x86_64")) {
            arch = "x64";
        }
        return osName + "-" + arch;
    }

    public static String getPlatformDirName() {
        return platformDir();
    }

    public static void setLibraryDir(File dir) {
        libraryDir = dir;
    }

    /**
     * The directory set with setLibraryDir, else the one named by the system property
     * torrenex.libraryDir; null if neither is set.
     */
    public static File fallbackDir() {
        if (libraryDir != null) {
            return libraryDir;
        }
        String dir = System.getProperty("torrenex.libraryDir");
        return dir == null ? null : new File(dir);
    }

    public static File tempDir() {
        File dir = new File(System.getProperty("java.io.tmpdir"));
        return dir.isDirectory() ? dir : null;
    }

    public static File getTempDirectory() {
        return tempDir();
    }

    public static File getTempDir() {
        return tempDir();
    }

    public static boolean isMacOS() {
        return System.getProperty("os.name", "").toLowerCase().contains("mac");
    }
}
