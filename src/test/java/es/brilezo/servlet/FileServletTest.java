/*
 * Serves stored files through FileServlet in embedded Jetty and checks status, content type,
 * length and pixel colours. start saves three clients and one order through the example facade. It
 * writes a yellow default image and a green watermark into a temporary directory and mounts two
 * contexts on a free loopback port. Each test builds its URL with FileServlet.getURL, prefixes a
 * context path and reads the reply over HTTP. The tests depend on those stored entity ids.
 */
package es.brilezo.servlet;

import es.brilezo.example.Cliente;
import es.brilezo.example.Pedido;
import es.brilezo.example.Servidor;
import es.brilezo.jee.ejb.request.LocalFacade;
import es.brilezo.jee.entity.LobFile;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * FileServlet in Jetty over the example's facade bean: context /a watermarks with the provider and
 * has no default image; context /b has default.all and watermark.all files.
 */
public class FileServletTest {

    static Server server;
    static String base;
    /**
     * Ids of stored entities, filled once by start and read by every test.
     */
    static Long foto, sinFoto, pedido, dosPuntos;
    /**
     * Sent as the order's invoice, then compared byte by byte with the response.
     */
    static byte[] pdf = "%PDF-1.4 factura".getBytes();

    /**
     * Encodes a solid w by h image in PNG form, as the stored photos and the directory files are.
     */
    static byte[] png(int w, int h, Color c) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image(w, h, c), "png", out);
        return out.toByteArray();
    }

    static BufferedImage image(int w, int h, Color c) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bi.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return bi;
    }

    /**
     * The servlet finds the facade and the watermark provider as context attributes under these
     * names; the init parameters point at files under the resource base, and only context /b gets
     * them.
     */
    static ServletContextHandler context(String path, LocalFacade facade, File dir, boolean files) {
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath(path);
        ctx.setResourceBase(dir.getPath());
        ctx.setAttribute("facade", facade);
        // Whatever the entity or property, the provider returns a 40x40 solid blue mark, so a blue
        // tint proves it was used.
        ctx.setAttribute("FileServlet.watermarker", new WatermarkProvider() {
            public BufferedImage getWaterMark(HttpServletRequest req, Class c, Object pk, String property) {
                return image(40, 40, Color.BLUE);
            }
        });
        ServletHolder h = ctx.addServlet(FileServlet.class, "/FileServlet");
        if (files) {
            h.setInitParameter("default.all", "/noimage.png");
            h.setInitParameter("watermark.all", "/wm.png");
        }
        return ctx;
    }

    @BeforeClass
    public static void start() throws Exception {
        LocalFacade facade = (LocalFacade) Servidor.arranca().lookup(Servidor.MODULO + "FacadeBean!" + LocalFacade.class.getName());
        Cliente c = new Cliente();
        c.setNombre("CON FOTO");
        c.setFoto(new LobFile("foto.png", "image/png", png(400, 200, Color.RED)));
        foto = ((Cliente) facade.createLocal(c)).getId();
        c = new Cliente();
        c.setNombre("DOS PUNTOS");
        // A file name with two dots, so extensionIsTheLastPartOfTheName can check that only the
        // text after the last dot counts.
        c.setFoto(new LobFile("casa.2024.png", "image/png", png(400, 200, Color.RED)));
        dosPuntos = ((Cliente) facade.createLocal(c)).getId();
        c = new Cliente();
        c.setNombre("SIN FOTO");
        sinFoto = ((Cliente) facade.createLocal(c)).getId();
        Pedido p = new Pedido();
        p.setCodigo("F-1");
        // c now holds the client with no photo, so the order belongs to SIN FOTO.
        p.setCliente(c);
        p.setFactura(new LobFile("factura.pdf", "application/pdf", pdf));
        pedido = ((Pedido) facade.createLocal(p)).getId();

        File dir = Files.createTempDirectory("fileservlet").toFile();
        Files.write(new File(dir, "noimage.png").toPath(), png(60, 60, Color.YELLOW));
        Files.write(new File(dir, "wm.png").toPath(), png(40, 40, Color.GREEN));
        ContextHandlerCollection all = new ContextHandlerCollection();
        all.addHandler(context("/a", facade, dir, false));
        all.addHandler(context("/b", facade, dir, true));
        // Port 0 lets the system pick a free port; the real one is read from the connector once
        // the server has started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(all);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static HttpURLConnection get(String url) throws IOException {
        return (HttpURLConnection) new URL(base + url).openConnection();
    }

    /**
     * Asserts a 200 PNG reply before decoding, so a failure names the URL instead of failing
     * inside ImageIO.
     */
    static BufferedImage img(String url) throws IOException {
        HttpURLConnection con = get(url);
        assertEquals(url, 200, con.getResponseCode());
        assertEquals("image/png", con.getContentType());
        return ImageIO.read(con.getInputStream());
    }

    /** Colour at (x, y) of the picture as drawn 400x200: red, or blended with the watermark. */
    static Color at(BufferedImage bi, int x, int y) {
        // Maps a point given on the 400-wide original onto the returned size; at 300 wide f is
        // 0.75, so (360, 160) reads pixel (270, 120).
        float f = bi.getWidth() / 400f;
        return new Color(bi.getRGB((int) (x * f), (int) (y * f)));
    }

    @Test
    public void servesFileWithTypeAndLength() throws Exception {
        HttpURLConnection con = get("/a" + FileServlet.getURL(Pedido.class, pedido, "factura"));
        assertEquals(200, con.getResponseCode());
        assertEquals("application/pdf", con.getContentType());
        assertEquals(pdf.length, con.getContentLength());
        InputStream in = con.getInputStream();
        byte[] b = new byte[pdf.length];
        assertEquals(pdf.length, in.read(b));
        assertArrayEquals(pdf, b);
    }

    @Test
    public void scalesAndWatermarksImages() throws Exception {
        String url = "/a" + FileServlet.getURL(Cliente.class, foto, "foto");
        BufferedImage bi = img(url);
        assertEquals(400, bi.getWidth());
        // The watermark lands near the bottom-right corner and is blended, so its colour is only
        // partly blue.
        Color wm = at(bi, 360, 160);
        assertTrue(wm.toString(), wm.getBlue() > 100 && wm.getRed() < 150);
        assertEquals(Color.RED, at(bi, 100, 100));
        // wm=false turns the watermark off, so the corner stays plain red.
        bi = img(url + "&wm=false");
        assertEquals(Color.RED, at(bi, 360, 160));
        // Asking for width 300 keeps the 2:1 ratio, giving 150 high, and the watermark is still
        // expected.
        bi = img("/a" + FileServlet.getURL(Cliente.class, foto, "foto", 300));
        assertEquals(300, bi.getWidth());
        assertEquals(150, bi.getHeight());
        assertTrue(at(bi, 360, 160).getBlue() > 100);
        bi = img("/a" + FileServlet.getURL(Cliente.class, foto, "foto", 100));
        assertEquals(100, bi.getWidth());
        assertEquals(50, bi.getHeight());
        // At 100 wide the point maps to (90, 40) and is pure red, so no watermark is expected at
        // this size.
        assertEquals(Color.RED, at(bi, 360, 160));
        bi = img("/b" + FileServlet.getURL(Cliente.class, foto, "foto"));
        wm = at(bi, 360, 160);
        // Context /b uses its own green wm.png instead of the provider's blue mark.
        assertTrue(wm.toString(), wm.getGreen() > 100 && wm.getBlue() < 50);
    }

    @Test
    public void extensionIsTheLastPartOfTheName() throws Exception {
        assertEquals(400, img("/a" + FileServlet.getURL(Cliente.class, dosPuntos, "foto") + "&wm=false").getWidth());
    }

    @Test
    public void defaultImageAndErrors() throws Exception {
        BufferedImage bi = img("/b" + FileServlet.getURL(Cliente.class, sinFoto, "foto"));
        // Context /b answers the client with no photo with noimage.png: 60 pixels wide and yellow.
        assertEquals(60, bi.getWidth());
        assertEquals(Color.YELLOW, new Color(bi.getRGB(30, 30)));
        // Context /a has no default image, so a missing photo is a 404.
        assertEquals(404, get("/a" + FileServlet.getURL(Cliente.class, sinFoto, "foto")).getResponseCode());
        // The next lines each expect a 404: an unknown id, a property that holds no file, an
        // unknown class and a non-numeric id.
        assertEquals(404, get("/a" + FileServlet.getURL(Cliente.class, 999999, "foto")).getResponseCode());
        assertEquals(404, get("/a" + FileServlet.getURL(Cliente.class, foto, "nombre")).getResponseCode());
        // With no parameters at all the reply is still served, as plain text.
        assertTrue(get("/a/FileServlet").getContentType().startsWith("text/plain"));
        assertEquals(404, get("/a/FileServlet?class=es.brilezo.NoHay&id=1&property=x").getResponseCode());
        assertEquals(404, get("/a" + FileServlet.getURL(Cliente.class, "x", "foto")).getResponseCode());
    }
}
