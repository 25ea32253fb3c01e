/*
 * Buffers serialisable messages in an in-memory queue and forwards them to a JMS topic from a
 * background thread, so sendMessage never waits on JMS. Each instance whose constructor sees
 * isJmsPresent() true starts its own QueueDispatcher, which polls that instance's queue every two
 * seconds, opens a connection, session and producer lazily, and closes them whenever the queue is
 * empty or a send fails. Subclasses provide the connection factory and topic. The static running
 * flag, shared by all instances, is checked by every dispatcher before each poll.
 */
package es.brilezo.jee.ejb.request;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueuedEntityListener extends AbstractEntityListener {

    private static final Logger log = LoggerFactory.getLogger(QueuedEntityListener.class);

    public static Object lock = new Object();

    /**
     * Checked by each dispatcher loop before each poll; once it is false a dispatcher closes its
     * JMS objects and its thread ends.
     */
    public static boolean running = true;

    /**
     * Per-instance queue with the default capacity of Integer.MAX_VALUE, filled by sendMessage
     * callers and drained only by this instance's dispatcher thread.
     */
    LinkedBlockingQueue<Serializable> queue = new LinkedBlockingQueue<Serializable>();

    public QueuedEntityListener() {
        if(isJmsPresent()) {
            log.debug("Launching QueueDispatcher");
            new QueueDispatcher().start();
        } else {
            log.warn("JMS disabled");
        }
    }

    @Override
    protected void sendMessage(Serializable s) {
        // offer never blocks; it returns false only when the queue is at capacity, and then the
        // message is dropped after the error print.
        if (!queue.offer(s)) {
            System.err.println("QUE FULL!! while tying to send " + s + " queu size is " + queue.size()
                            + " discarding message");
        }
    }

    @Override
    protected abstract ConnectionFactory getConnectionFactory();

    @Override
    protected abstract Topic getTopic();

    private class QueueDispatcher extends Thread {

        Connection con = null;
        Session ses = null;
        MessageProducer producer = null;

        @Override
        public void run() {
            while (running && !isInterrupted()) {
                Serializable o = null;
                try {
                    // The two-second timeout lets the loop recheck running and the interrupt flag
                    // even when no messages arrive.
                    o = queue.poll(2, TimeUnit.SECONDS);
                } catch (Throwable t) {
                    t.printStackTrace();
                    // poll clears the interrupt flag when it throws InterruptedException, so
                    // calling interrupt again restores it and the while condition then ends the
                    // loop.
                    interrupt(); // keep the request to stop
                }
                // An empty poll releases the JMS objects, so a connection stays open only while
                // messages keep arriving within two seconds of each other.
                if (o == null)
                    closeStuff();
                else
                    try {
                        dispatchEvent(o, 0);
                    } catch (Throwable t) {
                        closeStuff();
                        t.printStackTrace();
                    }
            }
            closeStuff();
        }

        /**
         * Recurses after each failure with attempt raised by one; starting from 0 the message is
         * tried at most four times (attempts 0 to 3), and after the fourth failure it is dropped
         * with only the printed error.
         */
        protected void dispatchEvent(Serializable s, int attempt) {
            try {
                openStuff();
                ObjectMessage om = ses.createObjectMessage();
                om.setObject(s);
                producer.send(om);

                System.out.println("... MESSAGE " + s + " SENT OK queue size = " + queue.size() + " on attempt " + attempt);
            } catch (Throwable t) {
                System.err.println("... MESSAGE SENT FAILED!!!!: " + t.getMessage() + " on attempt "
                                + attempt + " quee size= " + queue.size());
                // Closing here makes openStuff build a fresh connection, session and producer for
                // the retry.
                closeStuff();
                // retry
                if (attempt < 3) {
                    attempt++;
                    dispatchEvent(s, attempt);
                }
            }
        }

        private void openStuff() throws JMSException {
            // Opens all three objects together only when there is no connection; if
            // getConnectionFactory returns null nothing is opened, ses stays null, and
            // createObjectMessage then throws into the retry path.
            if (con == null && getConnectionFactory() != null) {
                con = getConnectionFactory().createConnection();
                ses = con.createSession(false, Session.AUTO_ACKNOWLEDGE);
                producer = ses.createProducer(getTopic());
            }
        }

        /**
         * Each close failure is swallowed so the remaining objects are still closed, and the final
         * assignments null all three fields even when a close threw.
         */
        private void closeStuff() {
            if (ses != null) {
                try {
                    ses.close();
                    ses = null;
                } catch (Throwable t) {
                }
            }
            if (producer != null) {
                try {
                    producer.close();
                    producer = null;
                } catch (Throwable t) {
                }
            }
            if (con != null) {
                try {
                    con.close();
                    con = null;
                } catch (Throwable t) {
                }
            }
            ses = null;
            producer = null;
            con = null;
        }
    }
}
