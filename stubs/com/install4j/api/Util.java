// Stand-in for the installer runtime's com.install4j.api.Util (the installer maker's product, not
// on Maven Central): only the member the server calls.
package com.install4j.api;

public class Util {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
