/*
 * JPA entity listener base that publishes a PersistenceEvent to a JMS topic after each insert,
 * update or delete. The subclass supplies the connection factory and topic; a null factory turns
 * publishing off. Each event is sent from a new thread with a fresh connection, session and
 * producer, and a failed send is retried.
 */
package es.brilezo.jee.ejb.request;

import es.brilezo.jee.ejb.jms.PersistenceEvent;

import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEntityListener {
    private static final Logger log = LoggerFactory.getLogger(AbstractEntityListener.class);

    /**
     * Per-thread switch. Unset or TRUE means enabled; any other value disables events for that
     * thread only.
     */
    public static ThreadLocal enabled = new ThreadLocal();

    public static boolean isEnabled() {
        if (enabled.get() != null)
            if (! Boolean.TRUE.equals(enabled.get())) return false;
        return true;
    }

    public boolean isJmsPresent() {
        return getConnectionFactory() != null;
    }

    public static void setEnabled(boolean b) {
        enabled.set(b);
    }

    @PostPersist
    public void postPersist(Object o) {
        sendPersistenceEvent(PersistenceEvent.Type.CREATE, o);
    }

    @PostUpdate
    public void postUpdate(Object o) {
        sendPersistenceEvent(PersistenceEvent.Type.UPDATE, o);
    }

    @PostRemove
    public void postRemove(Object o) {
        sendPersistenceEvent(PersistenceEvent.Type.DELETE, o);
    }

    public void sendPersistenceEvent(PersistenceEvent.Type type, Object o) {
        if (isEnabled() && isJmsPresent()) {
            try {
                Object pk = DefaultController.getId(o);
                // The event's clazz is the entity's runtime class, source is this listener's Class
                // object, and memo is the entity's string form.
                PersistenceEvent pe = new PersistenceEvent(type, o.getClass(), getClass(), pk);
                pe.memo = "" + o;
                sendMessage(pe);
            } catch (Throwable t) {
                // Errors are printed and swallowed, so they never propagate out of the JPA
                // callback.
                t.printStackTrace();
            }
        }
    }

    protected void sendMessage(final Serializable s) {
        // Sending on a new thread keeps the JMS round trip off the thread doing the persisting.
        Thread t = new Thread() {
            @Override
            public void run() {
                sendMessage(s, 0);
            }
        };
        t.start();
    }

    protected void sendMessage(Serializable s, int attempt) {
	    sendMessage(s, attempt, null, null, null);
    }

    /**
     * The connection, session and producer arguments are always overwritten. The finally block
     * closes whatever was opened and ignores any errors, even after a normal close. A failed send
     * is retried at once on the same thread with attempt raised by one, up to attempt 3, so there
     * are four tries in all.
     */
    protected void sendMessage(Serializable s, int attempt, Connection con, Session ses, MessageProducer producer) {
        boolean sent = false;
	    try {
            con = getConnectionFactory().createConnection();

            ses = con.createSession(false, Session.AUTO_ACKNOWLEDGE);

            producer = ses.createProducer(getTopic());
            ObjectMessage om = ses.createObjectMessage();
            om.setObject(s);
            producer.send(om);

            producer.close();
            ses.close();
            con.close();

            sent = true;
	    } catch (Throwable t) {
	        log.error("... FAILED", t);
	    } finally {
            if (producer != null) try { producer.close(); } catch (Throwable t) {}
            if (ses != null) try { ses.close(); } catch (Throwable t) {}
            if (con != null) try { con.close(); } catch (Throwable t) {}
        }
        if (! sent && attempt < 3) {
            attempt ++;
            sendMessage(s, attempt);
        }
    }

    protected abstract ConnectionFactory getConnectionFactory();

    protected abstract Topic getTopic();
}
