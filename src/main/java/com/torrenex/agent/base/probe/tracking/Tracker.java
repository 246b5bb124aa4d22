package com.torrenex.agent.base.probe.tracking;

import com.torrenex.agent.base.snapshot.ProbeData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Probe commands for probe ids that are not registered (yet): the last command per id is kept,
 * so a probe added later can apply it.
 */
public class Tracker {
    /**
     * A stored command: tracking data, or the enter/exit/environment switches.
     */
    public static class Command {
        public final ProbeData data;
        public final boolean enter;
        public final boolean exit;
        public final boolean flag;

        Command(ProbeData data, boolean enter, boolean exit, boolean flag) {
            this.data = data;
            this.enter = enter;
            this.exit = exit;
            this.flag = flag;
        }
    }

    private static final Map<String, Command> commands = new ConcurrentHashMap<>();

    public static void track(String id, ProbeData data, boolean methodExit, boolean more) {
        commands.put(id, new Command(data, methodExit, more, false));
    }

    public static void track(String id, boolean enter, boolean exit, boolean warn) {
        commands.put(id, new Command(null, enter, exit, warn));
    }

    public static Command get(String id) {
        return commands.get(id);
    }

    public static void reset() {
        commands.clear();
    }
}
