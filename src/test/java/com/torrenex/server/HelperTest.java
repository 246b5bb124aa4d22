/*
 * Runs Helper as a separate JVM with the test's own class path and checks its exit code and
 * trimmed standard output. The first test feeds the printed value back through the
 * torrenex.keystorePassword system property and expects Settings.getPassword to return the plain
 * password. The property is cleared in a finally block, so a failed assertion does not leave it
 * set for later tests. The second test checks the usage text and exit code 1 for zero and for two
 * arguments.
 */
package com.torrenex.server;

import com.torrenex.common.Settings;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class HelperTest {

    /**
     * The command is java, -cp, the class path and Helper's class name, which is why the array has
     * four slots before the arguments.
     */
    private static Result run(String... args) throws IOException, InterruptedException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[args.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Helper.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Standard error is discarded, so only standard output is compared.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Standard output is read to its end before waitFor, so the child cannot stall on a full
        // pipe; trim drops the trailing line break.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        return new Result(process.waitFor(), out);
    }

    @Test
    void obfuscatedPasswordIsReadBackBySettings() throws Exception {
        // The password contains a space but is passed as one argument, so Helper sees one
        // argument.
        Result result = run("s3cret pass");
        assertEquals(0, result.exitCode);
        // The printed form must differ from the input, or the read-back below would prove nothing.
        assertNotEquals("s3cret pass", result.out);
        System.setProperty("torrenex.keystorePassword", result.out);
        try {
            // Settings looks the key up under the torrenex. prefix set just above, with an empty
            // string as the default.
            assertEquals("s3cret pass", Settings.getPassword("keystorePassword", ""));
        } finally {
            System.clearProperty("torrenex.keystorePassword");
        }
    }

    @Test
    void wrongArgumentCountPrintsUsageAndExits1() throws Exception {
        Result result = run();
        assertEquals(1, result.exitCode);
        assertEquals("usage: torrenex_obfuscate <password>", result.out);
        // Two arguments also exit with 1, while exactly one argument exits with 0 as the first
        // test shows.
        assertEquals(1, run("a", "b").exitCode);
    }

    /**
     * Holds the process exit code and its trimmed standard output.
     */
    private static class Result {
        final int exitCode;
        final String out;

        Result(int exitCode, String out) {
            this.exitCode = exitCode;
            this.out = out;
        }
    }
}
