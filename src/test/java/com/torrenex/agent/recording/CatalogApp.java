package com.torrenex.agent.recording;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A small web catalogue run with the agent: its requests run no SQL statement. Arguments: the time
 * in ms it runs after its requests, then the paths it requests.
 */
public class CatalogApp {
    public static class ItemServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.getWriter().println("item " + req.getParameter("item"));
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(0);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.addServlet(ItemServlet.class, "/*");
        server.setHandler(ctx);
        server.start();
        for (int i = 1; i < args.length; i++) {
            HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + server.getURI().getPort() + args[i]).openConnection();
            System.out.println(args[i] + " " + con.getResponseCode());
            con.disconnect();
        }
        Thread.sleep(Long.parseLong(args[0]));
        server.stop();
    }
}
