/*
 * Runs the example end to end: main starts and joins the container, serves files over HTTP, seeds
 * sample rows into an empty database, then builds the window on the event thread. The served base
 * URL goes into DbFileRenderer.baseURL before any window exists.
 */
package es.brilezo.example;

import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.ejb.request.LocalFacade;
import es.brilezo.jee.ejb.swing.EntityEditor;
import es.brilezo.jee.ejb.swing.tree.EntityTree;
import es.brilezo.servlet.FileServlet;
import es.brilezo.servlet.WatermarkProvider;
import es.brilezo.swing.DbFileRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Programa de ejemplo: arranca el contenedor, mete unas filas de muestra y abre una ventana con
 * un editor por entidad y el arbol de categorias.
 */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        une();
        DbFileRenderer.baseURL = sirveFicheros();
        // Seeding is skipped when Cliente already has rows, so repeated setups in one JVM, which
        // share the in-memory database, do not insert the unique order codes twice.
        if (Servidor.facade.isEmpty(Cliente.class)) {
            datosDeMuestra();
        }
        // invokeAndWait builds the Swing components on the event thread and keeps main waiting
        // until they exist.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    JTabbedPane tabs = new JTabbedPane();
                    tabs.add("Clientes", new EntityEditor(Cliente.class));
                    tabs.add("Pedidos", new EntityEditor(Pedido.class, true, true, true, true, true, true, true, null, null));
                    tabs.add("Categorias", new EntityEditor(Categoria.class));
                    tabs.add("Arbol de categorias", new EntityTree(Categoria.class, "nombre"));
                    JFrame f = new JFrame("Ejemplo");
                    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    f.add(tabs);
                    f.setSize(1000, 650);
                    f.setVisible(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        });
    }

    /**
     * Arranca el contenedor y une a el el cliente: los beans de los editores y los recursos JMS
     * del Refresher.
     */
    public static void une() throws Exception {
        Servidor.arranca();
        // These static fields are set here, before main builds any editor or tree.
        EntityEditor.ac = Servidor.ac;
        EntityEditor.facade = Servidor.facade;
        Refresher.cf = Servidor.cf;
        Refresher.topic = Servidor.topic;
    }

    /**
     * Sirve FileServlet desde un Jetty embebido en un puerto libre de 127.0.0.1, del que la columna
     * de imagen (Cliente.foto) carga sus miniaturas; devuelve la URL base.
     */
    static String sirveFicheros() throws Exception {
        ServletContextHandler ctx = new ServletContextHandler();
        // arranca reuses the running container; the facade is taken through its LocalFacade view
        // and stored as the "facade" context attribute.
        ctx.setAttribute("facade", Servidor.arranca().lookup(Servidor.MODULO + "FacadeBean!" + LocalFacade.class.getName()));
        // Every request gets the same 60x20 transparent image with white text, whatever class, key
        // or property it asks for.
        ctx.setAttribute("FileServlet.watermarker", new WatermarkProvider() {
            @Override
            public BufferedImage getWaterMark(HttpServletRequest req, Class c, Object pk, String property) {
                BufferedImage bi = new BufferedImage(60, 20, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = bi.createGraphics();
                g.setColor(Color.WHITE);
                g.drawString("Ejemplo", 2, 15);
                g.dispose();
                return bi;
            }
        });
        ctx.addServlet(FileServlet.class, "/FileServlet");
        // Port 0 lets the system choose a free port, bound only to the loopback address.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(ctx);
        server.start();
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /**
     * Inserts four categories, two clients and two orders by field name, with values as strings
     * and references as keys or entities; parent 1 is created before children 2 and 3, which name
     * it.
     */
    static void datosDeMuestra() throws Exception {
        String[] cat = { "id", "nombre", "padre" };
        Servidor.ac.create(Categoria.class, Arrays.asList(cat), Arrays.asList(1L, "Alimentacion", null));
        Servidor.ac.create(Categoria.class, Arrays.asList(cat), Arrays.asList(2L, "Fruta", 1L));
        Servidor.ac.create(Categoria.class, Arrays.asList(cat), Arrays.asList(3L, "Verdura", 1L));
        Servidor.ac.create(Categoria.class, Arrays.asList(cat), Arrays.asList(4L, "Bebidas", null));
        // Dates follow dd/MM/yyyy and amounts are plain decimals; categorias takes a list of keys,
        // so the second client links to Fruta and Verdura (2 and 3).
        String[] cli = { "nombre", "alta", "saldo", "tipo", "activo", "notas", "categorias" };
        Object c1 = Servidor.ac.create(Cliente.class, Arrays.asList(cli), Arrays.asList("María Pérez",
                "01/02/2020", "120.50", "PARTICULAR", "true", "Cliente de siempre", Arrays.asList(2L)));
        Object c2 = Servidor.ac.create(Cliente.class, Arrays.asList(cli), Arrays.asList("Frutas del Sur SL",
                "15/06/2021", "3400", "EMPRESA", "true", "", Arrays.asList(2L, 3L)));
        String[] ped = { "codigo", "fecha", "importe", "cliente" };
        // Each order links to the client object that create returned, not to a key.
        Servidor.ac.create(Pedido.class, Arrays.asList(ped), Arrays.asList("P-001", "03/02/2020 10:30:00", "45.10", c1));
        Servidor.ac.create(Pedido.class, Arrays.asList(ped), Arrays.asList("P-002", "20/06/2021 09:00:00", "980", c2));
    }
}
