/*
 * Client-side singleton that listens on a JMS topic and replays each persistence event on the
 * Swing event thread to the subscribers of the event's class and to those subscribed to
 * everything. The JMS callback only fans the event out into a bounded queue of (refreshable,
 * event) pairs. Worker threads drain that queue one pair at a time under its lock and hand each
 * refresh over with invokeAndWait. When the backlog nears capacity, it is replaced by full
 * refreshes. close stops the workers and any producer waiting for room.
 */
package es.brilezo.jee.ejb.jms;

import es.brilezo.jee.ejb.swing.ClientSideModel;
import es.brilezo.util.Util;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Refresher implements MessageListener {
    private static final Logger log = LoggerFactory.getLogger(Refresher.class);

    private static final int MAX_THREAD_COUNT = 40;
    private static final int POOL_RESIZE = 10;
    private static final int INITIAL_POOL_SIZE = 10;
    private static final int QUEUE_SIZE = 15;

    /**
     * When false, a full queue never grows the worker pool, and the caller just waits for room.
     */
    public static boolean MULTI_THREAD = true;

    /**
     * Keyed by the exact class in an event's clazz field, so an event for a subclass does not
     * reach subscribers of its superclass.
     */
    private HashMap<Class, ArrayList<Refreshable>> listeners = new HashMap<Class, ArrayList<Refreshable>>();
    private List<Refreshable> listenersOfAll = new ArrayList<Refreshable>();

    private Connection con = null;

    /**
     * Must be set before the first getInstance call, because only that call reads it.
     */
    public static ConnectionFactory cf;
    public static Topic topic;
    public static MessageConsumer consumer;

    private static Refresher instance = null;

    /**
     * Synchronized, so concurrent first calls build a single instance.
     */
    public static synchronized Refresher getInstance() throws JMSException {
        if (instance == null) instance = new Refresher(cf, topic);
        return instance;
    }

    /**
     * Returns at once, because connecting happens on a separate thread. If the connection fails,
     * that thread logs the error, shows a message and ends the whole JVM with status 1.
     */
    private Refresher(final ConnectionFactory cf, final Topic topic) throws JMSException {
        final MessageListener listener = this;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // One worker is started before connecting, so queued events have a consumer
                    // from the first message on.
                    Thread t = new WorkerThread();
                    t.start();
                    con = cf.createConnection();
                    Session session = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    consumer = session.createConsumer(topic);
                    consumer.setMessageListener(listener);
                    con.start();

                    ClientSideModel.getInstance().flushAll();
                } catch(Exception e) {
                    log.error("No se pudo conectar con el servidor (JMS)", e);
                    Util.show(null, "No se pudo conectar con el servidor (JMS)");
                    System.exit(1);
                }
            }
        };
        t.start();
    }

    /**
     * Setting closed ends every worker loop and any wait in addEventToQueue. consumer and con are
     * set to null, so a second call only logs.
     */
    public synchronized void close() {
        log.debug("REFRESHER: Withdrawing from event notification ");
        closed = true;
        try {
            if (consumer != null) {
                consumer.setMessageListener(null);
                log.debug("REFRESHER: Closing consumer");
                consumer.close();
                consumer = null;
            } else log.debug("REFRESHER: Consumer was closed or not started");
            log.debug("REFRESHER: Consumer closed");
        } catch(Exception e) {
            e.printStackTrace();
            log.debug("REFRESHER: Error while closing consumner");
        }

        try {
            if (con != null) {
                con.close();
                log.debug("REFRESHER: Connection closed");
                con = null;
            } else log.debug("REFRESHER: Connection was closed or not started");
        } catch (JMSException e) {
            log.error("Encountered JMS exception", e);
        }
    }

    /**
     * Neither null nor duplicates are checked: a refreshable added twice gets every event twice.
     * unsubscribe never removes entries from this list.
     */
    public synchronized void subscribeToAll(Refreshable r) {
        listenersOfAll.add(r);
    }

    /**
     * Returns false when the class has no list or r is not in it. An emptied list stays in the
     * map.
     */
    public synchronized boolean unsubscribe(Class c, Refreshable r) {
        List<Refreshable> l = listeners.get(c);
        if (l != null) return l.remove(r);
        else return false;
    }

    /**
     * Registra el refreshable para recibir los eventos de persistencia de la clase indicada.
     * @param c       Clase cuyos eventos se quieren recibir
     * @param r       Objeto a refrescar
     */
    public synchronized void subscribe(Class c, Refreshable r) {
        if (r == null) throw new NullPointerException("Cannot subscribe null refreshable");
        if (c == null) throw new NullPointerException("Cannot subscribe to null Class");
        ArrayList<Refreshable> al = null;

        if (listeners.containsKey(c)) al = listeners.get(c);
        else {
            al = new ArrayList<Refreshable>();
            listeners.put(c, al);
        }
        // The list for a class is created on first use. Subscribing the same object to the same
        // class again is only logged.
        if (! al.contains(r)) al.add(r);
        else log.debug(r.getClass() + " "+r.toString()+ " already Subscribed to "+c.getSimpleName());
    }

    /**
     * Holds this refresher's lock while queuing. With capacity 15, once 14 or more pairs are
     * pending (remaining capacity 0 or 1), the backlog is cleared. Every per-class subscriber and
     * every subscribe-to-all one then gets one FULL_REFRESH pair. A refreshable subscribed to two
     * classes gets two.
     */
    public synchronized void refreshListeners(PersistenceEvent pe) throws Exception {
        ArrayList<Refreshable> allListeners = new ArrayList<Refreshable>();
        allListeners.addAll(listenersOfAll);
        if (queue.remainingCapacity() < 2) {
            for (Map.Entry<Class, ArrayList<Refreshable>> entry : listeners.entrySet())
                allListeners.addAll(entry.getValue());
            pe = new PersistenceEvent(PersistenceEvent.Type.FULL_REFRESH);
            queue.clear();
        } else {
            // Normal case: the subscribers of the event's exact class are added after the
            // subscribe-to-all ones.
            ArrayList<Refreshable> al = listeners.get(pe.clazz);
            if (al != null) allListeners.addAll(al);
        }
        for (Refreshable r : allListeners) addEventToQueue(r, pe);
    }

    int totalEvents = 0;
    int failed = 0;
    public void onMessage(Message m) {
        try {
            totalEvents++;
            // A message that is not an ObjectMessage holding a PersistenceEvent fails this cast
            // and counts as a failure.
            ObjectMessage om = (ObjectMessage) m;
            PersistenceEvent pe = (PersistenceEvent) om.getObject();
            refreshListeners(pe);
        } catch (Throwable t) {
            failed++;
            t.printStackTrace(System.err);
            // Shuts down only after more than ten failures, and only when failures exceed 90% of
            // all messages. For example, 11 failed of 12 gives 0.917 and closes; 11 of 13 gives
            // 0.846 and keeps going.
            if (failed > 10) {
                if ((float)failed / (float)totalEvents > 0.9)
                    // a listener may not close its own connection, so another thread closes it
                    new Thread() {
                        @Override
                        public void run() {
                            close();
                        }
                    }.start();
            }
        }
    }

    
    LinkedBlockingQueue<EventAndRefreshable> queue = new LinkedBlockingQueue<EventAndRefreshable>(QUEUE_SIZE);

    private static class EventAndRefreshable {
        PersistenceEvent pe;
        Refreshable r;

        @Override public String toString() {
            return "["+r.getClass().getSimpleName()+"->"+pe+"]\n";
        }
    }

    /**
     * Tries a non-blocking offer first. If the queue is full, multithreading is on and fewer than
     * MAX_THREAD_COUNT workers have started, ten more workers start and the offer is retried once.
     * After that it retries every 50 ms until there is room or the refresher closes; on close the
     * pair is dropped.
     */
    public synchronized void addEventToQueue(Refreshable r, PersistenceEvent pe) throws InterruptedException {
        EventAndRefreshable er = new EventAndRefreshable();
        er.r = r;
        er.pe = pe;
        boolean full = ! queue.offer(er);
        if (MULTI_THREAD && full && workerThreadCount < MAX_THREAD_COUNT) {
            for (int i = 0; i < POOL_RESIZE; i++) {
                Thread t = new WorkerThread();
                t.start();
            }
            full = ! queue.offer(er);
        }
        // waits for room, releasing this refresher meanwhile, so the event thread can still subscribe
        while (full && ! closed) {
            wait(50);
            full = ! queue.offer(er);
        }
    }

    private volatile boolean closed = false;
    /**
     * Incremented by each WorkerThread constructor and never decremented, so it counts every
     * worker ever started.
     */
    static volatile int workerThreadCount = 0;
    static volatile int busyThreads = 0;

    public class WorkerThread extends Thread {

        /**
         * The name uses the count before the increment, so the first worker is #0.
         */
        public WorkerThread() {
            super("Refresher worker Thread #"+workerThreadCount);
            workerThreadCount++;
        }

        @Override
        public void run() {
            // The outer loop restarts the inner one after an interrupt, so a worker stops only
            // once closed is set.
            while (! closed) {
                try {
                    while (! closed) {
                        // one worker at a time takes and hands on an event, so they reach the event thread
                        // in queue order and the cache is patched before the editors read it
                        synchronized (queue) {
                            // Waits up to 30 seconds while holding the queue lock, so other
                            // workers block meanwhile. A null result loops back to recheck closed.
                            final EventAndRefreshable er = queue.poll(30, TimeUnit.SECONDS);
                            if (er != null) {
                                busyThreads++;
                                try {
                                    // Blocks this worker until the refresh has run on the Swing
                                    // event thread. Exceptions from refresh are printed inside the
                                    // runnable, so a failing subscriber does not stop the worker.
                                    EventQueue.invokeAndWait(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                er.r.refresh(er.pe);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (InterruptedException t) {
                                    t.printStackTrace();
                                } catch (InvocationTargetException t) {
                                    t.printStackTrace();
                                }
                                busyThreads--;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
