package com.torrenex.server.vm;

import com.google.inject.Singleton;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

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
    private final AtomicLong nextId = new AtomicLong(ROOT_ID);

    public VmRegistry() {
        vms.put(ROOT_ID, rootVm);
    }

    public VM getRootVm() {
        return rootVm;
    }

    /**
     * The VM a view shows when none is chosen: the root group, that is the whole server.
     */
    public VM getDefaultVm() {
        return rootVm;
    }

    /**
     * The VMs and groups directly below a group.
     */
    public List<VM> childrenOf(VM group) {
        List<VM> children = new ArrayList<>();
        for (VM vm : vms.values()) {
            if (vm.getParentId() == group.getId() && vm != rootVm) {
                children.add(vm);
            }
        }
        return children;
    }

    /**
     * Null if no VM or group has this identifier.
     */
    public VM getVmByIdentifier(VmIdentifier identifier) {
        for (VM vm : vms.values()) {
            if (vm.getQualifiedIdentifier().equals(identifier)) {
                return vm;
            }
        }
        return null;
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

    public VM getVm(long id) {
        return findVm(id);
    }

    /**
     * The VM a call site belongs to: call sites carry the VM id next to their site id.
     */
    public VM getVm(SpanContext callSite) {
        return findVm(callSite.getCallId());
    }

    public VM getVmForCallSite(SpanContext callSite) {
        return getVm(callSite);
    }

    public void add(VM vm) {
        vms.put(vm.getId(), vm);
        nextId.accumulateAndGet(vm.getId(), Math::max);
    }

    /**
     * The VM of an agent that reports under this hierarchy path ("group/sub/name"); it and the
     * groups above it are created when they are not known yet.
     */
    public synchronized VM register(String hierarchyPath) {
        VM parent = rootVm;
        int index = -1;
        while ((index = hierarchyPath.indexOf(VM.SEPARATOR, index + 1)) > 0) {
            parent = findOrAdd(VmType.GROUP, hierarchyPath.substring(0, index), parent);
        }
        return findOrAdd(VmType.NAMED, hierarchyPath, parent);
    }

    private VM findOrAdd(VmType type, String hierarchyPath, VM parent) {
        VM vm = getVmByIdentifier(new VmIdentifier(hierarchyPath, type));
        if (vm == null) {
            vm = new VM(type, nextId.incrementAndGet(), parent.getId(), hierarchyPath, "");
            add(vm);
        }
        return vm;
    }
}
