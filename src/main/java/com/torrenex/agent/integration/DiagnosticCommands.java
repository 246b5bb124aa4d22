package com.torrenex.agent.integration;

import java.lang.management.ManagementFactory;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Runs diagnostic commands of this VM through the DiagnosticCommand MBean
 * (com.sun.management:type=DiagnosticCommand, JDK 8 and later). Operation names are the MBean's,
 * such as gcClassHistogram, threadPrint or jvmtiAgentLoad; each takes the command's arguments as
 * one String array.
 */
class DiagnosticCommands {
    private static final String MBEAN_NAME = "com.sun.management:type=DiagnosticCommand";

    /**
     * True when the MBean is there and has all the given operations.
     */
    static boolean isSupported(String[] operations) {
        try {
            MBeanOperationInfo[] infos = server().getMBeanInfo(new ObjectName(MBEAN_NAME)).getOperations();
            for (String operation : operations) {
                boolean found = false;
                for (MBeanOperationInfo info : infos) {
                    if (info.getName().equals(operation)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns the command's output text.
     */
    static String execute(String operation, String[] arguments) throws Exception {
        Object result = server().invoke(new ObjectName(MBEAN_NAME), operation, new Object[] {arguments},
                new String[] {String[].class.getName()});
        return result == null ? "" : result.toString();
    }

    private static MBeanServer server() {
        return ManagementFactory.getPlatformMBeanServer();
    }
}
