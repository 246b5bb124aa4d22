/*
 * Logs one call at each of four log4j 1 levels, then prints the warning and error counts that the
 * agent loaded into this JVM recorded.
 */
package com.torrenex.agent.recording;

import com.torrenex.agent.Agent;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * A program that logs through log4j 1 and prints what the agent counted.
 */
public class LogApp {
    public static void main(String[] args) {
        // Gives log4j a console appender, so the log calls run through a configured logger.
        BasicConfigurator.configure();
        Logger log = Logger.getLogger("shop");
        log.info("started");
        log.warn("low stock");
        log.error("payment failed");
        log.fatal("out of memory");
        // Read in the same JVM as the agent, so the printed counts are the agent's own.
        LogRecorder counts = Agent.getInstance().getLogRecorder();
        System.out.println("warnings " + counts.getWarnings() + " errors " + counts.getErrors());
    }
}
