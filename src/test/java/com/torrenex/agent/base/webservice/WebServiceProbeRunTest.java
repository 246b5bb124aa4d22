/*
 * Publishes a JAX-WS endpoint and calls it from a client in a child JVM, with and without the
 * agent. It compares the printed answer and the recorded payloads. The endpoint adds " (ticket)"
 * to its answer when the request carried the header it checks, so one line shows both the result
 * and whether the header reached the server. Under the agent, the sorted payloads follow as type
 * code and description.
 */
package com.torrenex.agent.base.webservice;

import com.torrenex.agent.Agent;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.transaction.TransactionContext;
import org.junit.jupiter.api.Test;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import org.w3c.dom.Document;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A JAX-WS client calling a local endpoint, run with the agent: the call is recorded under the
 * service's name, and the tracking ticket goes to the endpoint in an HTTP header.
 */
public class WebServiceProbeRunTest {
    /**
     * Service contract in namespace urn:shop. count is the single operation the client calls.
     */
    @WebService(targetNamespace = "urn:shop")
    public interface Stock {
        @WebMethod
        String count(String item);
    }

    @WebService(endpointInterface = "com.torrenex.agent.base.webservice.WebServiceProbeRunTest$Stock",
            serviceName = "StockService", targetNamespace = "urn:shop")
    public static class StockImpl implements Stock {
        /**
         * Injected by the JAX-WS runtime. It gives access to the current request's HTTP headers.
         */
        @Resource
        WebServiceContext context;

        public String count(String item) {
            Map<?, ?> headers = (Map<?, ?>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
            boolean ticket = false;
            // Names are compared ignoring case, since HTTP header names are case-insensitive.
            // Every name is checked, so header order does not matter.
            for (Object name : headers.keySet())
                ticket |= "X-ejt-pws".equalsIgnoreCase(String.valueOf(name));
            return "3 " + item + (ticket ? " (ticket)" : "");
        }
    }

    public static class App {
        public static void main(String[] args) throws Exception {
            // Published before the client reads the WSDL from the same port. It is stopped after
            // the call so the JVM can exit.
            Endpoint endpoint = Endpoint.publish("http://localhost:" + args[0] + "/stock", new StockImpl());
            boolean agent = Agent.getInstance() != null;
            if (agent)
                Agent.getInstance().getRecorder().startTransaction("shop", null, null, true, null, null);
            Service service = Service.create(new URL("http://localhost:" + args[0] + "/stock?wsdl"),
                    new QName("urn:shop", "StockService"));
            if (args.length > 1) {
                // asynchronous: Dispatch.invokeAsync
                Dispatch<Source> dispatch = service.createDispatch(new QName("urn:shop", "StockImplPort"), Source.class, Service.Mode.PAYLOAD);
                // invokeAsync returns a Future, and get blocks until the answer arrives. The
                // response payload is turned into a DOM so that its text, e.g. "3 book (ticket)",
                // prints like the typed port's result.
                Source answer = dispatch.invokeAsync(new StreamSource(new StringReader("<s:count xmlns:s='urn:shop'><arg0>book</arg0></s:count>"))).get();
                DOMResult dom = new DOMResult();
                TransformerFactory.newInstance().newTransformer().transform(answer, dom);
                System.out.println(((Document) dom.getNode()).getDocumentElement().getTextContent());
            } else {
                Stock stock = service.getPort(Stock.class);
                System.out.println(stock.count("book"));
            }
            endpoint.stop();
            if (agent) {
                Agent.getInstance().getRecorder().endTransaction(null);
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
     * kind goes after the port. Passing "async" makes args.length 2, which selects the Dispatch
     * path. The output is returned whole.
     */
    static String run(String agentOptions, int port, String... kind) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath()));
        if (agentOptions != null)
            command.add("-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath()
                    + (agentOptions.isEmpty() ? "" : "=" + agentOptions));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), App.class.getName(), String.valueOf(port)));
        command.addAll(Arrays.asList(kind));
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /**
     * Binding port 0 lets the system pick a free port. The socket is closed so the child JVM can
     * publish on that port.
     */
    static int freePort() throws Exception {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void callIsNamedByItsServiceAndCarriesTheTicket() throws Exception {
        assertEquals("3 book", run(null, freePort()).trim());
        // An empty option string still loads the agent. The answer gains " (ticket)", and the call
        // is recorded under service and operation with code -33.
        assertEquals("3 book (ticket)\n-33 {urn:shop}StockService.count", run("", freePort()).trim());
    }

    @Test
    void asynchronousDispatchIsRecordedWithItsTicket() throws Exception {
        // The asynchronous call is recorded under the service alone, with an Asynchronous prefix
        // and no operation name.
        assertEquals("3 book (ticket)\n-33 Asynchronous{urn:shop}StockService", run("", freePort(), "async").trim());
    }
}
