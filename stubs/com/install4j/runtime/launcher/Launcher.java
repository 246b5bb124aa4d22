// Stand-in for the installer runtime's com.install4j.runtime.launcher.Launcher (the installer
// maker's product, not on Maven Central): a server started from the command line is not a service.
package com.install4j.runtime.launcher;

public class Launcher {

    public static boolean isService() {
        return false;
    }
}
