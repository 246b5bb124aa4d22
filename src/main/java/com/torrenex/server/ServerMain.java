/*
 * Starts and stops the server. main gets ServerMain from the injector that createInjector builds,
 * adds a shutdown hook and exits with status 1 when start returns false. start runs in a fixed
 * order: database properties, data directory, database, the deferred post-construct callbacks,
 * default filter sets, web server, metrics, RMI export and finally the agent listener. The fields
 * are filled as start reaches each component, and shutdown stops only the non-null ones. Because
 * shutdown is synchronized and guarded by shuttingDown, the hook and an explicit call stop
 * everything only once.
 */
package com.torrenex.server;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;
import com.torrenex.backend.event.ModificationNotifier;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.backend.store.VmDirectory;
import com.torrenex.common.Settings;
import com.torrenex.connection.AgentServer;
import com.torrenex.database.DatabaseManager;
import com.torrenex.database.DefaultFilterSetInstaller;
import com.torrenex.server.api.ActiveRegistry;
import com.torrenex.server.api.ServerSession;
import com.torrenex.server.core.ConnectionRegistry;
import com.torrenex.server.core.RmiModule;
import com.torrenex.server.core.ServerFacade;
import com.torrenex.server.core.ServerController;
import com.torrenex.transaction.view.TransactionCursorProvider;
import com.torrenex.webapi.FacadeRegistry;
import com.torrenex.webapi.MonitoringFacade;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's start: builds the injector, starts the database, runs the post-construct step and
 * starts the web server; shutdown() or the shutdown hook stops them again.
 */
@Singleton
public class ServerMain implements ServerController {

    public static final Logger LOGGER = LoggerFactory.getLogger("com.torrenex.server");

    private final Injector injector;
    private final PostConstructListener postConstructListener;
    private DatabaseManager databaseManager;
    private WebServer webServer;
    private ServerFacade serverFacade;
    private AgentServer agentServer;
    private volatile boolean shuttingDown;

    @Inject
    ServerMain(Injector injector, PostConstructListener postConstructListener) {
        this.injector = injector;
        this.postConstructListener = postConstructListener;
    }

    public static void main(String[] args) {
        ServerMain server = createInjector().getInstance(ServerMain.class);
        // The hook also runs after a failed start or after System.exit(1); shutdown then skips
        // whatever was never assigned.
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown, "shutdown"));
        if (!server.start()) {
            LOGGER.error("The server could not be started.");
            System.exit(1);
        }
    }

    /**
     * The injector of the server: the configured constants plus the bindings of the server itself,
     * with the given modules overriding them (tests pass IntegrationTestModule).
     */
    public static Injector createInjector(Module... overrides) {
        // The same listener object is bound as an instance and registered as a type listener, so
        // ServerMain receives the listener that has been collecting PostConstructAware objects
        // since the injector was built.
        PostConstructListener postConstructListener = new PostConstructListener();
        Module server = new AbstractModule() {
            @Override
            protected void configure() {
                bind(PostConstructListener.class).toInstance(postConstructListener);
                bindListener(Matchers.any(), postConstructListener);
                bind(MonitoringFacade.class).to(FacadeRegistry.MonitoringFacadeImpl.class);
                bind(ActiveRegistry.class).to(ConnectionRegistry.class);
                bind(ModificationNotifier.class).to(ConnectionRegistry.class);
                bind(CursorProvider.class).to(TransactionCursorProvider.class);
            }
        };
        // Bindings in the given modules replace those of the three base modules; with no arguments
        // the base bindings are used unchanged.
        return Guice.createInjector(com.google.inject.util.Modules.override(new SnapshotDirectoryModule(), server, new RmiModule()).with(overrides));
    }

    /**
     * Returns false when the database does not start; nothing else is started then.
     */
    public boolean start() {
        LOGGER.info("Starting Torrenex server");
        if (!DatabaseManager.initProperties()) {
            return false;
        }
        // The data directory of a new installation is created here; the database and the web
        // server create only single levels below it.
        File dataDirectory = Settings.getDataDirectory();
        // mkdirs returns false for a directory that already exists, so the isDirectory test keeps
        // an existing directory from counting as a failure.
        if (!dataDirectory.isDirectory() && !dataDirectory.mkdirs()) {
            LOGGER.error("Could not create the data directory " + dataDirectory);
            return false;
        }
        DatabaseManager database = injector.getInstance(DatabaseManager.class);
        if (!database.start(injector)) {
            return false;
        }
        // Assigned only after the database has started, so shutdown skips the database and
        // LiveHistory when start stopped before this point.
        databaseManager = database;
        // Objects injected so far get postConstruct() now that the database runs; objects injected
        // later get it at once.
        postConstructListener.start();
        injector.getInstance(DefaultFilterSetInstaller.class).installDefaults();
        webServer = injector.getInstance(WebServer.class);
        webServer.start();
        injector.getInstance(com.torrenex.server.metrics.ServerMetrics.class).start();
        serverFacade = injector.getInstance(ServerFacade.class);
        // On a failed export start returns false and leaves the web server and database running;
        // main then exits, and the shutdown hook stops them.
        if (!serverFacade.export()) {
            return false;
        }
        AgentServer agents = injector.getInstance(AgentServer.class);
        agents.addConnectionListener(injector.getInstance(VmDirectory.class));
        agents.addConnectionListener(injector.getInstance(com.torrenex.server.history.LiveHistory.class));
        // The LiveHistory settings are read from the "config" entry below the data directory.
        injector.getInstance(com.torrenex.server.history.LiveHistory.class).loadSettings(new File(dataDirectory, "config"));
        // Failing to listen for agents is logged but not fatal, and start still returns true;
        // agentServer stays null, so shutdown does not stop it.
        try {
            agents.start();
            agentServer = agents;
        } catch (Exception e) {
            LOGGER.error("Could not listen for agents", e);
        }
        com.torrenex.profiling.SelfProfiling.start(dataDirectory);
        LOGGER.info("Torrenex server started");
        return true;
    }

    @Override
    public synchronized void shutdown() {
        // A second call, such as the hook after an explicit shutdown, returns at once.
        if (shuttingDown) {
            return;
        }
        shuttingDown = true;
        LOGGER.info("Shutting down Torrenex server");
        // Stop order: the RMI export first, then the agent listener and the web server, and the
        // database last.
        if (serverFacade != null) {
            serverFacade.unexport();
        }
        if (agentServer != null) {
            agentServer.stop();
        }
        if (webServer != null) {
            webServer.stop();
        }
        if (databaseManager != null) {
            // LiveHistory is stopped before the database shuts down.
            injector.getInstance(com.torrenex.server.history.LiveHistory.class).stop();
            databaseManager.shutdown();
        }
    }

    @Override
    public boolean isShuttingDown() {
        // shuttingDown is volatile, so this read sees the latest value without taking the lock
        // that shutdown holds.
        return shuttingDown;
    }

    /**
     * The server object of the RMI clients; null until the server has started.
     */
    @Override
    public ServerSession getServer() {
        return serverFacade;
    }
}
