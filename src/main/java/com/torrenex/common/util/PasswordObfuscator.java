package com.torrenex.common.util;

import org.eclipse.jetty.util.security.Password;

/**
 * Obfuscates passwords for the configuration file, so that they are not readable at a glance.
 * The form is the "OBF:" form of Jetty's {@link Password}; it is no encryption.
 */
public class PasswordObfuscator {
  public static final String PREFIX = "OBF:";

  private PasswordObfuscator() {
  }

  public static String obfuscate(String password) {
    return Password.obfuscate(password);
  }

  public static boolean isObfuscated(String value) {
    return value != null && value.startsWith(PREFIX);
  }

  /**
   * Turns an obfuscated value back into the password. A value without the prefix is a plain
   * password and is returned as it is.
   */
  public static String deobfuscate(String value) {
    return isObfuscated(value) ? Password.deobfuscate(value) : value;
  }
}
