package com.torrenex.common;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Server settings beyond the injected constants; values come from {@link Settings}
 * (torrenex.properties and torrenex.* system properties).
 */
public class Config {

    /**
     * The values the dbType setting accepts.
     */
    public static final List<String> dbTypes = Arrays.asList("builtin", "mysql");

    public static String getString(String key, String defaultValue) {
        return Settings.getString(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return Settings.getInt(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Settings.getBoolean(key, defaultValue);
    }

    /**
     * A credential may be stored obfuscated, like every password in the settings.
     */
    public static String getCredential(String key, String defaultValue) {
        return Settings.getPassword(key, defaultValue);
    }

    public static File getInstallDir() {
        return Settings.getInstallDirectory();
    }

    public static File getDatabaseDirectory() {
        return Settings.getDataDirectory();
    }

    /**
     * The directory of the embedded database, or the URL of the external one.
     */
    public static String getDatabaseLocation() {
        String dbType = getString("dbType", "builtin").trim();
        return dbType.equals("builtin") ? getDatabaseDirectory().getAbsolutePath() : getString("externalDbUrl", "");
    }

    public static File getC3p0ConfigFile() {
        return new File(getInstallDir(), "c3p0-config.xml");
    }

    /**
     * The web app: a .war file or an unpacked directory.
     */
    public static File getWarFile() {
        return new File(getInstallDir(), "webapp");
    }

    public static File getWorkDir() {
        return Settings.getDataDirectory();
    }

    /**
     * Where the server keeps its data files.
     */
    public static File getDataDir() {
        return Settings.getDataDirectory();
    }

    /**
     * Where copies of the data files are kept.
     */
    public static File getBackupDir() {
        return new File(Settings.getDataDirectory(), "backup");
    }
}
