/*
 * Exercises EJBPersistedList as a list view of every Categoria row, backed by the remote facade.
 * add, addAll and remove go through to the server. refresh reloads the list, and mergeAll writes
 * edited elements back. Sizes are measured against n, the count before the test, so rows left by
 * other tests do not matter.
 */
package es.brilezo.jee.ejb.persistence;

import static org.junit.Assert.*;

import es.brilezo.example.Categoria;
import es.brilezo.example.Ejemplo;
import es.brilezo.example.Servidor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EJBPersistedListTest {

    /**
     * Builds an unsaved Categoria with the given id and the name "L" plus the id, for example
     * "L300".
     */
    static Object categoria(long id) {
        Categoria c = new Categoria();
        c.setId(id);
        c.setNombre("L" + id);
        return c;
    }

    /**
     * Maps Categoria elements to their ids, so the list's order can be compared with findAll's.
     */
    static List ids(List l) {
        List ids = new ArrayList();
        for (Object o : l) {
            ids.add(((Categoria) o).getId());
        }
        return ids;
    }

    @Test
    public void listOverTheFacade() throws Exception {
        Ejemplo.une();
        EJBPersistedList l = new EJBPersistedList(Servidor.facade, Categoria.class);
        int n = l.size();
        Object a = categoria(300);
        assertTrue(l.add(a));
        assertTrue(l.addAll(Arrays.asList(categoria(301), categoria(302))));
        assertEquals(n + 3, l.size());
        assertTrue(ids(l).containsAll(Arrays.asList(300L, 301L, 302L)));
        // Index n is the first position after the rows that were already there.
        assertNotNull(((Categoria) l.get(n)).getNombre());
        assertTrue(l.remove(a));
        l.refresh(null);
        assertEquals(n + 2, l.size());
        // After refresh(null), the list holds the same ids in the same order as the facade's
        // findAll.
        assertEquals(ids(Servidor.facade.findAll(Categoria.class)), ids(l));

        synchronized (l) { // an event of the changes above refreshes the list meanwhile
            for (Object o : l) {
                if (Long.valueOf(301L).equals(((Categoria) o).getId())) {
                    ((Categoria) o).setNombre("cambiada");
                }
            }
            l.mergeAll();
        }
        // A fresh find from the server shows the name changed inside the loop, so mergeAll wrote
        // it back.
        assertEquals("cambiada", ((Categoria) Servidor.facade.find(Categoria.class, 301L)).getNombre());
    }
}
