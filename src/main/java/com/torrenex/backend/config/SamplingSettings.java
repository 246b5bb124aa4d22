package com.torrenex.backend.config;

import com.google.inject.Singleton;
import com.torrenex.backend.util.ChangeSet;
import com.torrenex.common.DatabaseRunner;
import com.torrenex.data.config.GlobalConfig;
import com.torrenex.data.config.GroupConfig;
import com.torrenex.data.user.AccessLevel;
import com.torrenex.data.vmdata.VmIdentifier;
import com.welneria.framework.lifecycle.PostConstructAware;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's global settings (retention periods, caps, SMTP) and the group configurations, kept
 * in the config database (tables global_config and group_config, each bean as XMLEncoder writes
 * it) and read at the server's start.
 */
@Singleton
public class SamplingSettings extends DatabaseRunner implements PostConstructAware {

    private GlobalConfig config = new GlobalConfig();
    /**
     * The group configurations by id; the root group's has id 0.
     */
    private final Map<Long, GroupConfig> groupConfigs = new HashMap<>();
    private final Map<VmIdentifier, Long> groupIds = new HashMap<>();

    @Override
    public synchronized void postConstruct() {
        execute(StorageArea.CONFIG, new DatabaseAction("error reading the configuration") {
            @Override
            public void run(Connection c) throws Exception {
                try (ResultSet rs = c.prepareStatement("SELECT content FROM global_config").executeQuery()) {
                    if (rs.next()) {
                        config = (GlobalConfig) decode(rs.getBytes(1));
                    }
                }
                try (ResultSet rs = c.prepareStatement("SELECT content FROM group_config").executeQuery()) {
                    while (rs.next()) {
                        GroupConfig groupConfig = (GroupConfig) decode(rs.getBytes(1));
                        groupConfigs.put(groupConfig.getId(), groupConfig);
                    }
                }
            }
        });
    }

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
     * Stores the changed and added group configurations under their ids and drops the removed ones,
     * in the config database as well, together with the global settings (which setupAdmin has set
     * before).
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
        execute(StorageArea.CONFIG, new DatabaseAction("error storing the configuration") {
            @Override
            public void run(Connection c) throws Exception {
                c.prepareStatement("DELETE FROM global_config").execute();
                PreparedStatement insert = c.prepareStatement("INSERT INTO global_config (content) VALUES (?)");
                insert.setBytes(1, encode(config));
                insert.execute();
                c.prepareStatement("DELETE FROM group_config").execute();
                insert = c.prepareStatement("INSERT INTO group_config (id, content) VALUES (?,?)");
                for (GroupConfig groupConfig : groupConfigs.values()) {
                    insert.setLong(1, groupConfig.getId());
                    insert.setBytes(2, encode(groupConfig));
                    insert.execute();
                }
            }
        });
    }

    private static byte[] encode(Object bean) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(out)) {
            encoder.writeObject(bean);
        }
        return out.toByteArray();
    }

    private static Object decode(byte[] xml) {
        try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml))) {
            return decoder.readObject();
        }
    }
}
