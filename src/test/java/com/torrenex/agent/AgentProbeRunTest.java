package com.torrenex.agent;

import com.torrenex.agent.transaction.TransactionContext;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A small JDBC program (H2) run with the agent as README says: the built-in JDBC probe's hooks are
 * injected into the driver's statement classes, their calls reach TorrenexProbeCallee and the
 * probe's recorder (the statements count in the running transaction), the program's output stays
 * the same, the instrumented classes pass the verifier, and with JDBC disabled nothing is counted.
 */
public class AgentProbeRunTest {
    public static class JdbcApp {
        public static void main(String[] args) throws Exception {
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:app", "sa", "")) {
                Statement s = c.createStatement();
                s.execute("create table item(id int primary key, name varchar(20))");
                PreparedStatement p = c.prepareStatement("insert into item values(?, ?)");
                p.setInt(1, 1);
                p.setString(2, "book");
                p.executeUpdate();
                ResultSet r = s.executeQuery("select name from item where id = 1");
                r.next();
                System.out.println("item " + r.getString(1));
            }
        }
    }

    /**
     * Runs the program inside a transaction of the agent's recorder and prints how many statements
     * the JDBC probe recorded into it.
     */
    public static class CountingApp {
        public static void main(String[] args) throws Exception {
            Agent.getInstance().getRecorder().startTransaction("checkout", null, null, true, null, null);
            JdbcApp.main(args);
            Agent.getInstance().getRecorder().endTransaction(null);
            for (TransactionContext.Transaction t : Agent.getInstance().getRecorder().takeFinished())
                System.out.println(t.name + " statements " + (t.data[0] + t.data[1]));
        }
    }

    static String run(String agentOptions, String mainClass) throws Exception {
        String h2 = null;
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            if (new File(entry).getName().startsWith("h2-"))
                h2 = entry;
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xverify:all"));
        if (agentOptions != null)
            command.add("-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath()
                    + (agentOptions.isEmpty() ? "" : "=" + agentOptions));
        command.addAll(Arrays.asList("-cp", new File("target/test-classes").getAbsolutePath() + File.pathSeparator + h2,
                mainClass));
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void statementsReachTheProbeAndOutputIsUnchanged() throws Exception {
        String plain = run(null, JdbcApp.class.getName());
        assertEquals("item book", plain.trim());
        assertEquals(plain, run("verbose=1", JdbcApp.class.getName()));
        assertEquals("item book\ncheckout statements 3", run("", CountingApp.class.getName()).trim());
    }

    @Test
    void classesOfADisabledTechnologyAreLeftAlone() throws Exception {
        assertEquals("item book\ncheckout statements 0",
                run("technologies=servlet", CountingApp.class.getName()).trim());
    }
}
