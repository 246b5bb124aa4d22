package com.torrenex.agent.base.api.probe.interceptor;

/**
 * Something a probe context is built around: it hands out its meta data.
 */
public interface Target {
    Object getMetaData();
}
