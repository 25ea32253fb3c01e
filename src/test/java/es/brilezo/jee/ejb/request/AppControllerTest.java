/*
 * Tests AppController, which takes property names and values as parallel lists and parses string
 * values into typed fields. It hands values back converted for transport: entities as EntityRef,
 * contract files as ServerFile, LOBs as LobFileRef. The tests cover create with validation errors
 * naming the bad parameter, get and set, removal refused while rows still refer to an entity, and
 * accent-insensitive search ordering. They also cover foreign-key candidates, filtered back
 * references, query execution, and the entity listener's dispatcher thread. Contract files written
 * under Cliente.CONTRATOS during the tests are deleted after the class.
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
import es.brilezo.jee.entity.LobFileRef;
import es.brilezo.jee.entity.ServerFile;
import es.brilezo.jee.entity.TemporalFormat;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application controller's jobs, through the example's bean in the embedded container.
 */
public class AppControllerTest {

    /**
     * Set from Servidor.ac once the container is up.
     */
    static AppController ac;

    @BeforeClass
    public static void arranca() throws Exception {
        Servidor.arranca();
        ac = Servidor.ac;
    }

    /**
     * Removes the two contract files that the create calls store on the server's disk.
     */
    @AfterClass
    public static void borraContratos() {
        new File(Cliente.CONTRATOS, "ac1.txt").delete();
        new File(Cliente.CONTRATOS, "ac2.txt").delete();
    }

    static List l(Object... o) {
        return Arrays.asList(o);
    }

    /**
     * The file's content is its own name's bytes, so the stored file can be compared with
     * name.getBytes().
     */
    static ServerFile fichero(String name) {
        ServerFile sf = new ServerFile();
        sf.name = name;
        sf.data = name.getBytes();
        return sf;
    }

    /**
     * importe goes in as a string for the controller to parse, for example "3".
     */
    static Object pedido(String codigo, Object cliente, String importe) throws Exception {
        return ac.create(Pedido.class, l("codigo", "cliente", "importe"), l(codigo, cliente, importe));
    }

    /**
     * Expects create to fail with InvalidParameterException, and the exception must name the
     * offending property.
     */
    static void rechaza(String param, Class c, List p, List v) {
        try {
            ac.create(c, p, v);
            fail("aceptado " + v);
        } catch (InvalidParameterException e) {
            assertEquals(param, e.getParameterName());
        }
    }

    @Test
    public void createParsesValuesAndNamesTheBadField() throws Exception {
        Object pk = ac.create(Cliente.class, l("nombre", "alta", "saldo", "tipo", "activo", "contrato", "foto"),
                l("josé ruiz", "02/03/2021", "1234.5", "EMPRESA", "false", fichero("ac1.txt"),
                        new LobFile("f.png", "image/png", new byte[] { 1, 2 })));
        Cliente c = (Cliente) Servidor.facade.find(Cliente.class, pk);
        // Values come back parsed. "josé ruiz" is stored upper-cased as "JOSÉ RUIZ". "1234.5"
        // becomes 1234.50; BigDecimal.equals compares scale, so the stored value must have scale
        // 2.
        assertEquals("JOSÉ RUIZ", c.getNombre());
        assertEquals(TemporalFormat.DATE.parse("02/03/2021"), c.getAlta());
        assertEquals(new BigDecimal("1234.50"), c.getSaldo());
        assertEquals(Cliente.Tipo.EMPRESA, c.getTipo());
        assertEquals(Boolean.FALSE, c.getActivo());
        assertEquals("ac1.txt", c.getContrato());
        // The uploaded contract was written under Cliente.CONTRATOS with the uploaded bytes.
        assertArrayEquals("ac1.txt".getBytes(), Files.readAllBytes(new File(Cliente.CONTRATOS, "ac1.txt").toPath()));
        assertArrayEquals(new byte[] { 1, 2 }, c.getFoto().data);

        // The cliente can be passed as an EntityRef, and get returns the reference as an EntityRef
        // with the same pk.
        Object ped = pedido("AC1-A", new EntityRef(pk, "JOSÉ RUIZ"), "3");
        assertEquals(pk, ((EntityRef) ac.get(Pedido.class, ped, "cliente")).pk);
        // After creating category 101 with padre 100, category 100 must exist.
        ac.create(Categoria.class, l("id", "nombre", "padre"), l(101L, "hija", 100L));
        assertNotNull(Servidor.facade.find(Categoria.class, 100L));
        // createChild creates category 102 and links it into the cliente's "categorias" list.
        ac.createChild(Categoria.class, l("id", "nombre"), l(102L, "nueva"), Cliente.class, pk, "categorias", "clientes");
        assertEquals(l(new EntityRef(102L, "nueva")), ac.get(Cliente.class, pk, "categorias"));

        // Rejected: an empty name, a name containing '@', an unparsable date or amount, and a
        // duplicate category id 101. Each error names its field.
        rechaza("nombre", Cliente.class, l("nombre"), l(""));
        rechaza("nombre", Cliente.class, l("nombre"), l("mal@nombre"));
        rechaza("alta", Cliente.class, l("nombre", "alta"), l("X", "ayer"));
        rechaza("saldo", Cliente.class, l("nombre", "saldo"), l("X", "mucho"));
        rechaza("id", Categoria.class, l("id", "nombre"), l(101L, "otra"));
    }

    @Test
    public void getConvertsValuesForTransport() throws Exception {
        Object pk = ac.create(Cliente.class, l("nombre", "contrato", "foto"),
                l("ana", fichero("ac2.txt"), new LobFile("f.png", "image/png", new byte[] { 1 })));
        Object ped = pedido("AC2-A", pk, "1");
        // One row holds the values in the requested order: the name, the contract as ServerFile
        // with the file bytes, and the photo as a LobFileRef with its content type.
        Object[] row = ac.get(Cliente.class, pk, l("nombre", "contrato", "foto"));
        assertEquals("ANA", row[0]);
        assertArrayEquals("ac2.txt".getBytes(), ((ServerFile) row[1]).data);
        assertEquals("image/png", ((LobFileRef) row[2]).contentType);
        // A collection property comes back as a list of EntityRefs.
        assertEquals(l(new EntityRef(ped, "")), ac.get(Cliente.class, pk, "pedidos"));

        // With a list of pks, get returns one row per pk; [0][1] is the first row's cliente, an
        // EntityRef whose desc is the cliente's name.
        EntityRef cliente = (EntityRef) ((Object[]) ac.get(Pedido.class, l(ped), l("codigo", "cliente"))[0])[1];
        assertEquals(pk, cliente.pk);
        assertEquals("ANA", cliente.desc);
        // full[0] is the pk list and full[1] holds the rows. A row is found by the pk's index, and
        // the column by the metadata's columnNames.
        Object[] full = ac.getFullTable(Pedido.class);
        int i = ((List) full[0]).indexOf(ped);
        int col = ac.getEntityMetaData(Pedido.class).columnNames.indexOf("cliente");
        assertEquals(cliente, ((Object[]) ((Object[]) full[1])[i])[col]);
        assertTrue(ac.getPKs(Pedido.class).contains(ped));
    }

    @Test
    public void getOnePropertyGivesAOneElementRow() throws Exception {
        Object ped = pedido("AC2-B", ac.create(Cliente.class, l("nombre"), l("UNA")), "1");
        // A single requested property still yields a one-element row array.
        assertArrayEquals(new Object[] { "AC2-B" }, ac.get(Pedido.class, ped, l("codigo")));
    }

    @Test
    public void setParsesAndRefusesKeys() throws Exception {
        Object pk = ac.create(Cliente.class, l("nombre"), l("SET"));
        Object ped = pedido("AC3-A", pk, "1");
        // set parses strings the same way create does, and upper-cases the name.
        ac.set(Cliente.class, pk, "saldo", "7.25");
        ac.set(Cliente.class, pk, "nombre", "cambiado");
        Cliente c = (Cliente) Servidor.facade.find(Cliente.class, pk);
        assertEquals(new BigDecimal("7.25"), c.getSaldo());
        assertEquals("CAMBIADO", c.getNombre());
        // Changing a Cliente's id or a Pedido's codigo is refused with a message containing
        // "cambiar".
        for (Object[] a : new Object[][] { { Cliente.class, pk, "id", "9" }, { Pedido.class, ped, "codigo", "X" } }) {
            try {
                ac.set((Class) a[0], a[1], (String) a[2], a[3]);
                fail("cambiado " + a[2]);
            } catch (InvalidParameterException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("cambiar"));
            }
        }
    }

    @Test
    public void removeRefusedWhileRowsReferToIt() throws Exception {
        // categorias is given as a list of ids, here the single id 104.
        Object pk = ac.create(Cliente.class, l("nombre", "categorias"), l("BORRAR", l(104L)));
        Object ped = pedido("AC4-A", pk, "1");
        try {
            ac.remove(Cliente.class, pk);
            fail();
        } catch (InvalidParameterException e) {
            // The refusal counts the referring rows by class, "1 Pedido(s)". Once forceRemove
            // deletes that pedido, the cliente can be removed.
            assertTrue(e.getMessage(), e.getMessage().contains("1 Pedido(s)"));
        }
        ac.forceRemove(Pedido.class, ped);
        ac.remove(Cliente.class, pk);
        assertNull(Servidor.facade.find(Pedido.class, ped));
        assertNull(Servidor.facade.find(Cliente.class, pk));
    }

    @Test
    public void searchIgnoresAccentsAndPutsThePhraseFirst() throws Exception {
        Object a = ac.create(Cliente.class, l("nombre"), l("ÁNGEL QUIÑONES TÉLLEZ"));
        Object d = ac.create(Cliente.class, l("nombre"), l("QUIÑONES TÉLLEZ SA"));
        Object b = ac.create(Cliente.class, l("nombre"), l("TÉLLEZ QUIÑONES"));
        Object c = ac.create(Cliente.class, l("nombre"), l("QUIÑONES"));
        // Accents and case are ignored: "Quinones tellez" matches QUIÑONES. The result does not
        // follow the input order c, b, a, d. Names holding the words in the typed order (a, d)
        // come before the reversed ones (b), and the name with one word only (c) comes last.
        assertEquals(l(a, d, b, c), ac.search(Cliente.class, "Quinones tellez", l(c, b, a, d)));
        LocalFacade lf = (LocalFacade) Servidor.arranca().lookup(Servidor.MODULO + "FacadeBean!" + LocalFacade.class.getName());
        List nombres = new ArrayList();
        // searchLocal looks the text up in the given property and returns entities whose toString
        // is the name. Here the name that begins with the phrase comes first.
        for (Object o : lf.searchLocal(Cliente.class, "nombre", "quinones tellez")) {
            nombres.add(o.toString());
        }
        assertEquals(l("QUIÑONES TÉLLEZ SA", "ÁNGEL QUIÑONES TÉLLEZ", "TÉLLEZ QUIÑONES", "QUIÑONES"), nombres);
    }

    @Test
    public void foreignKeyValuesAndEntityRefs() throws Exception {
        Object activo = ac.create(Cliente.class, l("nombre"), l("ACTIVO"));
        Object baja = ac.create(Cliente.class, l("nombre", "activo"), l("DE BAJA", "false"));
        Object p1 = pedido("AC6-A", activo, "1");
        Object p2 = ac.create(Pedido.class, l("codigo", "cliente", "sustituye"), l("AC6-B", activo, p1));
        // With no pk, p2 is offered for "sustituye" but p1 is not, since p2 already replaces p1.
        List<EntityRef> libres = ac.getFKValues(Pedido.class, null, "sustituye");
        assertTrue(libres.contains(new EntityRef(p2, "")));
        assertFalse(libres.contains(new EntityRef(p1, "")));
        assertEquals("ACTIVO", ac.getEntityRef(Cliente.class, activo).desc);
        // The list leaves out the cliente created with activo false.
        List<EntityRef> todos = ac.getAllEntityRefs(Cliente.class);
        assertTrue(todos.contains(new EntityRef(activo, "")));
        assertFalse(todos.contains(new EntityRef(baja, "")));
    }

    /**
     * Keeps pedidos whose importe, loaded with find, is under 10.
     */
    static class Barato implements Filter {
        public void init(EntityManager em) {
        }

        public boolean isValid(EntityManager em, Object pk) {
            return em.find(Pedido.class, pk).getImporte().intValue() < 10;
        }
    }

    @Test
    public void backReferenceIdsWithConditionOrFilter() throws Exception {
        Object pk = ac.create(Cliente.class, l("nombre"), l("REFS"));
        Object barato = pedido("AC7-A", pk, "5");
        Object caro = pedido("AC7-B", pk, "50");
        // In the condition, X stands for the referring pedido: importe 50 passes "> 10" and 5 does
        // not. The filter picks the opposite one.
        assertEquals(l(caro), ac.getBackReferenceIds(Cliente.class, pk, "pedidos", "X.importe > 10"));
        assertEquals(l(barato), ac.getBackReferenceIds(Cliente.class, pk, "pedidos", new Barato()));
    }

    @Test
    public void eventDispatcherEndsWhenInterrupted() throws Exception {
        // Takes a snapshot of the threads before building the listener. Exactly one new thread
        // whose class ends in "$QueueDispatcher" must appear and must stop within five seconds of
        // being interrupted.
        Set<Thread> antes = Thread.getAllStackTraces().keySet();
        new DefaultEntityListener();
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!antes.contains(t) && t.getClass().getName().endsWith("$QueueDispatcher")) {
                t.interrupt();
                t.join(5000);
                assertFalse(t.isAlive());
                n++;
            }
        }
        assertEquals(1, n);
    }

    @Test
    public void executeQueryAndChecks() throws Exception {
        ac.create(Cliente.class, l("nombre"), l("CONSULTA"));
        String s = ac.executeQuery("SELECT c.nombre FROM Cliente c WHERE c.nombre = 'CONSULTA'");
        // A SELECT returns its values and then "1 registros"; an UPDATE returns the affected row
        // count.
        assertTrue(s, s.startsWith("CONSULTA\n1 registros"));
        assertEquals("Filas afectadas: 1", ac.executeQuery("UPDATE Cliente c SET c.notas = 'n' WHERE c.nombre = 'CONSULTA'"));
        try {
            // A query on an unknown entity surfaces as InvalidParameterException.
            ac.executeQuery("SELECT x FROM Nada x");
            fail();
        } catch (InvalidParameterException e) {
        }
        assertTrue(ac.check());
        // checkLarge accepts a 100000-byte payload and returns true.
        assertEquals(true, ac.checkLarge(new byte[100000]));
    }
}
