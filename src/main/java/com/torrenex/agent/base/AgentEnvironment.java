package com.torrenex.agent.base;

import java.io.File;

/**
 * Where the agent is installed and where its native libraries are. The native libraries are
 * looked for under the name the caller gives in the library directory set with
 * AgentFiles.setLibraryDir and in the agent's own native directory; when neither has it, the
 * JNI stand-in (see NativeBootstrap) is used in its place.
 */
public class AgentEnvironment {

    /**
     * The directory that holds the agent's classes: the directory of the agent jar, or the class
     * directory.
     */
    public static File getInstallDirectory() {
        try {
            File source = new File(AgentEnvironment.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return source.isFile() ? source.getParentFile() : source;
        } catch (Exception e) {
            return new File(".");
        }
    }

    /**
     * Relative to the install directory, for example native/linux-x64.
     */
    public static String getNativeLibraryDirectory() {
        return "native" + File.separator + AgentFiles.platformDir();
    }

    public static String getNativeLibraryPath(String name) {
        String fileName = AgentFiles.getLibraryName(name);
        File dir = AgentFiles.fallbackDir();
        if (dir != null && new File(dir, fileName).isFile()) {
            return new File(dir, fileName).getAbsolutePath();
        }
        File file = new File(new File(getInstallDirectory(), getNativeLibraryDirectory()), fileName);
        if (file.isFile()) {
            return file.getAbsolutePath();
        }
        return NativeBootstrap.libraryPath();
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
