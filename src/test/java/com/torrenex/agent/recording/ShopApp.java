/*
 * Starts Jetty on a free port with one servlet for every path and requests four cart paths from
 * itself, printing each path and its status. Each request inserts a row and counts rows in an H2
 * in-memory database whose table main creates first. The last request has slow in its query and
 * spins for 600 ms. The program then keeps running for args[0] ms before stopping the server.
 */
package com.torrenex.agent.recording;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A small web shop run with the agent: each request runs two SQL statements in H2; a request with
 * "slow" in its query string is busy for 600 ms.
 */
public class ShopApp {
    public static class CartServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database, with the ITEM table main created,
            // alive between connections.
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1")) {
                c.createStatement().executeUpdate("INSERT INTO ITEM VALUES (1, 'x')");
                PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM ITEM WHERE ID > ?");
                ps.setInt(1, 0);
                ResultSet rs = ps.executeQuery();
                rs.next();
                if (req.getQueryString() != null && req.getQueryString().contains("slow")) {
                    // Spins for 600 ms instead of sleeping, so the thread keeps running the whole
                    // time.
                    long end = System.currentTimeMillis() + 600;
                    long x = 0;
                    while (System.currentTimeMillis() < end) {
                        x += Long.numberOfTrailingZeros(x + System.nanoTime());
                    }
                }
                resp.getWriter().println("items " + rs.getInt(1));
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // Creates the table before the server starts; it outlives this connection because of
        // DB_CLOSE_DELAY=-1.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1")) {
            c.createStatement().execute("CREATE TABLE ITEM(ID INT, NAME VARCHAR)");
        }
        Server server = new Server(0);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.addServlet(CartServlet.class, "/*");
        server.setHandler(ctx);
        server.start();
        // Port 0 lets Jetty pick a free port, which is read back here.
        int port = server.getURI().getPort();
        for (String path : new String[] {"/shop/cart/1", "/shop/cart/2", "/shop/cart/3", "/shop/cart/4?slow=1"}) {
            HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
            System.out.println(path + " " + con.getResponseCode());
            con.disconnect();
        }
        // args[0] is the time in ms to keep running after the requests.
        Thread.sleep(Long.parseLong(args[0]));
        server.stop();
    }
}
