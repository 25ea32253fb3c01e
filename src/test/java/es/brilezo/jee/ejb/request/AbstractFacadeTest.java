/*
 * Tests the facade bean through its remote interface (Servidor.facade) and its local one, both
 * taken from the container that Servidor.arranca starts. One test covers create, edit, find and
 * remove, counting and clearing, index access, server-side queries, and property reads including
 * image LOB resizing. The other builds a small category tree, 200 with children 201 and 202 plus a
 * separate root 203. It then checks tree maps, root queries, back-reference counts, and moving
 * children with paste, unbind and addChildren. Rows use fixed ids, so each id is created once per
 * database.
 */
package es.brilezo.jee.ejb.request;

import static org.junit.Assert.*;

import es.brilezo.example.Categoria;
import es.brilezo.example.Cliente;
import es.brilezo.example.Pedido;
import es.brilezo.example.Servidor;
import es.brilezo.jee.ejb.exception.InvalidParameterException;
import es.brilezo.jee.ejb.swing.tree.Filter;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.LobFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.swing.ImageIcon;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The facade's jobs, through the example's bean in the embedded container.
 */
public class AbstractFacadeTest {

    static RemoteFacade f;
    static LocalFacade lf;

    @BeforeClass
    public static void arranca() throws Exception {
        // The JNDI name is the module prefix, then "FacadeBean!", then the local interface's class
        // name.
        lf = (LocalFacade) Servidor.arranca().lookup(Servidor.MODULO + "FacadeBean!" + LocalFacade.class.getName());
        f = Servidor.facade;
    }

    static List l(Object... o) {
        return Arrays.asList(o);
    }

    /**
     * Creates and persists a category. A null padre makes it a root; otherwise the parent is
     * loaded with find, so the parent must already exist.
     */
    static Object categoria(long id, String nombre, Long padre) throws Exception {
        Categoria c = new Categoria();
        c.setId(id);
        c.setNombre(nombre);
        c.setPadre(padre == null ? null : (Categoria) f.find(Categoria.class, padre));
        f.create(c);
        return c;
    }

    /**
     * Builds an unsaved Pedido for addAll to persist.
     */
    static Object pedido(String codigo, Object cliente) {
        Pedido p = new Pedido();
        p.setCodigo(codigo);
        p.setCliente((Cliente) cliente);
        return p;
    }

    /**
     * Runs on the server with its EntityManager. COUNT yields a Number, hence the longValue in the
     * assertion.
     */
    static class CuentaPedidos implements RemoteQuery {
        public Object doQuery(EntityManager em) {
            return em.createQuery("SELECT COUNT(p) FROM Pedido p").getSingleResult();
        }
    }

    @Test
    public void createEditFindRemoveAndQueries() throws Exception {
        Categoria c = (Categoria) categoria(400, "uno", null);
        c.setNombre("dos");
        f.edit(c);
        assertEquals("dos", ((Categoria) f.find(Categoria.class, 400L)).getNombre());
        // Only 400 exists among the two ids, so one entity comes back.
        assertEquals(1, f.findMany(Categoria.class, l(400L, 499L)).size());
        assertEquals(f.count(Categoria.class), f.findAll(Categoria.class).size());
        f.remove(c);
        assertNull(f.find(Categoria.class, 400L));

        Object pk = Servidor.ac.create(Cliente.class, l("nombre"), l("FACHADA"));
        Object cliente = f.find(Cliente.class, pk);
        // Clears every pedido's sustituye reference first, so no pedido still points at another
        // when clear deletes them all.
        Servidor.ac.executeQuery("UPDATE Pedido p SET p.sustituye = NULL");
        f.clear(Pedido.class);
        assertTrue(f.isEmpty(Pedido.class));
        assertTrue(f.addAll(l(pedido("F9-A", cliente), pedido("F9-B", cliente))));
        assertEquals(2, f.count(Pedido.class));
        assertFalse(f.isEmpty(Pedido.class));
        assertEquals(2L, ((Number) f.doQuery(new CuentaPedidos())).longValue());
        assertEquals(l("F9-A", "F9-B"), lf.executeQueryLocal("SELECT p.codigo FROM Pedido p ORDER BY p.codigo"));
        // With exactly two rows, index 1 returns a pedido and index 2 returns null.
        assertTrue(((Pedido) f.get(Pedido.class, 1)).getCodigo().startsWith("F9-"));
        assertNull(f.get(Pedido.class, 2));

        assertEquals("FACHADA", lf.findLocalProperty(Cliente.class, pk, "nombre"));
        assertEquals(2, ((List) lf.findLocalProperty(Cliente.class, pk, "pedidos")).size());
        // The update call returns 1 here, and the value reads back with the same scale.
        assertEquals(1, lf.setLocalProperty(Cliente.class, pk, "saldo", new BigDecimal("3.00")));
        assertEquals(new BigDecimal("3.00"), lf.findLocalProperty(Cliente.class, pk, "saldo"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        Servidor.ac.set(Cliente.class, pk, "foto", new LobFile("f.png", "image/png", png.toByteArray()));
        // A 40x20 PNG resized to width 16 keeps its 2:1 ratio and comes back as a 16x8 ImageIcon.
        ImageIcon icon = (ImageIcon) lf.findLocalPropertyAndResizeIfImageLob(Cliente.class, pk, "foto", 16);
        assertEquals(16, icon.getIconWidth());
        assertEquals(8, icon.getIconHeight());
        // This LobFile is built without a content type and is returned as a LobFile, not resized.
        Servidor.ac.set(Cliente.class, pk, "foto", new LobFile("f.bin", png.toByteArray()));
        assertTrue(lf.findLocalPropertyAndResizeIfImageLob(Cliente.class, pk, "foto", 16) instanceof LobFile);
    }

    /**
     * Tree filter that rejects pk 202, used to check that getTree drops filtered children.
     */
    static class Sin202 implements Filter {
        public void init(EntityManager em) {
        }

        public boolean isValid(EntityManager em, Object pk) {
            return !pk.equals(202L);
        }
    }

    /**
     * Number of categories whose back-reference list "hijas" points from the given id.
     */
    static int hijas(long id) throws Exception {
        return lf.getBackRefCount(Categoria.class, id, "hijas").intValue();
    }

    @Test
    public void treesAndRelations() throws Exception {
        categoria(200, "T200", null);
        Object c201 = categoria(201, "T201", 200L);
        categoria(202, "T202", 200L);
        categoria(203, "T203", null);
        // The map's "root" key holds the root refs, and each parent pk maps to its children.
        // EntityRef equality ignores desc: (201, "") matches a ref whose desc is "T201".
        HashMap<Object, List<EntityRef>> t = f.getTree(Categoria.class, "nombre", "padre");
        assertTrue(t.get("root").contains(new EntityRef(200L, "T200")));
        assertEquals(l(new EntityRef(201L, ""), new EntityRef(202L, "")), t.get(200L));
        assertEquals("T201", t.get(200L).get(0).desc);
        assertEquals(l(new EntityRef(201L, "")), f.getTree(Categoria.class, "nombre", "padre", new Sin202()).get(200L));

        // 201 has a parent, so it is not a root, while 200 and 203 are.
        List ids = f.getRootIds(Categoria.class, "padre");
        assertTrue(ids.containsAll(l(200L, 203L)) && !ids.contains(201L));
        assertEquals(ids.size(), lf.getRootCount(Categoria.class, "padre").intValue());
        assertEquals(ids.size(), lf.getRoot(Categoria.class, "padre").size());
        assertEquals(ids.size(), f.getRootAsEntityRef(Categoria.class, "nombre", "padre").size());
        assertTrue(f.getRootAsEntityRef(Categoria.class, "nombre", "padre").contains(new EntityRef(203L, "")));
        assertEquals(2, hijas(200));
        assertEquals("T20", ((Categoria) lf.getBackRef(Categoria.class, 200L, "hijas", 1)).getNombre().substring(0, 3));

        // A local paste of 201 from 200 to 203 with the flag false must be rejected. pasteRemote
        // with true then moves it, leaving one child under each parent.
        try {
            lf.paste(Categoria.class, 203L, "hijas", l(c201), false, Categoria.class, 200L, "hijas");
            fail("copiada");
        } catch (InvalidParameterException e) {
        }
        f.pasteRemote(Categoria.class, 203L, "hijas", Categoria.class, l(201L), true, Categoria.class, 200L, "hijas");
        assertEquals(1, hijas(200));
        assertEquals(1, hijas(203));
        // Unbinding 201 from 203 clears its parent entirely.
        f.unbindRemote(Categoria.class, 203L, "hijas", Categoria.class, l(201L));
        assertEquals(0, hijas(203));
        assertNull(((Categoria) f.find(Categoria.class, 201L)).getPadre());
        // addChildren brings 201 back under 200, giving 200 two children again.
        f.addChildren(Categoria.class, 200L, "hijas", Categoria.class, l(201L));
        assertEquals(2, hijas(200));
        // Pasting with a null target pk leaves 202 without a parent, so 200 keeps only 201.
        lf.paste(Categoria.class, null, "hijas", l(f.find(Categoria.class, 202L)), true, Categoria.class, 200L, "hijas");
        assertNull(((Categoria) f.find(Categoria.class, 202L)).getPadre());
        assertEquals(1, hijas(200));
    }
}
