/*
 * Checks that changes made through the application controller reach Refreshable subscribers of the
 * Refresher singleton as PersistenceEvents. Each test links the example with Ejemplo.une,
 * registers collectors, waits until Refresher.consumer is set, then creates, updates or deletes
 * rows. Delivery happens asynchronously, so the tests poll with espera instead of checking once.
 * The first test checks per-class and all-class routing. The second checks that one event reaches
 * twenty subscribers while an earlier one blocks.
 */
package es.brilezo.jee.ejb.jms;

import static org.junit.Assert.*;

import es.brilezo.example.Categoria;
import es.brilezo.example.Cliente;
import es.brilezo.example.Pedido;
import es.brilezo.example.Ejemplo;
import es.brilezo.example.Servidor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Persistence events of the entity listener, carried over the container's JMS topic to the
 * Refresher's subscribers.
 */
public class RefresherTest {

    /**
     * Records each event as "TYPE SimpleName pk", for example "CREATE Pedido 7". The list is
     * synchronized because refresh may run on a thread other than the test's while the test reads
     * it.
     */
    static class Recibidos implements Refreshable {
        List<String> eventos = Collections.synchronizedList(new ArrayList<String>());

        public void refresh(PersistenceEvent pe) {
            eventos.add(pe.type + " " + pe.clazz.getSimpleName() + " " + pe.pk);
        }
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, until l holds every expected element. The
     * final assertion puts the list's contents in the failure message.
     */
    static void espera(List l, Object... esperados) throws InterruptedException {
        for (int i = 0; i < 200 && !l.containsAll(Arrays.asList(esperados)); i++) {
            Thread.sleep(50);
        }
        assertTrue(l.toString(), l.containsAll(Arrays.asList(esperados)));
    }

    @Test
    public void eventsReachSubscribersByClassAndToAll() throws Exception {
        Ejemplo.une();
        Recibidos dePedido = new Recibidos();
        Recibidos todos = new Recibidos();
        Refresher.getInstance().subscribe(Pedido.class, dePedido);
        Refresher.getInstance().subscribeToAll(todos);
        // Waits up to about ten seconds for the consumer to exist, so the changes below come after
        // it. If it never appears the loop ends quietly and the later espera fails.
        for (int i = 0; i < 200 && Refresher.consumer == null; i++) {
            Thread.sleep(50);
        }
        Object cli = Servidor.ac.create(Cliente.class, Arrays.asList("nombre"), Arrays.asList("EVENTOS"));
        Object ped = Servidor.ac.create(Pedido.class, Arrays.asList("codigo", "cliente"), Arrays.asList("R11-A", cli));
        Servidor.ac.set(Pedido.class, ped, "importe", "9");
        Servidor.ac.remove(Pedido.class, ped);
        // dePedido is subscribed to Pedido only, so it must see all three Pedido events.
        espera(dePedido.eventos, "CREATE Pedido " + ped, "UPDATE Pedido " + ped, "DELETE Pedido " + ped);
        // The catch-all subscriber must see both the Cliente and the Pedido events.
        espera(todos.eventos, "CREATE Cliente " + cli, "DELETE Pedido " + ped);
        // Per-class routing: the Cliente creation must never reach the Pedido-only subscriber.
        assertFalse(dePedido.eventos.toString(), dePedido.eventos.contains("CREATE Cliente " + cli));
    }

    @Test
    public void anEventReachesMoreSubscribersThanTheQueueHolds() throws Exception {
        Ejemplo.une();
        // This first Categoria subscriber sleeps 500 ms on each event, so the twenty plain
        // subscribers added after it are served while it still holds the delivery.
        Refresher.getInstance().subscribe(Categoria.class, new Recibidos() {
            public void refresh(PersistenceEvent pe) {
                try {
                    Thread.sleep(500); // holds the event thread while the others are queued
                } catch (InterruptedException e) {
                }
            }
        });
        List<Recibidos> rs = new ArrayList<Recibidos>();
        for (int i = 0; i < 20; i++) {
            rs.add(new Recibidos());
            Refresher.getInstance().subscribe(Categoria.class, rs.get(i));
        }
        for (int i = 0; i < 200 && Refresher.consumer == null; i++) {
            Thread.sleep(50);
        }
        // One creation is enough; every one of the twenty collectors must receive the same CREATE
        // line.
        Object cat = Servidor.ac.create(Categoria.class, Arrays.asList("id", "nombre"), Arrays.asList(500L, "RAFAGA"));
        for (Recibidos r : rs) {
            espera(r.eventos, "CREATE Categoria " + cat);
        }
    }
}
