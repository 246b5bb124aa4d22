/*
 * Loads the native agent library into the running JVM and exposes the JVM attach API through
 * reflection. loadAgent resolves the library and its directory, temporarily prepends that
 * directory to java.library.path and loads the library. It then starts the agent through the
 * jvmtiAgentLoad diagnostic command when that is supported, and otherwise, or on failure, through
 * the attach method loadAgentPath. invokeAttachMethod lazily sets up shared static state on first
 * use: it adds the attach jars to the context class loader, reads the process id, attaches, and
 * caches the virtual machine object for later calls. Library path changes go through
 * prependLibraryPath and are undone through restoreLibraryPath.
 */
package com.torrenex.agent.integration;

import com.torrenex.agent.protocol.ProtocolConstants;
import com.torrenex.agent.ErrorLog;
import com.torrenex.agent.base.AgentEnvironment;
import com.torrenex.agent.base.util.JavaVersion;
import com.torrenex.agent.base.reflect.ReflectionHelper;
import com.torrenex.agent.util.ClassLoaderUtil;
import com.torrenex.agent.util.Comparisons;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public class NativeAgentLoader {

    private static final String AGENT_NAME = "torrenex";
    // -1: not initialized yet, 0: attaching is not possible
    private static int pid = -1;
    /**
     * Loaded from the attach jars during the first invokeAttachMethod call.
     */
    private static Class<?> virtualMachineClass;
    /**
     * The attached virtual machine handle, replaced whenever attachVm runs again.
     */
    private static Object virtualMachine;
    private static final String LIBRARY_PATH_PROPERTY = "java.library.path";
    private static final String JVMTI_AGENT_LOAD = "jvmtiAgentLoad";
    /**
     * Evaluated once when the class initializes.
     */
    private static final boolean jvmtiAgentLoadSupported = DiagnosticCommands.isSupported(new String[] {JVMTI_AGENT_LOAD});

    public static boolean loadAgent(String options) {
        String agentLibraryName = AgentEnvironment.getNativeLibraryPath(AGENT_NAME);
        File directory = agentLibraryFile();
        return loadAgentWithLibraryPath(agentLibraryName, directory, options);
    }

    public static boolean loadAgentWithLibraryPath(String agentLibraryName, File directory,
            String options) {
        // A null value means there is nothing to restore.
        String libraryPath = null;
        if (directory != null) {
            libraryPath = prependLibraryPath(directory);
        }
        try {
            System.load(agentLibraryName);
            if (jvmtiAgentLoadSupported) {
                try {
                    String commandOptions = options;
                    // A non-empty options string is wrapped in double quotes so the command sees
                    // it as one argument. Null or empty options are passed as they are.
                    if (options != null && !options.isEmpty()) {
                        commandOptions = "\"" + options + "\"";
                    }
                    DiagnosticCommands.execute(JVMTI_AGENT_LOAD, new String[] {agentLibraryName, commandOptions});
                } catch (Throwable t) {
                    ErrorLog.log(t);
                    // fall back to loadAgentPath 
                    loadAgentPath(agentLibraryName, options);
                }
            } else {
                loadAgentPath(agentLibraryName, options);
            }
        } catch (Throwable t) {
            ErrorLog.log(t);
            // restoreLibraryPath ignores null, so this is harmless when no directory was given.
            restoreLibraryPath(libraryPath);
            return false;
        }
        if (directory != null) {
            restoreLibraryPath(libraryPath);
        }
        return true;
    }

    protected static void loadAgentPath(String agentLibraryName, String options) throws Exception {
        // The null handler means the method's return value is ignored.
        invokeAttachMethod("loadAgentPath", new Class[] { String.class, String.class},
                new Object[] { agentLibraryName, options }, null);
    }

    public static File agentLibraryFile() {
        return new File(AgentEnvironment.getInstallDirectory() + File.separator + AgentEnvironment.getNativeLibraryDirectory());
    }

    /**
     * Synchronized because it reads and sets the shared static pid and virtualMachine fields.
     */
    public static synchronized void invokeAttachMethod(String methodName, Class[] parameterTypes,
            Object[] parameters, ResultHandler handler) throws Exception {
        if (pid == 0) {
            throw new AttachException("pid not found");
        }
        if (pid == -1) {
            // On Java 9 and later pid stays -1, so every call ends here.
            if (JavaVersion.isJava9OrLater()) {
                throw new AttachException("only diagnostic command mbean supported on Java 9+");
            }
            try {
                File toolDirectory = new File(AgentEnvironment.getInstallDirectory(), "attach");
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                String jdkVersion = AgentEnvironment.getJavaVersion();
                // The version-specific provider jar is optional, while attachTools.jar is always
                // added.
                File providerJar = new File(toolDirectory, "attachProvider"
                        + Comparisons.versionSuffix(jdkVersion) + ".jar");
                if (providerJar.exists()) {
                    ClassLoaderUtil.addJar(providerJar, cl);
                }
                ClassLoaderUtil.addJar(new File(toolDirectory, "attachTools.jar"), cl);
                virtualMachineClass = Class.forName("sun.tools.attach.HotSpotVirtualMachine", true, cl);
                pid = readVmPid();
                // When the pid cannot be read it becomes 0. This call then ends with "vm not
                // found", and later calls fail fast with "pid not found".
                if (pid > 0) {
                    attachVm();
                }
            } catch (Throwable t) {
                // Any setup failure marks the pid as 0, so later calls fail at once instead of
                // retrying setup.
                pid = 0;
                Throwable c = t;
                // Walks to the root cause, which is the throwable both logged and wrapped.
                while (c.getCause() != null) {
                    c = c.getCause();
                }
                ProtocolConstants.logError("attach init error", c, false);
                throw new AttachException(c);
            }
        }
        if (virtualMachine != null) {
            Object result = null;
            try {
                try {
                    // getMethod needs the exact declared parameter types, which is why callers
                    // pass them explicitly.
                    result = virtualMachineClass.getMethod(methodName, parameterTypes).invoke(virtualMachine, parameters);
                } catch (Throwable t) {
                    // the attachment may be stale, attach again and retry once
                    try {
                        // Errors from detach are ignored because the old handle may already be
                        // unusable.
                        virtualMachineClass.getMethod("detach").invoke(virtualMachine);
                    }
                    catch (Throwable tt) {}
                    attachVm();
                    // A second failure is not retried and falls through to the outer catch.
                    result = virtualMachineClass.getMethod(methodName, parameterTypes).invoke(virtualMachine, parameters);
                }
            } catch (Throwable t) {
                ProtocolConstants.logError("invoke " + methodName + " error", t, false);
                throw new AttachException(t);
            }
            // The handler runs only for a non-null result.
            if (result != null && handler != null) {
                handler.handle(result);
            }
        } else {
            throw new AttachException("vm not found");
        }
    }

    private static int readVmPid() {
        try {
            // The name is expected in the form pid@host. For example, "1234@host" gives 1234. A
            // name without '@', one starting with '@', or a non-numeric prefix yields 0.
            String nfo = ManagementFactory.getRuntimeMXBean().getName();
            int atIdx = nfo.indexOf('@');
            if (atIdx <= 0) {
                return 0;
            }
            return Integer.parseInt(nfo.substring(0, atIdx));
        } catch (Throwable t) {
            ErrorLog.log(t);
            return 0;
        }
    }

    private static void attachVm() throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        // The agent library directory is on the path only for the attach call, and the finally
        // block puts the old path back.
        String oldLibPath = prependLibraryPath(agentLibraryFile());
        // On Windows, load msvcr71.dll before attaching
        if (AgentEnvironment.isWindows()) {
            try {
                File libFile = new File(agentLibraryFile(), "msvcr71.dll");
                System.load(libFile.getAbsolutePath());
            } catch (Throwable t) {
                ErrorLog.log(t);
            }
        }
        try {
            // attach is static, hence the null target, and it takes the pid as a string.
            virtualMachine = virtualMachineClass.getMethod("attach", new Class[] { String.class }).invoke(
                null, String.valueOf(pid));
        } finally {
            restoreLibraryPath(oldLibPath);
        }
    }

    /**
     * Returns the path to restore later, or null when nothing changed. If the old path is blank,
     * the directory alone is set and the blank old value is returned. If the old path already
     * contains the directory's text, nothing changes. Otherwise "dir" + separator + old is set.
     * Containment is a plain substring test, so a directory whose path is part of another entry
     * counts as present.
     */
    public static String prependLibraryPath(File f) {
        if (f == null) {
            return null;
        }
        String oldLibPath = System.getProperty(LIBRARY_PATH_PROPERTY);
        String newLibraryPath = f.getPath();
        if (oldLibPath == null || oldLibPath.trim().length() == 0) {
            restoreLibraryPath(newLibraryPath);
            return oldLibPath;
        } else if (oldLibPath.contains(newLibraryPath)) {
            return null;
        } else {
            newLibraryPath = newLibraryPath + File.pathSeparator + oldLibPath;
            restoreLibraryPath(newLibraryPath);
            return oldLibPath;
        }
    }

    /**
     * Serves both to apply a new path and to restore an old one, and null is a no-op.
     */
    private static void restoreLibraryPath(String newLibraryPath) {
        if (newLibraryPath == null) {
            return;
        }
        System.setProperty(LIBRARY_PATH_PROPERTY, newLibraryPath);
        // clearing sys_paths makes the class loader read java.library.path again
        try {
            // Clearing sys_paths makes the class loader reread the path. If the field is absent,
            // the exception is logged and only the property changes.
            Field field = ClassLoader.class.getDeclaredField("sys_paths");
            ReflectionHelper.setAccessible(field, true);
            field.set(null, null);
        } catch (Exception t) {
            ErrorLog.log(t);
        }
    }

    public interface ResultHandler {
        void handle(Object result) throws Exception;
    }

    /**
     * Wraps both attach setup failures and failed invocations so callers handle a single checked
     * type.
     */
    public static class AttachException extends Exception {
        public AttachException(Throwable cause) {
            super(cause);
        }

        public AttachException(String message) {
            super(message);
        }
    }

}
