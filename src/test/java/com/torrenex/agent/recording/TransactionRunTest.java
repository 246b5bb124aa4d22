/*
 * Runs CatalogApp in a fresh JVM with the agent jar and only the servlet probe, then checks the
 * agent's stderr log for the transaction line of the single request. One test uses the default
 * naming. The other writes a transactions file with XMLEncoder and passes it through the
 * transactions option to get a custom name.
 */
package com.torrenex.agent.recording;

import com.torrenex.agent.config.transactions.WebTransactionDef;
import com.torrenex.agent.config.transactions.naming.TextElement;
import com.torrenex.agent.config.transactions.naming.UrlParameterElement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A web catalogue run with the agent jar (verbose=1): its requests are logged as transactions.
 */
public class TransactionRunTest {
    /**
     * agentOptions is appended straight after the fixed options, so it must be empty or start with
     * a comma; CatalogApp keeps running 6000 ms after its one request.
     */
    static String run(String agentOptions) throws Exception {
        List<String> command = Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath() + "=verbose=1,technologies=servlet,port=1" + agentOptions,
                "-cp", System.getProperty("java.class.path"), CatalogApp.class.getName(), "6000", "/catalog/item?item=7");
        Process p = new ProcessBuilder(command).start();
        // The agent's log arrives on stderr.
        String log = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), log);
        // The catalogue prints only its one path and status.
        assertEquals("/catalog/item?item=7 200", out.trim());
        return log;
    }

    @Test
    void requestsWithoutStatementsAreReported() throws Exception {
        String log = run("");
        // The trailing space ends the name, showing that the query string is not part of it.
        assertTrue(log.contains("transaction /catalog/item "), log);
    }

    @Test
    void theTransactionsFileNamesWebTransactions(@TempDir File dir) throws Exception {
        WebTransactionDef def = new WebTransactionDef();
        def.setUrl("/catalog/*");
        // The name is this text followed by the value of the item URL parameter.
        def.getNaming().getNamingElements().add(new TextElement("catalog item "));
        def.getNaming().getNamingElements().add(new UrlParameterElement("item", true, "", ""));
        File file = new File(dir, "transactions.xml");
        try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file))) {
            // Writes a list of one definition in XMLEncoder form, which the agent reads from the
            // path given as the transactions option.
            encoder.writeObject(new ArrayList<>(Collections.singletonList(def)));
        }
        String log = run(",transactions=" + file.getPath());
        // item=7 gives the name catalog item 7.
        assertTrue(log.contains("transaction catalog item 7 "), log);
    }
}
