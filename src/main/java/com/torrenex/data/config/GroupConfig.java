package com.torrenex.data.config;

import com.torrenex.agent.config.base.AbstractXmlBean;

/**
 * The configuration of a VM group; the root group's one is set up with the first admin.
 */
public class GroupConfig extends AbstractXmlBean {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
