package com.torrenex.connection;

import com.google.inject.Singleton;
import com.torrenex.common.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Finds keystore files: an absolute name as given, any other name in the data directory.
 */
@Singleton
public class KeystoreLocator {

    /**
     * The password of a generated keystore, the one WebServer opens it with.
     */
    private static final String SELF_SIGNED_PASSWORD = "torrenex";

    public File getFile(String name) {
        File file = new File(name);
        return file.isAbsolute() ? file : new File(Settings.getDataDirectory(), name);
    }

    /**
     * Generates a JKS keystore with one self-signed RSA key for this host, valid for ten years,
     * using the JDK's keytool.
     */
    public void createSelfSignedKeystore(File file) throws Exception {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        List<String> command = Arrays.asList(keytool, "-genkeypair", "-alias", "torrenex", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + hostName(), "-storetype", "JKS", "-keystore", file.getAbsolutePath(),
                "-storepass", SELF_SIGNED_PASSWORD, "-keypass", SELF_SIGNED_PASSWORD);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0 || !file.isFile()) {
            throw new IOException("keytool failed: " + output.trim());
        }
    }

    private static String hostName() {
        try {
            return java.net.InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e) {
            return "localhost";
        }
    }
}
