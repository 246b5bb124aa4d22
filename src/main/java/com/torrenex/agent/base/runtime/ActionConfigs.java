package com.torrenex.agent.base.runtime;

import com.torrenex.agent.base.control.ConfigurationElement;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Helpers to read the agent's config elements, the per-probe configuration registered by name,
 * and the files the agent writes.
 */
public class ActionConfigs {
    private static final Map<String, ConfigurationElement> probeConfigs = new ConcurrentHashMap<>();
    private static final List<File> trackedFiles = new CopyOnWriteArrayList<>();

    /**
     * The child with that name, or an empty element if there is none.
     */
    public static TriggerConfig getChild(TriggerConfig config, String name) {
        TriggerConfig child = config == null ? null : config.getChild(name);
        return child == null ? new TriggerConfig(name) : child;
    }

    public static TriggerConfig read(TriggerConfig config, String name) {
        return getChild(config, name);
    }

    public static TriggerConfig getProbes(TriggerConfig config, String name) {
        return getChild(config, name);
    }

    /**
     * The text of the child with that name, or null.
     */
    public static String getText(TriggerConfig config, String name) {
        TriggerConfig child = config == null ? null : config.getChild(name);
        return child == null ? null : child.getText();
    }

    public static void registerProbe(String name, ConfigurationElement element) {
        probeConfigs.put(name, element);
    }

    public static ConfigurationElement forProbe(String name) {
        return probeConfigs.get(name);
    }

    public static void trackFile(File file) {
        trackedFiles.add(file);
    }

    public static List<File> getTrackedFiles() {
        return trackedFiles;
    }
}
