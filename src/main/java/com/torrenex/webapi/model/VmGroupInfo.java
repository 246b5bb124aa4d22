package com.torrenex.webapi.model;

/**
 * A VM group as the REST API lists it.
 */
public class VmGroupInfo {

    public final String name;
    public final boolean pool;

    public VmGroupInfo(String name, boolean pool) {
        this.name = name;
        this.pool = pool;
    }
}
