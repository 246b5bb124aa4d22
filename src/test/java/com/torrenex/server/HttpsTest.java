/*
 * Starts a server with useHttps=true in a temporary data directory and checks that it creates
 * self_signed.ks there. It then answers an HTTPS GET on its HTTP port with status 200. The client
 * uses its own TLS context with a trust manager that accepts any chain and a verifier that accepts
 * any host name, since the server's certificate is self-signed.
 */
package com.torrenex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsTest {

    @Test
    void generatesSelfSignedKeystoreAndAnswersHttps(@TempDir File data) throws Exception {
        // Try-with-resources closes the server, which also clears its torrenex.* system properties
        // before the temporary directory is removed.
        try (TestServer server = new TestServer(data, "useHttps=true")) {
            assertTrue(new File(data, "self_signed.ks").isFile());
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + server.httpPort + "/").openConnection();
            SSLContext context = SSLContext.getInstance("TLS");
            // A null key manager and a null random source leave both at the JSSE defaults; only
            // trust is replaced.
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            // Accepts any host, so localhost passes whatever name the generated certificate
            // carries.
            connection.setHostnameVerifier((host, session) -> true);
            assertEquals(200, connection.getResponseCode());
        }
    }
}
