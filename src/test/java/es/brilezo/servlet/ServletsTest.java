/*
 * Runs Redirector, URLOptimizer, CacheControlFilter and ServletUtil.normalize in one Jetty
 * context. Requests are sent as raw text over a socket, so the tests see the exact status line and
 * headers and can pick the Host header. An anonymous servlet echoes normalize's result inside
 * brackets, so its value can be read from the body end.
 */
package es.brilezo.servlet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The servlets and the filter in an embedded Jetty on a free loopback port, under context /app. */
public class ServletsTest {

    static Server server;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/app");
        ServletHolder r = ctx.addServlet(Redirector.class, "/viejo/*");
        // Two comma-separated prefixes to replace; both map to /nuevo/.
        r.setInitParameter("from", "/antiguo/, /viejo/");
        r.setInitParameter("to", "/nuevo/");
        ctx.getServletHandler().addServletWithMapping(r, "/otro/*");
        // A static table shared by every URLOptimizer; it is set before the server starts. Pages
        // named producto-<key>.html go to producto.jsp with the key as the id parameter.
        URLOptimizer.JSP_PAGE_KEYS = new URLOptimizer.URLInfo[]{new URLOptimizer.URLInfo("producto-", "producto.jsp", "id")};
        ctx.addServlet(URLOptimizer.class, "*.html");
        ctx.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
                res.getWriter().print("[" + ServletUtil.normalize(req, res) + "]");
            }
        }), "/norm/*");
        ctx.addFilter(CacheControlFilter.class, "/norm/*", EnumSet.of(DispatcherType.REQUEST));
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(ctx);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Raw HTTP/1.0 GET, so the Host header can be chosen; returns status line, headers and body. */
    static String get(String path, String host) throws IOException {
        Socket s = new Socket("127.0.0.1", server.getURI().getPort());
        try {
            s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes("UTF-8"));
            // HTTP/1.0 closes the connection after the reply, and the \A delimiter makes next
            // return the whole stream as one token.
            return new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        } finally {
            s.close();
        }
    }

    static String get(String path) throws IOException {
        return get(path, base.substring(7));
    }

    @Test
    public void redirectorReplacesFromDropsContextKeepsQuery() throws Exception {
        String res = get("/app/viejo/pagina?a=1&b=2");
        assertTrue(res, res.startsWith("HTTP/1.1 302"));
        // The context path /app is dropped from the target, while the query string is kept.
        assertTrue(res, res.contains("Location: " + base + "/nuevo/pagina?a=1&b=2\r\n"));
        res = get("/app/otro/pagina");
        assertTrue(res, res.startsWith("HTTP/1.1 500"));
        assertTrue(res, res.contains("No se encontro " + base + "/app/otro/pagina"));
    }

    @Test
    public void urlOptimizerRedirectsKeyToPage() throws Exception {
        // The key is decoded from the path and encoded again as a form value, so the space becomes
        // + while é stays percent-encoded.
        String res = get("/app/producto-caf%C3%A9%20negro.html");
        assertTrue(res, res.startsWith("HTTP/1.1 302"));
        assertTrue(res, res.contains("Location: " + base + "/producto.jsp?id=caf%C3%A9+negro\r\n"));
        res = get("/app/otra.html");
        assertTrue(res, res.startsWith("HTTP/1.1 200"));
        assertFalse(res, res.contains("Location"));
        // A name matching no table entry gets a plain 200 with an empty body.
        assertTrue(res, res.endsWith("\r\n\r\n"));
    }

    @Test
    public void cacheControlFilterMarksPublicFor30Days() throws Exception {
        String res = get("/app/norm/x");
        // 2592000 seconds is 30 × 24 × 3600, thirty days.
        assertTrue(res, res.contains("Cache-Control: public, max-age=2592000\r\n"));
        String expires = res.substring(res.indexOf("Expires: ") + 9, res.indexOf("\r\n", res.indexOf("Expires: ")));
        assertTrue(expires, expires.endsWith(" GMT"));
        long minutes = (new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US).parse(expires).getTime()
                - System.currentTimeMillis()) / 60000;
        // Expires must also lie thirty days, 43200 minutes, ahead, within two minutes.
        assertEquals(30 * 24 * 60, minutes, 2);
    }

    @Test
    public void normalizeMakesComEsAndDropsWww() throws Exception {
        // The www prefix is dropped and .com becomes .es, keeping the path and query.
        assertTrue(get("/app/norm/x?q=1", "www.tienda.com").endsWith("[http://tienda.es/app/norm/x?q=1]"));
        // A bare IP Host gives null, so normalize offers no other URL.
        assertTrue(get("/app/norm/x?q=1").endsWith("[null]"));
    }
}
