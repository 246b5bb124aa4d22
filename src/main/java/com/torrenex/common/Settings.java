package com.torrenex.common;

import com.torrenex.common.util.PasswordObfuscator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's settings: the file torrenex.properties in the data directory, overridden by system
 * properties with the prefix "torrenex." (for example -Dtorrenex.httpPort=8021). Callers pass the
 * default for a key that is set nowhere.
 * <p>
 * The install directory is the system property torrenex.installDirectory (default: the working
 * directory), the data directory is torrenex.dataDirectory (default: "data" in the install
 * directory).
 */
public class Settings {
  public static final String PREFIX = "torrenex.";
  public static final String FILE_NAME = "torrenex.properties";

  private static Properties properties;

  private Settings() {
  }

  public static File getInstallDirectory() {
    return new File(System.getProperty(PREFIX + "installDirectory", System.getProperty("user.dir")));
  }

  public static File getDataDirectory() {
    String dir = System.getProperty(PREFIX + "dataDirectory");
    return dir != null ? new File(dir) : new File(getInstallDirectory(), "data");
  }

  public static String getString(String key, String defaultValue) {
    String value = System.getProperty(PREFIX + key);
    if (value == null) {
      value = getProperties().getProperty(key);
    }
    return value != null ? value.trim() : defaultValue;
  }

  public static int getInt(String key, int defaultValue) {
    String value = getString(key, null);
    if (value == null || value.isEmpty()) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      System.err.println("Invalid number for " + key + ": " + value);
      return defaultValue;
    }
  }

  public static boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key, null);
    return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
  }

  /**
   * Reads a password that the password tool (torrenex_obfuscate) has obfuscated; a plain value
   * is returned as it is.
   */
  public static String getPassword(String key, String defaultValue) {
    String value = getString(key, null);
    return value == null ? defaultValue : PasswordObfuscator.deobfuscate(value);
  }

  private static synchronized Properties getProperties() {
    if (properties == null) {
      Properties loaded = new Properties();
      File file = new File(getDataDirectory(), FILE_NAME);
      if (file.isFile()) {
        try (InputStream in = new FileInputStream(file)) {
          loaded.load(in);
        } catch (IOException e) {
          System.err.println("Could not read " + file + ": " + e);
        }
      }
      properties = loaded;
    }
    return properties;
  }
}
