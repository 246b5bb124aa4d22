package com.torrenex.backend.store;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.vm.VmRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The tree of VMs and groups the server knows, and the current agent connections.
 */
@Singleton
public class VmDirectory {

    @Inject
    private VmRegistry vmRegistry;

    public Collection<VM> getAllNodes() {
        return vmRegistry.getAllVms();
    }

    public VM getRootGroup() {
        return vmRegistry.getRootVm();
    }

    public Iterable<VM> getPoolMembers(VM pool) {
        List<VM> members = new ArrayList<>();
        for (VM vm : vmRegistry.getAllVms()) {
            if (vm.getType() == VmType.POOLED && vm.getParentId() == pool.getId()) {
                members.add(vm);
            }
        }
        return members;
    }

    /**
     * No agent connects to this server yet.
     */
    public Iterable<Connection> getConnections() {
        return Collections.emptyList();
    }
}
