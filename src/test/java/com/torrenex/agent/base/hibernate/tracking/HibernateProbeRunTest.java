/*
 * Runs a small Hibernate program in a child JVM, once without and once with the agent, and
 * compares what it prints. App.main saves one Item and queries it back inside an agent
 * transaction. It then prints the item count, followed by each recorded payload as type code and
 * description. run launches the JVM and keeps only the part of the output that starts with App's
 * own first line.
 */
package com.torrenex.agent.base.hibernate.tracking;

import com.torrenex.agent.Agent;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.transaction.TransactionContext;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A Hibernate 3 program run with the agent: its statements (an entity insert, an HQL query) are
 * recorded as payloads of the running transaction with their type codes.
 */
public class HibernateProbeRunTest {
    /**
     * Entity that MAPPING maps to table ITEM. Its id is set by the caller before save, because the
     * mapping uses the assigned generator.
     */
    public static class Item {
        private Long id;
        private String name;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * The mapping is built in memory and handed to the Configuration as a stream. The class name
     * is the nested binary name of Item.
     */
    static final String MAPPING = "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" "
            + "\"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\">\n"
            + "<hibernate-mapping><class name=\"" + Item.class.getName() + "\" table=\"ITEM\" lazy=\"false\">"
            + "<id name=\"id\"><generator class=\"assigned\"/></id><property name=\"name\"/></class></hibernate-mapping>";

    public static class App {
        public static void main(String[] args) throws Exception {
            // hbm2ddl create builds the ITEM table when the factory is built. DB_CLOSE_DELAY=-1
            // keeps the in-memory H2 database alive between connections, so the table still exists
            // for the session opened later.
            SessionFactory factory = new Configuration()
                    .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                    .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                    .setProperty("hibernate.connection.url", "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1")
                    .setProperty("hibernate.connection.username", "sa")
                    .setProperty("hibernate.hbm2ddl.auto", "create")
                    .setProperty("javax.persistence.validation.mode", "none")
                    .addInputStream(new ByteArrayInputStream(MAPPING.getBytes(StandardCharsets.UTF_8)))
                    .buildSessionFactory();
            // Agent.getInstance() is null when the JVM runs without the agent, and then only the
            // count is printed. The recorder transaction starts before the session work so that
            // the insert and the query fall inside it.
            boolean agent = Agent.getInstance() != null;
            if (agent)
                Agent.getInstance().getRecorder().startTransaction("shop", null, null, true, null, null);
            Session session = factory.openSession();
            session.beginTransaction();
            Item item = new Item();
            item.setId(1L);
            item.setName("book");
            session.save(item);
            session.getTransaction().commit();
            List<?> items = session.createQuery("from " + Item.class.getName()).list();
            System.out.println("items " + items.size());
            session.close();
            factory.close();
            if (agent) {
                Agent.getInstance().getRecorder().endTransaction(null);
                // A TreeSet sorts the lines and drops duplicates, so the printed order does not
                // depend on recording order; for example, "0 from ...Item" sorts before "6
                // ...Item". Transactions with no children add nothing.
                TreeSet<String> payloads = new TreeSet<>();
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
     * agentOptions null runs App without the agent. An empty string adds the agent with no
     * options. Any other value follows '=', as in technologies=hibernate3+persistence.
     */
    static String run(String agentOptions) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath()));
        if (agentOptions != null)
            command.add("-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath()
                    + (agentOptions.isEmpty() ? "" : "=" + agentOptions));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), App.class.getName()));
        // Standard error is discarded so that log lines do not mix into the compared text. A
        // nonzero exit fails the test with the captured output as the message.
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        // from the program's own output on (Hibernate prints the driver's details before)
        return out.substring(out.indexOf("items "));
    }

    @Test
    void insertAndQueryAreRecordedWithTheirTypeCodes() throws Exception {
        // Without the agent only the count line appears. With it, the HQL text under code 0 and
        // the entity class name under code 6 follow, in sorted order.
        assertEquals("items 1", run(null).trim());
        assertEquals("items 1\n0 from " + Item.class.getName() + "\n6 " + Item.class.getName(), run("technologies=hibernate3+persistence").trim());
    }
}
