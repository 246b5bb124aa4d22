package com.torrenex.agent.base.control.snapshot;

import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.control.webservice.JdbcExtras;
import com.torrenex.agent.base.snapshot.ProbeReader;

/**
 * Target of a probe that the controller announced: it only carries the probe's meta data (and
 * for the JDBC probe its extra settings).
 */
public class ActionHandler implements Target {
    private final ProbeReader metaData;
    private final JdbcExtras extras;

    public ActionHandler(ProbeReader metaData, JdbcExtras extras) {
        this.metaData = metaData;
        this.extras = extras;
    }

    @Override
    public Object getMetaData() {
        return metaData;
    }

    public JdbcExtras getExtras() {
        return extras;
    }
}
