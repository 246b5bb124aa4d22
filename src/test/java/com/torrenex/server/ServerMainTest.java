/*
 * Starts one server for the whole class in the data subdirectory of a per-class temporary
 * directory and closes it after all tests. It checks that the health-check port answers "200
 * Alive" for any path. It also checks that the HTTP port serves the web app, the documentation and
 * the Javadoc pages. TestServer.get returns the status code and body joined by a space, which is
 * the form the assertions compare.
 */
package com.torrenex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
        // the install directory of README's start command, src/main
        server = new TestServer(dir.resolve("data").toFile());
    }

    @AfterAll
    static void stop() {
        // Stops the server and clears the system properties it set, so a later test class can
        // start its own.
        server.close();
    }

    @Test
    void healthCheckAnswersAlive() throws Exception {
        assertTrue(server.started);
        // The path is arbitrary, because the health-check port gives the same answer for any path.
        assertEquals("200 Alive", TestServer.get("http://localhost:" + server.healthCheckPort + "/any/path"));
    }

    @Test
    void servesWebAppDocAndJavadoc() throws Exception {
        String base = "http://localhost:" + server.httpPort;
        assertTrue(TestServer.get(base + "/").contains("Torrenex server"));
        // startsWith on "200 <!DOCTYPE html>" checks both the status and that an HTML page came
        // back.
        assertTrue(TestServer.get(base + "/doc/").startsWith("200 <!DOCTYPE html>"));
        assertTrue(TestServer.get(base + "/javadoc/").startsWith("200 <!DOCTYPE html>"));
    }
}
