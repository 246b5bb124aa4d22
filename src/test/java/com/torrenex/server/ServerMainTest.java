package com.torrenex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerMainTest {

    @TempDir
    static Path dir;

    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        Path install = dir.resolve("install");
        Files.createDirectories(install.resolve("doc"));
        Files.createDirectories(install.resolve("api"));
        Files.writeString(install.resolve("doc/index.html"), "help");
        Files.writeString(install.resolve("api/index.html"), "javadoc");
        Files.createDirectories(install.resolve("webapp"));
        Files.copy(Path.of("src/main/webapp/index.html"), install.resolve("webapp/index.html"));
        server = new TestServer(dir.resolve("data").toFile(), "installDirectory=" + install);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void healthCheckAnswersAlive() throws Exception {
        assertTrue(server.started);
        assertEquals("200 Alive", TestServer.get("http://localhost:" + server.healthCheckPort + "/any/path"));
    }

    @Test
    void servesWebAppDocAndJavadoc() throws Exception {
        String base = "http://localhost:" + server.httpPort;
        assertTrue(TestServer.get(base + "/").contains("Torrenex server"));
        assertEquals("200 help", TestServer.get(base + "/doc/"));
        assertEquals("200 javadoc", TestServer.get(base + "/javadoc/"));
    }
}
