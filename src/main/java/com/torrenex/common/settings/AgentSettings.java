package com.torrenex.common.settings;

import com.google.inject.Singleton;
import com.torrenex.common.Config;

/**
 * Server-wide settings for the data shown to clients. In dev mode (config key "devMode") only data
 * younger than {@link #DEV_MODE_MAX_AGE} is shown.
 */
@Singleton
public class AgentSettings {
	public static final long DEV_MODE_MAX_AGE = 24L * 60 * 60 * 1000;

	public boolean isDevMode() {
		return Config.getBoolean("devMode", false);
	}
}
