package com.torrenex.agent.base.instrumentation.interceptors;

import com.torrenex.agent.base.control.AbstractInterceptor;

/**
 * The target of the HBase probe; it adds no interceptions of its own.
 */
public class HbaseInterceptor extends AbstractInterceptor {
    public HbaseInterceptor() {
    }
}
