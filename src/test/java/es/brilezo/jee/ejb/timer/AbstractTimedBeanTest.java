/*
 * Drives the RelojBean timer service, deployed by the example server, through start, retiming,
 * stop and a duplicated timer. It watches the bean's static TICS counter, which each timeout
 * increments, rather than timer internals. Both tests leave the service stopped so the shared
 * counter stays quiet between them.
 */
package es.brilezo.jee.ejb.timer;

import static org.junit.Assert.*;

import es.brilezo.example.Servidor;

import org.junit.Test;

public class AbstractTimedBeanTest {

    static void esperaTics(int n) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds, then fails showing the count
        // reached.
        for (int i = 0; i < 100 && RelojBean.TICS.get() < n; i++) {
            Thread.sleep(50);
        }
        assertTrue("tics " + RelojBean.TICS.get(), RelojBean.TICS.get() >= n);
    }

    @Test
    public void startTickChangeIntervalStop() throws Exception {
        TimedBean t = (TimedBean) Servidor.arranca().lookup(Servidor.MODULO + "RelojBean");
        assertFalse(t.isRunning());
        assertTrue(t.arrancaServicio().startsWith("Servicio arrancado"));
        assertTrue(t.isRunning());
        assertTrue(t.arrancaServicio().startsWith("El servicio ya esta en marcha"));
        esperaTics(2);
        t.setIntervalo(50);
        assertTrue(t.isRunning());
        // The target is taken from the current count, so it waits for two ticks on the new 50 ms
        // interval.
        esperaTics(RelojBean.TICS.get() + 2);
        assertTrue(t.paraServicio().startsWith("Serivicio detenido"));
        assertFalse(t.isRunning());
        int n = RelojBean.TICS.get();
        // Six 50 ms intervals pass with no tick, showing that stopping cancelled the timer.
        Thread.sleep(300);
        assertEquals(n, RelojBean.TICS.get());
        assertEquals("El servicio no estaba en marcha", t.paraServicio());
    }

    @Test
    public void aDuplicateTimerIsCancelledAlone() throws Exception {
        TimedBean t = (TimedBean) Servidor.arranca().lookup(Servidor.MODULO + "RelojBean");
        t.arrancaServicio();
        // Makes the next timeout create a second timer with the same name; the service must still
        // report running five ticks later.
        RelojBean.DUPLICA.set(true);
        esperaTics(RelojBean.TICS.get() + 5);
        assertTrue(t.isRunning());
        t.paraServicio();
    }
}
