/*
 * Holds one boolean setting, true until the setter changes it. Neither accessor has any other
 * effect.
 */
package com.torrenex.agent.base.control.webservice;

/**
 * Extra settings of the JDBC probe.
 */
public class JdbcExtras {
    private boolean recordPreparedStatements = true;

    public boolean isRecordPreparedStatements() {
        return recordPreparedStatements;
    }

    public void setRecordPreparedStatements(boolean value) {
        recordPreparedStatements = value;
    }
}
