package com.torrenex.data.vmdata;

import java.io.Serializable;

/**
 * The current connection of an agent's VM to the server.
 */
public class Connection implements Serializable {

    private final VM vm;

    public Connection(VM vm) {
        this.vm = vm;
    }

    public VM getVm() {
        return vm;
    }
}
