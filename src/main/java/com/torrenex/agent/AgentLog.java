package com.torrenex.agent;

import com.torrenex.agent.base.util.logging.MetricCategory;

import java.io.File;
import java.io.PrintStream;

/**
 * The agent's log. Messages go to the standard error stream of the monitored VM with the prefix
 * "Torrenex> ", so that the program's own output stays as it is. Messages of a category and level
 * are written when the level is at most the verbosity (option {@code verbose}, 0 by default).
 */
public class AgentLog {
    private static final String PREFIX = "Torrenex> ";

    /**
     * Group of the agent's own threads.
     */
    public static final ThreadGroup threadGroup = new ThreadGroup("torrenex");

    private static volatile int verbosity = 0;
    private static volatile File directory;

    public static void setVerbosity(int verbosity) {
        AgentLog.verbosity = verbosity;
    }

    public static boolean isEnabled(MetricCategory category, int level) {
        return level <= verbosity;
    }

    /**
     * Writes a formatted message when its level is enabled; {@code user} messages name the category.
     */
    public static void log(MetricCategory category, int level, boolean user, String format, Object... args) {
        if (isEnabled(category, level)) {
            String message = String.format(format, args);
            if (message.endsWith("\n"))
                message = message.substring(0, message.length() - 1);
            write(user ? category + ": " + message : message);
        }
    }

    /**
     * Writes a message object as its text, a Throwable with its stack trace.
     */
    public static void log(MetricCategory category, int level, boolean user, Object message) {
        if (message instanceof Throwable) {
            if (isEnabled(category, level)) {
                error((Throwable) message);
            }
        } else {
            log(category, level, user, "%s", message);
        }
    }

    public static void log(String message) {
        write(message);
    }

    public static void log(Throwable t) {
        error(t);
    }

    public static void info(String message) {
        write(message);
    }

    public static void error(Throwable t) {
        synchronized (AgentLog.class) {
            PrintStream err = System.err;
            err.print(PREFIX);
            t.printStackTrace(err);
        }
    }

    public static void logError(Throwable t) {
        error(t);
    }

    private static void write(String message) {
        System.err.println(PREFIX + message);
    }

    /**
     * Directory of the agent's files: the option {@code logdir}, else {@code .torrenex/agent} in the
     * user's home directory.
     */
    public static File getDirectory() {
        File dir = directory;
        if (dir == null)
            dir = new File(new File(System.getProperty("user.home"), ".torrenex"), "agent");
        return dir;
    }

    public static void setDirectory(File directory) {
        AgentLog.directory = directory;
    }

    /**
     * Where files received from the server are kept.
     */
    public static File getCacheDir() {
        return new File(getDirectory(), "cache");
    }
}
