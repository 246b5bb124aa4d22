package com.torrenex.agent.base.util;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * The command that asks the native part to save a snapshot: the path of the file (UTF-8), then a
 * zero byte and 1 if the file is kept, 0 if it is a temporary one.
 */
public class SnapshotCommand {
    public static byte[] create(File file, boolean keep) {
        byte[] path = file.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
        byte[] command = new byte[path.length + 2];
        System.arraycopy(path, 0, command, 0, path.length);
        command[path.length] = 0;
        command[path.length + 1] = (byte) (keep ? 1 : 0);
        return command;
    }

    /**
     * The path in a command made by create.
     */
    public static String pathOf(byte[] command) {
        int end = 0;
        while (end < command.length && command[end] != 0) {
            end++;
        }
        return new String(command, 0, end, StandardCharsets.UTF_8);
    }
}
