/*
 * Runs a small JPA program on EclipseLink in a child JVM twice: once without the agent, and once
 * with it and technologies=eclipseLink+persistence. The two outputs are compared. With the agent,
 * the program wraps its work in one transaction of the agent's recorder. After the item count it
 * prints the type and description of every payload of the finished transactions, sorted and free
 * of duplicates through a TreeSet. Without the agent it prints only the item count, which shows
 * the program itself works.
 */
package com.torrenex.agent.base.hibernate.tracking;

import com.torrenex.agent.Agent;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.transaction.TransactionContext;
import org.junit.jupiter.api.Test;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Id;
import javax.persistence.Persistence;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An EclipseLink program run with the agent: the JPQL text of its query and its entity insert are
 * recorded as payloads of the running transaction.
 */
public class EclipseLinkProbeRunTest {
    /**
     * JPA needs the public no-argument constructor to build query results; the id is assigned by
     * hand.
     */
    @Entity
    public static class Item {
        @Id
        private long id;
        private String name;

        public Item() {
        }

        Item(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class App {
        public static void main(String[] args) throws Exception {
            // The "shop" persistence unit is read from META-INF/shop-persistence.xml, named
            // through the eclipselink.persistencexml property.
            EntityManagerFactory factory = Persistence.createEntityManagerFactory("shop",
                    Collections.singletonMap("eclipselink.persistencexml", "META-INF/shop-persistence.xml"));
            // Without the agent the instance is expected to be null, so every recorder call is
            // guarded and only the count is printed.
            boolean agent = Agent.getInstance() != null;
            if (agent)
                Agent.getInstance().getRecorder().startTransaction("shop", null, null, true, null, null);
            EntityManager em = factory.createEntityManager();
            em.getTransaction().begin();
            em.persist(new Item(1, "book"));
            em.getTransaction().commit();
            // The test expects this exact JPQL text verbatim as a payload description.
            List<?> items = em.createQuery("SELECT i FROM EclipseLinkProbeRunTest$Item i").getResultList();
            System.out.println("items " + items.size());
            em.close();
            factory.close();
            if (agent) {
                Agent.getInstance().getRecorder().endTransaction(null);
                TreeSet<String> payloads = new TreeSet<>();
                // Finished transactions are collected here, and any without payload children are
                // skipped.
                for (TransactionContext.Transaction t : Agent.getInstance().getRecorder().takeFinished())
                    if (t.payloads.getChildren() != null)
                        for (PayloadEntry e : t.payloads.getChildren())
                            payloads.add(e.getType() + " " + e.getDescription());
                for (String p : payloads)
                    System.out.println(p);
            }
        }
    }

    /**
     * A null agentOptions runs without the agent, an empty one adds the agent with no options, and
     * anything else is appended after '='. The child gets this JVM's class path, and its standard
     * error is discarded.
     */
    static String run(String agentOptions) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath()));
        if (agentOptions != null)
            command.add("-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath()
                    + (agentOptions.isEmpty() ? "" : "=" + agentOptions));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), App.class.getName()));
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void jpqlTextAndInsertAreRecorded() throws Exception {
        assertEquals("items 1", run(null).trim());
        // After the count come type 0 with the JPQL text and type 6 with the entity's class name,
        // in TreeSet order.
        assertEquals("items 1\n0 SELECT i FROM EclipseLinkProbeRunTest$Item i\n6 " + Item.class.getName(), run("technologies=eclipseLink+persistence").trim());
    }
}
