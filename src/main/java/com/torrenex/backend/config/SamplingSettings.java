package com.torrenex.backend.config;

import com.google.inject.Singleton;
import com.torrenex.backend.util.ChangeSet;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.VmIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's global settings (retention periods, caps, SMTP).
 */
@Singleton
public class SamplingSettings {

    private final GlobalConfig config = new GlobalConfig();
    /**
     * The group configurations by id; the root group's has id 0.
     */
    private final Map<Long, GroupConfig> groupConfigs = new HashMap<>();
    private final Map<VmIdentifier, Long> groupIds = new HashMap<>();

    /**
     * The settings in force; one instance serves every caller, whatever the flag.
     */
    public GlobalConfig getConfig(boolean copy) {
        return config;
    }

    /**
     * A copy of the group's configuration, to be changed and handed to applyChanges. Only the root
     * group has one so far (a new, empty one at first).
     */
    public synchronized GroupConfig getGroupConfig(VmIdentifier identifier) {
        Long id = groupIds.computeIfAbsent(identifier, i -> (long) groupIds.size());
        GroupConfig stored = groupConfigs.computeIfAbsent(id, i -> {
            GroupConfig config = new GroupConfig();
            config.setId(i);
            return config;
        });
        GroupConfig copy = new GroupConfig();
        com.welneria.framework.listener.PropertyCopier.copy(stored, copy, java.util.Collections.emptyList());
        return copy;
    }

    /**
     * Stores the changed and added group configurations under their ids and drops the removed ones.
     */
    public synchronized void applyChanges(ChangeSet<GroupConfig> changes, AccessLevel accessLevel, List<String> messages) {
        for (GroupConfig config : changes.getChanged()) {
            groupConfigs.put(config.getId(), config);
        }
        for (Object config : changes.getAdded()) {
            groupConfigs.put(((GroupConfig) config).getId(), (GroupConfig) config);
        }
        for (Object config : changes.getRemoved()) {
            groupConfigs.remove(((GroupConfig) config).getId());
        }
    }
}
