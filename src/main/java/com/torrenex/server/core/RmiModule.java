/*
 * Binds the RMI server side for Guice. The server session and server access interfaces both map to
 * ServerFacade, a singleton, so they share one instance, and sessions come from
 * DemoSessionFactory.
 */
package com.torrenex.server.core;

import com.google.inject.AbstractModule;
import com.torrenex.server.api.ServerAccess;
import com.torrenex.server.api.ServerSession;
import com.torrenex.server.core.demo.DemoSessionFactory;
import com.torrenex.server.core.demo.SessionFactory;

/**
 * The bindings of client access over RMI.
 */
public class RmiModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(ServerSession.class).to(ServerFacade.class);
        bind(ServerAccess.class).to(ServerFacade.class);
        bind(SessionFactory.class).to(DemoSessionFactory.class);
    }
}
