/*
 * A servlet filter that keeps no state: init and destroy do nothing, and doFilter only hands each
 * request to the rest of the chain. Guice creates one instance of it per injector.
 */
package com.torrenex.server;

import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The filter WebServer maps to /test for integration tests; requests pass through it unchanged.
 */
@Singleton
public class TestControlFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
