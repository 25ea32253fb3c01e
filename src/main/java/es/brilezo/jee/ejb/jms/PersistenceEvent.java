/*
 * Serializable message body published over JMS after an entity is created, updated or deleted, and
 * consumed by the client-side refresher. FULL_REFRESH tells listeners to reload everything. The
 * fields are public and set directly after construction, as is done with memo.
 */
package es.brilezo.jee.ejb.jms;

import java.io.Serializable;

public class PersistenceEvent implements Serializable {
    public enum Type {CREATE, DELETE, UPDATE, FULL_REFRESH};

    public Type type;
    public Class clazz;
    public Object pk;
    public String p;
    public Object nv;
    public Object source;
    public String memo;

    public PersistenceEvent(Type t) {
        this.type = t;
        // The refresher's FULL_REFRESH events are built with this constructor, so they carry this
        // class as clazz, and toString has a non-null clazz to print.
        this.clazz = PersistenceEvent.class;
    }

    public PersistenceEvent(Type t, Class c) {
        this.type = t;
        this.clazz = c;
    }

    public PersistenceEvent(Type t, Class c, Object source) {
        this.type = t;
        this.clazz = c;
        this.source = source;
    }

    public PersistenceEvent(Type t, Class c, Object source, Object pk) {
        this.type = t;
        this.clazz = c;
        this.source = source;
        this.pk = pk;
    }

    @Override
    public String toString() {
        String source = this.source != null ? this.source.getClass().getSimpleName() : "unknown";
        return type.name() + " " + clazz.getSimpleName() +" pk="+pk+" p="+p+" nv="+nv+ " source="+source + " memo="+memo;
    }
}
