package com.torrenex.backend;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loggers of the server's backend.
 */
public class Loggers {

    public static final Logger SERVER = LoggerFactory.getLogger("com.torrenex.server");
}
