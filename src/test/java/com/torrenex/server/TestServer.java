package com.torrenex.server;

import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the server in this JVM as ServerMain.main does, on free ports, with the given data
 * directory, the install directory src/main and further settings ("key=value", set as torrenex.*
 * system properties; installDirectory among them replaces src/main).
 */
public class TestServer implements AutoCloseable {

    public final int httpPort = freePort();
    public final int healthCheckPort = freePort();
    public final int remoteServerPort = freePort();
    public final int vmPort = freePort();
    public final Injector injector;
    public final ServerMain server;
    public final boolean started;
    private final List<String> keys = new ArrayList<>();
    private final File dataDirectory;

    public TestServer(File dataDirectory, String... settings) {
        this.dataDirectory = dataDirectory;
        set("dataDirectory", dataDirectory.getPath());
        set("installDirectory", "src/main");
        set("httpPort", String.valueOf(httpPort));
        set("healthCheckPort", String.valueOf(healthCheckPort));
        set("remoteServerPort", String.valueOf(remoteServerPort));
        set("vmPort", String.valueOf(vmPort));
        for (String setting : settings) {
            int index = setting.indexOf('=');
            set(setting.substring(0, index), setting.substring(index + 1));
        }
        injector = ServerMain.createInjector();
        server = injector.getInstance(ServerMain.class);
        started = server.start();
    }

    private void set(String key, String value) {
        keys.add("torrenex." + key);
        System.setProperty("torrenex." + key, value);
    }

    @Override
    public void close() {
        server.shutdown();
        keys.forEach(System::clearProperty);
        // the database may remove its lock files just after the shutdown; the test's directory is
        // deleted after that
        for (int i = 0; i < 100 && java.util.Objects.requireNonNullElse(dataDirectory.list((dir, name) -> name.endsWith(".lock.db")), new String[0]).length > 0; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The status code and the body, as "200 Alive".
     */
    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }
}
