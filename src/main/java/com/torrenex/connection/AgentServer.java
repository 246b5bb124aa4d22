/*
 * start creates an AgentListener, with a TLS context or without one, and announces its connect and
 * disconnect events to every registered listener. The handler given to the listener reads the
 * volatile requestHandler on each message. Because of that, setRequestHandler takes effect even
 * after start, and messages that arrive while no handler is set are not handled. start, stop and
 * getPort synchronize on this instance. The pool survives stop and is handed to each new listener.
 */
package com.torrenex.connection;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The server's side of the agent connections: listens on vmPort (TLS when vmUseSsl, with the
 * keystore the web server uses: keystoreName, else web.pkcs12 in the data directory, else the
 * generated self_signed.ks) and tells its listeners about connected and disconnected agents.
 */
@Singleton
public class AgentServer implements AgentListener.ConnectionListener {
	private static final Logger LOG = LoggerFactory.getLogger(AgentServer.class);
	private static final String DEFAULT_KEYSTORE = "web.pkcs12";
	private static final String SELF_SIGNED_KEYSTORE = "self_signed.ks";
	/**
	 * Replaces keystorePassword whenever the self-signed store is chosen, including when
	 * keystoreName names it explicitly.
	 */
	private static final String SELF_SIGNED_PASSWORD = "torrenex";

	private final int vmPort;
	private final boolean vmUseSsl;
	private final String keystoreName;
	private final String keystorePassword;
	private final KeystoreLocator keystoreLocator;
	private final ConnectionPool pool = new ConnectionPool();
	/**
	 * Copy-on-write lets connected and disconnected iterate while other threads add listeners.
	 */
	private final List<AgentListener.ConnectionListener> listeners = new CopyOnWriteArrayList<AgentListener.ConnectionListener>();
	private volatile ProfilerConfig.RequestHandler requestHandler;
	private AgentListener listener;

	@Inject
	public AgentServer(@Named("vmPort") int vmPort, @Named("vmUseSsl") boolean vmUseSsl, @Named("keystoreName") String keystoreName,
			@Named("keystorePassword") String keystorePassword, KeystoreLocator keystoreLocator) {
		this.vmPort = vmPort;
		this.vmUseSsl = vmUseSsl;
		this.keystoreName = keystoreName;
		this.keystorePassword = keystorePassword;
		this.keystoreLocator = keystoreLocator;
	}

	public void addConnectionListener(AgentListener.ConnectionListener connectionListener) {
		listeners.add(connectionListener);
	}

	/**
	 * Receives the messages that agents send on their own (for example sample data).
	 */
	public void setRequestHandler(ProfilerConfig.RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	public ConnectionPool getPool() {
		return pool;
	}

	public synchronized void start() throws Exception {
		listener = new AgentListener(vmPort, vmUseSsl ? createSslContext() : null, pool, this,
				(command, id, request, properties) -> {
					ProfilerConfig.RequestHandler handler = requestHandler;
					if (handler != null) {
						handler.handle(command, id, request, properties);
					}
				});
		listener.start();
	}

	/**
	 * @return the port agents connect to, -1 when not started
	 */
	public synchronized int getPort() {
		return listener != null ? listener.getLocalPort() : -1;
	}

	public synchronized void stop() {
		if (listener != null) {
			listener.stop();
			listener = null;
		}
	}

	@Override
	public void connected(ProfilerConfig connection) {
		for (AgentListener.ConnectionListener connectionListener : listeners) {
			connectionListener.connected(connection);
		}
	}

	@Override
	public void disconnected(ProfilerConfig connection) {
		// getInfo is already filled here, because AgentListener sets the close listener only after
		// the handshake has succeeded.
		LOG.info("agent disconnected: " + connection.getInfo().getAddress());
		for (AgentListener.ConnectionListener connectionListener : listeners) {
			connectionListener.disconnected(connection);
		}
	}

	private SSLContext createSslContext() throws Exception {
		String name = keystoreName;
		String password = keystorePassword;
		// With an empty name, web.pkcs12 is used if it exists. Otherwise self_signed.ks is used
		// with the fixed password, and it is created if its file is missing.
		if (name.isEmpty()) {
			name = keystoreLocator.getFile(DEFAULT_KEYSTORE).exists() ? DEFAULT_KEYSTORE : SELF_SIGNED_KEYSTORE;
		}
		File file = keystoreLocator.getFile(name);
		if (name.equals(SELF_SIGNED_KEYSTORE)) {
			password = SELF_SIGNED_PASSWORD;
			// The store is generated only when its file is absent, so an existing one is reused on
			// later starts.
			if (!file.isFile()) {
				keystoreLocator.createSelfSignedKeystore(file);
			}
		}
		// A name ending in .pkcs12, .pkcs or .pfx loads as PKCS12; any other name, self_signed.ks
		// included, loads as JKS.
		KeyStore keyStore = KeyStore.getInstance(name.endsWith(".pkcs12") || name.endsWith(".pkcs") || name.endsWith(".pfx") ? "PKCS12" : "JKS");
		try (InputStream in = new FileInputStream(file)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// The same password unlocks both the store and its key entries.
		keyManagerFactory.init(keyStore, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are supplied; the null trust managers and null random source select
		// the provider's defaults.
		context.init(keyManagerFactory.getKeyManagers(), null, null);
		LOG.info("Agent connections use TLS with keystore " + file.getAbsolutePath());
		return context;
	}
}
