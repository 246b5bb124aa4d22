package com.torrenex.data.dashboard;

import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the dashboard's group tree: data summed over the group, the data of the VMs directly
 * in it and its sub-groups. The data is a new instance of the given class.
 */
public class Group<T> implements Serializable {
    private final Class<?> dataClass;
    private final VmIdentifier identifier;
    private final T data;
    private final Map<VmIdentifier, Group<T>> children = new LinkedHashMap<>();
    private final Map<VM, T> vmDataMap = new LinkedHashMap<>();

    /**
     * @param identifier null for the root group
     */
    @SuppressWarnings("unchecked")
    public Group(Class<?> dataClass, VmIdentifier identifier) {
        this.dataClass = dataClass;
        this.identifier = identifier;
        try {
            this.data = (T) dataClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(dataClass.getName(), e);
        }
    }

    public VmIdentifier getIdentifier() {
        return identifier;
    }

    public T getData() {
        return data;
    }

    public Group<T> getOrCreateGroupChild(VmIdentifier childIdentifier) {
        return children.computeIfAbsent(childIdentifier, i -> new Group<>(dataClass, i));
    }

    public Map<VmIdentifier, Group<T>> getChildren() {
        return children;
    }

    public Map<VM, T> getVmDataMap() {
        return vmDataMap;
    }
}
