/*
 * Starts two JVMs with the agent jar and its libraries on the boot class path, with java.rmi
 * patched from target/rmi-classes and sun.rmi.transport exported. One JVM exports an RMI object
 * and writes its stub to a file; the other reads the stub and calls it. The server's method
 * answers with what the agent's RMI tracker gave it, so the client can compare that with its own
 * session id. The server's standard error goes to a log, which is then searched for the RMI
 * transaction. The server keeps running until its standard input yields a byte or ends, or until
 * it is destroyed.
 */
package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.base.webservice.ExecutorTracker;
import com.torrenex.agent.config.transactions.RmiTransactionDef;
import com.torrenex.agent.recording.DataRecording;
import org.junit.jupiter.api.Test;

import java.beans.XMLEncoder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two programs run with the agent and the README's RMI flags: the client's RMI call reaches the
 * server with the client's ticket (the server sees the client's session and a call id) and runs in
 * the client's span; on the server (verbose=1, an RMI transaction definition for the remote
 * interface) the call is an RMI transaction.
 */
public class RmiRunTest {
    public interface Site extends Remote {
        String callSite() throws RemoteException;
    }

    public static class App implements Site {
        @Override
        public String callSite() {
            // Any call site that is not a SpanContext is returned as its string form, so the
            // client's comparison fails with a readable value.
            Object site = ExecutorTracker.rmi().getCallSite();
            // the call runs in the client's span: it is the frame of this thread's call stack
            CallContext context = CallContext.current();
            context.saveStack();
            // The reply holds the session id, whether the call id is non-zero, and whether
            // verifyStack() gives 2 with the first saved frame equal to the id registered for the
            // span context's string with argument 3. The client expects "<its own session> true
            // true".
            return site instanceof SpanContext ? ((SpanContext) site).getSessionId() + " " + (((SpanContext) site).getId() != 0)
                    + " " + (context.verifyStack() == 2 && context.getSavedStack()[0] == ProbeControl.lookupId(site.toString(), 3))
                    : String.valueOf(site);
        }

        public static void main(String[] args) throws Exception {
            File file = new File(args[1]);
            if (args[0].equals("server")) {
                App app = new App();
                // Port 0 lets RMI choose an anonymous port, and the serialized stub carries the
                // real endpoint, so no registry is needed.
                Remote stub = UnicastRemoteObject.exportObject(app, 0);
                try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file.toPath()))) {
                    out.writeObject(stub);
                }
                // The stub stream is already closed at this point, and the test waits for this
                // line before starting the client, so the client always reads a complete file.
                System.out.println("ready");
                // This blocks until a byte or the end of input arrives; the test never writes to
                // it, so in practice the server runs until destroy().
                System.in.read();
                UnicastRemoteObject.unexportObject(app, true);
                return;
            }
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file.toPath()))) {
                Site site = (Site) in.readObject();
                // Prints true only when the server saw this client's session, a non-zero call id
                // and the expected stack.
                System.out.println(site.callSite().equals(ProfilerAgent.getSessionId() + " true true"));
            }
        }
    }

    /**
     * Builds and starts one agent JVM. options is appended straight after the agent jar path, so
     * when it is not empty it must begin with '='. args become the App's role and stub file. A
     * null log makes the child inherit standard error; any other log receives it.
     */
    private static Process start(File log, String options, String... args) throws Exception {
        String lib = new File("target/lib").getAbsolutePath() + "/";
        String agent = new File("target/torrenex-agent.jar").getAbsolutePath();
        // --patch-module adds the classes from target/rmi-classes to java.rmi, --add-reads lets
        // that module read the unnamed module, and --add-exports exports sun.rmi.transport to it.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--patch-module", "java.rmi=" + new File("target/rmi-classes").getAbsolutePath(), "--add-reads",
                "java.rmi=ALL-UNNAMED", "--add-exports", "java.rmi/sun.rmi.transport=ALL-UNNAMED", "-Xbootclasspath/a:" + agent
                        + ":" + lib + "asm.jar:" + lib + "asm-commons.jar:" + lib + "asm-tree.jar:" + lib + "guava.jar:" + lib
                        + "failureaccess.jar", "-javaagent:" + agent + options, "-cp", new File("target/test-classes").getAbsolutePath(),
                App.class.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).redirectError(log == null ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.to(log)).start();
    }

    @Test
    void clientTicketReachesTheServer() throws Exception {
        Path stub = Files.createTempFile("rmi", ".stub");
        File transactions = File.createTempFile("rmi", ".xml"), log = File.createTempFile("rmi", ".log");
        // The definition names the remote interface, and XMLEncoder writes it as a one-element
        // ArrayList that the server's transactions= option points to.
        RmiTransactionDef def = new RmiTransactionDef();
        def.setClassName(Site.class.getName());
        try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(transactions))) {
            encoder.writeObject(new ArrayList<>(Collections.singletonList(def)));
        }
        // Only the server gets verbose=1, port=1 and the transactions file, and its log is what
        // gets searched below.
        Process server = start(log, "=verbose=1,port=1,transactions=" + transactions, "server", stub.toString());
        try {
            BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            // Waiting for "ready" ensures the stub file exists and is complete before the client
            // starts.
            assertEquals("ready", serverOut.readLine());
            Process client = start(null, "", "client", stub.toString());
            String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, client.waitFor(), out);
            assertEquals("true", out.trim());
            // Gives the server one DataRecording period plus a second to write the transaction
            // before the log is read.
            Thread.sleep(DataRecording.PERIOD_MILLIS + 1000);
            String serverLog = Files.readString(log.toPath());
            assertTrue(serverLog.contains("transaction " + Site.class.getName() + ".callSite "), serverLog);
        } finally {
            // Cleanup runs even when a check fails: the server is destroyed and awaited before its
            // temporary files are deleted.
            server.destroy();
            server.waitFor();
            Files.delete(stub);
            transactions.delete();
            log.delete();
        }
    }
}
