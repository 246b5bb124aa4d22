/*
 * Guice module that binds the server's named constants: directories, ports, HTTPS, SSL and
 * keystore options, and the integrationTest and demo flags. It also maps ServerController to
 * ServerMain. Subclasses decide the snapshot directory through getSnapshotDirectory, which
 * configure calls while it builds the bindings.
 */
package com.torrenex.server;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;
import com.torrenex.common.Settings;
import com.torrenex.server.core.ServerController;

import java.io.File;

/**
 * Defines the constant bindings defined for guice injected parameters.
 */
public abstract class ServerConfigModule extends AbstractModule {

  protected void configure() {
    // Each value is read from Settings once, when configure runs, and bound as a fixed instance,
    // so later changes to Settings do not reach injected parameters.
    bind(File.class).annotatedWith(Names.named("dataDirectory")).toInstance(Settings.getDataDirectory());
    bind(File.class).annotatedWith(Names.named("agentDirectory")).toInstance(new File(Settings.getInstallDirectory(), "agent"));
    bind(File.class).annotatedWith(Names.named("snapshotDirectory")).toInstance(getSnapshotDirectory());
    bind(int.class).annotatedWith(Names.named("remoteServerPort")).toInstance(Settings.getInt("remoteServerPort", 1099));
    bind(int.class).annotatedWith(Names.named("httpPort")).toInstance(Settings.getInt("httpPort", 8020));
    bind(int.class).annotatedWith(Names.named("healthCheckPort")).toInstance(Settings.getInt("healthCheckPort", 0));
    bind(int.class).annotatedWith(Names.named("vmPort")).toInstance(Settings.getInt("vmPort", 8847));
    bind(boolean.class).annotatedWith(Names.named("useHttps")).toInstance(Settings.getBoolean("useHttps", false));
    bind(boolean.class).annotatedWith(Names.named("vmUseSsl")).toInstance(Settings.getBoolean("vmUseSsl", false));
    bind(String.class).annotatedWith(Names.named("keystoreName")).toInstance(Settings.getString("keystoreName", ""));
    bind(String.class).annotatedWith(Names.named("keystorePassword")).toInstance(Settings.getPassword("keystorePassword", ""));

    // Guice rejects two bindings for the same key in one injector, so this false flag and another
    // module's integrationTest binding cannot coexist there.
    bind(boolean.class).annotatedWith(Names.named("integrationTest")).toInstance(Boolean.FALSE);
    bind(boolean.class).annotatedWith(Names.named("demo")).toInstance(Boolean.FALSE);

    // Anything that injects ServerController receives a ServerMain built by Guice.
    bind(ServerController.class).to(ServerMain.class);
  }

  /**
   * Called only from configure, and its result is bound as the named snapshotDirectory file.
   */
  protected abstract File getSnapshotDirectory();
}
