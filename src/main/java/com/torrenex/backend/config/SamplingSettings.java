package com.torrenex.backend.config;

import com.google.inject.Singleton;
import com.torrenex.data.config.GlobalConfig;

/**
 * The server's global settings (retention periods, caps, SMTP).
 */
@Singleton
public class SamplingSettings {

    private final GlobalConfig config = new GlobalConfig();

    /**
     * The settings in force; one instance serves every caller, whatever the flag.
     */
    public GlobalConfig getConfig(boolean copy) {
        return config;
    }
}
