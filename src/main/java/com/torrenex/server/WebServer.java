/*
 * Builds and runs the embedded Jetty servers. The main server listens on the HTTP port and serves
 * the packaged web application behind gzip compression, optional static help directories and,
 * optionally, the REST API. There is also an optional health-check server and an optional separate
 * API server. The constructor does all the wiring: it picks plain HTTP or HTTPS from the keystore
 * settings and shares one SSL context factory and one base HTTP configuration between the main and
 * API connectors. Nothing listens until start is called, and start and stop handle the main server
 * first, then the health-check server, then the API server.
 */
package com.torrenex.server;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.install4j.runtime.launcher.Launcher;
import com.torrenex.common.Config;
import com.torrenex.common.security.PasswordHasher;
import com.torrenex.connection.KeystoreLocator;
import com.torrenex.webapi.RestApplication;
import com.torrenex.webapi.FacadeRegistry;
import com.torrenex.webapi.MonitoringFacade;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.server.ServerContainer;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.glassfish.jersey.servlet.ServletContainer;
import org.slf4j.Logger;

public class WebServer {

	public static final Logger logger = ServerMain.LOGGER;

	private static final String selfSignedKeystore = "self_signed.ks";

	private static final String defaultKeystoreName = "web.pkcs12";

	/**
	 * Port of the main server; the constructor replaces any value outside 1..65535 with 8020.
	 */
	private int httpPort;

	/**
	 * Taken from the apiPort setting: 0 means no API, a value equal to httpPort puts the API on
	 * the main server under /api, and any other value gets its own server.
	 */
	private int apiPort;

	private KeystoreLocator keystoreLocator;

	private final Server server;

	/**
	 * Null unless the API runs on its own port.
	 */
	private Server apiServer;

	/**
	 * Null when the health-check port is 0 or less.
	 */
	private Server healthCheckServer;

	/**
	 * Comma-separated lists, read once when the class loads; they are split on commas but not
	 * trimmed before going to the SSL factory.
	 */
	private static final String excludedProtocols = Config.getString("webExcludedProtocols", null);

	private static final String excludedCipherSuites = Config.getString("webExcludedCipherSuites", null);

	/**
	 * Registers the monitoring facade in FacadeRegistry, then builds every server and handler; no
	 * server is started here.
	 */
	@Inject
	public WebServer(@Named("httpPort") int port, @Named("useHttps") boolean useHttps, @Named("healthCheckPort") int healthCheckPort,
		@Named("keystoreName") String keystoreName, @Named("keystorePassword") String keystorePassword,
		KeystoreLocator keystoreLocator, MonitoringFacade monitoringFacade, TestControlFilter testControlFilter,
		@Named("integrationTest") boolean integrationTest) throws IOException, ServletException {
		this.httpPort = port;
		this.keystoreLocator = keystoreLocator;
		FacadeRegistry.setInstance(monitoringFacade);
		// Example: a configured port of 0 or 70000 logs an error and the server listens on 8020.
		if (httpPort <= 0 || httpPort >= 65536) {
			logger.error("The web server port " + httpPort + " is invalid. Using 8020 instead.");
			httpPort = 8020;
		}
		if (isReverseProxy()) {
			logger.info("Setting up web server for reverse proxy");
		}
		server = new Server();

		// The reverse-proxy customizer, when enabled, is added to this base configuration before
		// any connector is built, so every connector made from it gets it.
		HttpConfiguration http_config = new HttpConfiguration();
		configureReverseProxy(http_config);

		// A null factory means plain HTTP, either because HTTPS is off or because no usable
		// keystore was found.
		SslContextFactory sslContextFactory = useHttps ? createSslContextFactory(keystoreName, keystorePassword, keystoreLocator) : null;

		ServerConnector connector;
		if (sslContextFactory == null) {
			connector = new ServerConnector(server, new ConnectionFactory[] { new HttpConnectionFactory(http_config) });
		}
		else {
			// This is the same object as http_config, not a copy, so the secure-request customizer
			// also lands in the base configuration that the API server copies later.
			HttpConfiguration https_config = http_config;
			https_config.addCustomizer(new SecureRequestCustomizer());
			// TLS is unwrapped first and the decrypted bytes go to the HTTP/1.1 factory named as
			// the next protocol.
			connector = new ServerConnector(server, new ConnectionFactory[] { new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()), new HttpConnectionFactory(https_config) });
		}
		connector.setPort(httpPort);
		server.addConnector(connector);

		// The health-check server answers every path with 200 and the text Alive, whatever the
		// main server's handlers do.
		if (healthCheckPort > 0) {
			healthCheckServer = new Server(healthCheckPort);
			healthCheckServer.setHandler(new AbstractHandler() {

				@Override
				public void handle(String target, Request baseRequest, HttpServletRequest request,
						HttpServletResponse response) throws IOException, ServletException {
					response.setContentType("text/html;charset=utf-8");
					response.setStatus(HttpServletResponse.SC_OK);
					response.getWriter().println("Alive");
					// Marking the request handled stops Jetty from replying 404 afterwards.
					baseRequest.setHandled(true);
				}
			});
		}

		List<Handler> handlers = new ArrayList<Handler>();
		WebAppContext webAppContext = createWebAppContext(testControlFilter, integrationTest);
		// The web app is the root context and the only handler that is compressed; the docs and
		// API handlers are not.
		handlers.add(wrapWithGzip(webAppContext));
		if (!Config.getBoolean("disableHelp", false)) {
			//docs
			handlers.add(0, createContextHandler("javadoc", "api"));
			// Each insert at index 0 puts the later handler first, which gives doc, then javadoc,
			// then the web app; a port-sharing API handler goes in front of them all.
			handlers.add(0, createContextHandler("doc", "doc"));
		}

		// 0 disables the API, and out-of-range values are logged and also treated as 0.
		apiPort = Config.getInt("apiPort", 0);
		if (apiPort < 0 || apiPort >= 65536) {
			logger.error("The API port " + apiPort + " is invalid..");
			apiPort = 0;
		}
		if (apiPort > 0) {
			logger.info("Enabling API on port " + apiPort);
			// Same port: the API becomes an /api context on the main server and no second server
			// is created.
			if (apiPort == httpPort) {
				handlers.add(0, createApiHandler(false));
			}
			else {
				apiServer = new Server();
				// This copy of the base configuration carries the customizers already added to it
				// (reverse proxy and, with HTTPS, secure request).
				HttpConnectionFactory httpFactory = new HttpConnectionFactory(new HttpConfiguration(http_config));

				if (sslContextFactory == null) {
					connector = new ServerConnector(apiServer, new ConnectionFactory[] { httpFactory });
				}
				else {
					// The same SSL factory, and thus the same keystore, serves both ports.
					connector = new ServerConnector(apiServer, new ConnectionFactory[] { new SslConnectionFactory(sslContextFactory,
							HttpVersion.HTTP_1_1.asString()), httpFactory });
				}
				connector.setPort(apiPort);
				apiServer.addConnector(connector);
				// On its own server the API is mounted at the root path.
				apiServer.setHandler(createApiHandler(true));
			}
		}

		// A single handler occurs only when help is disabled and the API does not share the port;
		// otherwise a ContextHandlerCollection routes each request by context path.
		if (handlers.size() == 1) {
			server.setHandler(handlers.get(0));
		}
		else {
			ContextHandlerCollection contexts = new ContextHandlerCollection();
			contexts.setHandlers(handlers.toArray(new Handler[handlers.size()]));
			server.setHandler(contexts);
		}

		// The JSR-356 container is attached only if the web app does not already expose one under
		// the ServerContainer attribute, so WebSocket support is not configured twice.
		if (webAppContext.getServletContext().getAttribute(ServerContainer.class.getName()) == null) {
			WebSocketServerContainerInitializer.configureContext(webAppContext);
		}
	}

	/**
	 * Mounts Jersey's ServletContainer for RestApplication on every path below the context: root
	 * true gives /, false gives /api. This path skips applyContextPath, so the configured
	 * contextPath prefix is not applied. Init order 1 loads the servlet at startup.
	 */
	private ServletContextHandler createApiHandler(boolean root) {
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath(root ? "/" : "/api");
		ServletHolder holder = new ServletHolder(ServletContainer.class);
		holder.setInitParameter("javax.ws.rs.Application", RestApplication.class.getName());
		holder.setInitOrder(1);
		handler.addServlet(holder, "/*");
		return handler;
	}

	/**
	 * Returns a configured factory, or null so the caller uses plain HTTP. An explicit keystore
	 * name wins; with an empty name, web.pkcs12 is used if it exists, and otherwise a self-signed
	 * keystore with a fixed password is used or created.
	 */
	private SslContextFactory createSslContextFactory(String keystoreName, String keystorePassword, KeystoreLocator keystoreLocator) {
		SslContextFactory contextFactory = new SslContextFactory();
		contextFactory.setTrustAll(false);
		if (keystoreName.isEmpty() && keystoreLocator.getFile(defaultKeystoreName).exists()) {
			keystoreName = defaultKeystoreName;
		}
		String password;
		File keyStore;
		if (keystoreName.isEmpty()) {
			keyStore = getOrCreateSelfSignedKeystore();
			password = "torrenex";
		}
		else {
			keyStore = keystoreLocator.getFile(keystoreName);
			// Configured passwords pass through PasswordHasher.decode before use.
			password = PasswordHasher.decode(keystorePassword);
		}
		// keyStore is null when self-signed creation failed, which leads to the HTTP fallback
		// branch.
		if (keyStore != null && keyStore.isFile()) {
			// An empty password while running as a service ends the process with status 1; the
			// fixed self-signed password is not empty, so only configured keystores can reach
			// this.
			if (password.isEmpty() && Launcher.isService()) {
				logger.error("You have to specify a keystore password in torrenex.properties or with the system property torrenex.keystorePassword when using ssl in service mode.");
				System.exit(1);
			}
			logger.info("Using HTTPS with keystore file " + keyStore.getAbsolutePath());
			contextFactory.setKeyStorePath(keyStore.getAbsolutePath());
			String fileName = keyStore.getName();
			// Only these extensions switch the type to PKCS12; any other name, including
			// self_signed.ks, keeps the factory's default type.
			if (fileName.endsWith(".pkcs") || fileName.endsWith(".pkcs12") || fileName.endsWith(".pfx")) {
				contextFactory.setKeyStoreType("PKCS12");
			}
			contextFactory.setKeyStorePassword(password);
			if (excludedCipherSuites != null && !excludedCipherSuites.isEmpty()) {
				contextFactory.addExcludeCipherSuites(excludedCipherSuites.split(","));
			}
			if (excludedProtocols != null && !excludedProtocols.isEmpty()) {
				contextFactory.addExcludeProtocols(excludedProtocols.split(","));
			}
		}
		else {
			logger.info("Could not find keystore file (" + keyStore + "). Falling back to HTTP.");
			contextFactory = null;
		}
		return contextFactory;
	}

	/**
	 * Serves files from the canonical path of directory under the install dir, returning
	 * index.html for directory requests. Example: urlPath doc with contextPath app maps
	 * /app/doc/... to the install dir's doc folder.
	 */
	protected ContextHandler createContextHandler(String urlPath, String directory) throws IOException {
		ContextHandler handler = new ContextHandler();
		applyContextPath(handler, urlPath);
		ResourceHandler resourceHandler = new ResourceHandler();
		resourceHandler.setWelcomeFiles(new String[] { "index.html" });
		resourceHandler.setBaseResource(Resource.newResource(new File(Config.getInstallDir(), directory).getCanonicalFile()));
		handler.setHandler(resourceHandler);
		return handler;
	}

	/**
	 * Parent loader priority makes classes on the server's own classpath win over copies inside
	 * the WAR; the temp directory under the work dir is created if missing.
	 */
	protected WebAppContext createWebAppContext(TestControlFilter testControlFilter, boolean integrationTest) throws ServletException {
		WebAppContext webAppContext = new WebAppContext();
		applyContextPath(webAppContext, "");
		webAppContext.setParentLoaderPriority(true);
		webAppContext.setWar(Config.getWarFile().getPath());
		File tmp = new File(Config.getWorkDir(), "tmp");
		if (!tmp.exists()) {
			tmp.mkdir();
		}
		webAppContext.setTempDirectory(tmp);
		// Boolean.getBoolean reads the system property and is true only for the text true, in any
		// case.
		if (integrationTest || Boolean.getBoolean("torrenex.testControlFilter")) {
			//load the TestControlFilter
			FilterHolder filterHolder = new FilterHolder(testControlFilter);
			// The filter is mapped only to the exact path /test, relative to the web app context,
			// for every dispatcher type.
			webAppContext.addFilter(filterHolder, "/test", EnumSet.allOf(DispatcherType.class));
		}
		return webAppContext;
	}

	/**
	 * Joins a slash, the contextPath setting with one leading slash removed, and the relative
	 * path, putting a slash between the last two only when both are non-empty. Examples: empty and
	 * empty give /; /app and empty give /app; app and doc give /app/doc; empty and doc give /doc.
	 */
	private void applyContextPath(ContextHandler contextHandler, String relativeContextPath) {
		StringBuilder contextPath = new StringBuilder("/");
		String contextPathConfig = Config.getString("contextPath", "").trim();
		if (!contextPathConfig.isEmpty()) {
			if (contextPathConfig.startsWith("/")) {
				contextPath.append(contextPathConfig.substring(1));
			}
			else {
				contextPath.append(contextPathConfig);
			}
		}
		if (relativeContextPath.length() > 0) {
			if (contextPath.length() > 1) {
				contextPath.append('/');
			}
			contextPath.append(relativeContextPath);
		}
		contextHandler.setContextPath(contextPath.toString());
	}

	/**
	 * Compresses responses of the listed MIME types once they reach 500 bytes; /PUSH and the
	 * listed file patterns are never compressed.
	 */
	private static Handler wrapWithGzip(Handler handler) {
		GzipHandler gzip = new GzipHandler();
		gzip.setIncludedMimeTypes(new String[] { "text/html", "text/plain", "text/xml", "application/xhtml+xml", "text/css",
			"application/x-javascript", "application/javascript", "image/svg+xml", "application/octet-stream" });
		gzip.setMinGzipSize(500);
		gzip.setExcludedPaths(new String[] { "/PUSH", "*.hpz", "*.jps", "*.gz", "*.zip" });
		gzip.setHandler(handler);
		return gzip;
	}

	/**
	 * The forwarded-request customizer takes the request's host, scheme and client address from
	 * the proxy's forwarding headers; a non-empty reverseProxyHost forces the host for every
	 * request.
	 */
	private void configureReverseProxy(HttpConfiguration config) {
		if (isReverseProxy()) {
			ForwardedRequestCustomizer customizer = new ForwardedRequestCustomizer();
			String reverseHost = Config.getString("reverseProxyHost", null);
			if (reverseHost != null && !reverseHost.isEmpty()) {
				customizer.setForcedHost(reverseHost);
			}
			config.addCustomizer(customizer);
		}
	}

	/**
	 * Only the exact lowercase text true enables it; TRUE or yes do not.
	 */
	private boolean isReverseProxy() {
		return "true".equals(Config.getString("reverseProxy", "false"));
	}

	/**
	 * Returns the existing self_signed.ks, creates it when missing, or returns null when creation
	 * throws, which turns HTTPS into plain HTTP.
	 */
	private File getOrCreateSelfSignedKeystore() {
		File ks = keystoreLocator.getFile(selfSignedKeystore);
		if (!ks.isFile()) {
			try {
				keystoreLocator.createSelfSignedKeystore(ks);
			}
			catch (Exception ex) {
				logger.error("could not generate self-signed certificate", ex);
				return null;
			}
		}
		return ks;
	}

	/**
	 * If a start throws, the error is logged and not rethrown, and the servers after it are not
	 * started, so the caller gets no signal.
	 */
	public void start() {
		logger.info("Starting web server on port " + httpPort);
		try {
			server.start();
			if (healthCheckServer != null) {
				healthCheckServer.start();
			}
			if (apiServer != null) {
				apiServer.start();
			}
		}
		catch (Exception ex) {
			logger.error("Could not start the web server.", ex);
		}
	}

	public void stop() {
		// Nothing is stopped when the main server is not running, even if the health-check or API
		// server is.
		if (server.isRunning()) {
			logger.info("Shutting down web server");
		}
		else {
			return;
		}
		try {
			// An exception from one stop skips the stops after it.
			server.stop();
			if (healthCheckServer != null) {
				healthCheckServer.stop();
			}
			if (apiServer != null) {
				apiServer.stop();
			}
		}
		catch (Exception ex) {
			//exceptions thrown by vaadin are not logged
			if (!ex.getClass().getName().startsWith("com.vaadin")) {
				logger.error("Could not shut down the web server", ex);
			}
		}
	}

}
