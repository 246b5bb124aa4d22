package com.torrenex.agent.base;

import java.io.File;
import java.util.StringTokenizer;

/**
 * Loads the jprofilerti native library.
 */
public class NativeLibraryLoader {
    /**
     * Loads the jprofilerti native library from the given list of paths. After the last path has
     * failed, the system library path and the fallback directory are tried.
     *
     * @param agentPaths paths separated by the platform path separator
     */
    public static void loadNativeLibrary(String agentPaths) {
        // Entries are tried in order; the first successful load returns.
        String env = AgentFiles.libraryFileName("jprofilerti");
        // An empty path list skips the loop, so no fallback is tried and nothing is loaded.
        StringTokenizer tok = new StringTokenizer(agentPaths, File.pathSeparator);
        while (tok.hasMoreTokens()) {
            try {
                String fileName = tok.nextToken() + File.separator + env;
                System.load(new File(fileName).getAbsolutePath());
                return;
            } catch (UnsatisfiedLinkError e) {
                // ignore
            }
            // Fall back after the last path has failed
            if (!tok.hasMoreTokens()) {
                try {
                    System.loadLibrary("jprofilerti");
                    return;
                } catch (UnsatisfiedLinkError e) {
                    // ignore
                }
                try {
                    // Try the fallback dir
                    File fallbackAgentDir = AgentFiles.fallbackDir();
                    // With no fallback dir the method returns without loading and without an
                    // error.
                    if (null != fallbackAgentDir) {
                        String fileName =
                                fallbackAgentDir + File.separator + AgentFiles.platformDir() +
                                        File.separator + env;
                        System.load(new File(fileName).getAbsolutePath());
                        return;
                    }
                } catch (UnsatisfiedLinkError e) {
                    // Only a failure in the fallback dir is reported; earlier failures are
                    // ignored.
                    throw new UnsatisfiedLinkError("Could not find " + env + " in the native library path.");
                }
            }
        }
    }

}
