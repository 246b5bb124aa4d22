package com.torrenex.agent.base.util;

import java.nio.charset.StandardCharsets;

/**
 * Turns a path handed over as UTF-8 bytes into a file name.
 */
public class PathResolver {
    public static String resolve(byte[] path) {
        return path == null ? null : new String(path, StandardCharsets.UTF_8);
    }
}
