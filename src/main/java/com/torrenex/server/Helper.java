package com.torrenex.server;

import com.torrenex.common.Keep;
import com.torrenex.common.util.PasswordObfuscator;

/**
 * Helpers to generate or encode data for the Torrenex server.
 */
@Keep
public class Helper {
  /**
   * Obfuscate command line argument.
   * 
   * @param args password as first argument.
   */
  public static void main(String[] args) {
    // Exactly one argument is required; anything else prints the usage line and exits with status
    // 1.
    if (args.length != 1) {
      System.out.println("usage: torrenex_obfuscate <password>");
      System.exit(1);
    }
    System.out.println(PasswordObfuscator.obfuscate(args[0]));
  }


}
