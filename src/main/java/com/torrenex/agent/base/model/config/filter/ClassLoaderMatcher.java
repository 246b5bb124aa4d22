package com.torrenex.agent.base.model.config.filter;

/**
 * Selects class loaders for which definitions apply or are excluded.
 */
public interface ClassLoaderMatcher {
}
