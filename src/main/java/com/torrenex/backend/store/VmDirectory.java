package com.torrenex.backend.store;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.connection.AgentListener;
import com.torrenex.connection.AgentMessages;
import com.torrenex.connection.ProfilerConfig;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.vm.VmRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tree of VMs and groups the server knows, and the current agent connections.
 */
@Singleton
public class VmDirectory implements AgentListener.ConnectionListener {

    @Inject
    private VmRegistry vmRegistry;

    @Inject
    private AgentMessages agentMessages;

    private final Map<ProfilerConfig, Connection> connections = new ConcurrentHashMap<>();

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
     * The agents connected now, with their VMs.
     */
    public Iterable<Connection> getConnections() {
        return Collections.unmodifiableCollection(connections.values());
    }

    /**
     * An agent's primary connection: its VM is registered under the name the agent reports, and
     * what the agent sends is stored for that VM.
     */
    @Override
    public void connected(ProfilerConfig connection) {
        VM vm = vmRegistry.register(connection.getInfo().getVmName());
        connection.setRequestHandler(agentMessages.forVm(vm));
        connections.put(connection, new Connection(vm));
    }

    @Override
    public void disconnected(ProfilerConfig connection) {
        connections.remove(connection);
    }
}
