package com.torrenex.server.vm;

import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.VM;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The VMs and groups the server knows, by id; the root group always exists.
 */
@Singleton
public class VmRegistry {

    public static final Logger DATA_LOGGER = LoggerFactory.getLogger("com.torrenex.data");
    public static final Logger INTERNAL_LOGGER = LoggerFactory.getLogger("com.torrenex.internal");

    /**
     * Id 0 stands for "no VM" in stored rows, so the root group has id 1.
     */
    public static final long ROOT_ID = 1;

    private final VM rootVm = new VM(VmType.GROUP, ROOT_ID, 0, "", "");
    private final Map<Long, VM> vms = new ConcurrentHashMap<>();

    public VmRegistry() {
        vms.put(ROOT_ID, rootVm);
    }

    public VM getRootVm() {
        return rootVm;
    }

    public Collection<VM> getAllVms() {
        return Collections.unmodifiableCollection(vms.values());
    }

    /**
     * Null for an unknown id.
     */
    public VM findVm(long id) {
        return vms.get(id);
    }
}
