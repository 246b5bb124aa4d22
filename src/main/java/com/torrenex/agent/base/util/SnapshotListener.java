package com.torrenex.agent.base.util;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Told about every snapshot file that was saved.
 */
public class SnapshotListener {
    public interface Listener {
        void saved(File file);
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static volatile File lastSaved;

    public static void addListener(Listener l) {
        listeners.add(l);
    }

    public static File getLastSaved() {
        return lastSaved;
    }

    public static void snapshotSaved(File file) {
        lastSaved = file;
        for (Listener l : listeners) {
            l.saved(file);
        }
    }
}
