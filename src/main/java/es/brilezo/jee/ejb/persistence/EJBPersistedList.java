/*
 * List of every entity of one class, kept in step with the server. It subscribes to the refresher
 * for that class, and on each event it reloads its whole contents from the facade. Writes go
 * straight to the facade: adds reload at once, while removals leave the local contents until the
 * next refresh. get and size ask the facade on every call rather than reading the local copy.
 */
package es.brilezo.jee.ejb.persistence;

import es.brilezo.jee.ejb.jms.PersistenceEvent;
import es.brilezo.jee.ejb.jms.Refreshable;
import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.ejb.request.RemoteFacade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EJBPersistedList extends ArrayList implements Serializable, Refreshable {
    RemoteFacade facade;
    private Class clazz;

    public EJBPersistedList(RemoteFacade facade, Class c) throws Exception {
        Refresher.getInstance().subscribe(c, this);
        this.facade = facade;
        this.clazz = c;
        // Fills the list before the constructor returns. The null event is ignored by refresh.
        refresh(null);
    }

    @Override
    public synchronized void refresh(PersistenceEvent pe) throws Exception {
        List l = facade.findAll(clazz);
        super.clear();
        super.addAll(l);
    }

    public synchronized void mergeAll() {
        try {
            facade.editMany(new ArrayList(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized boolean add(Object entity) {
        try {
            facade.create(entity);
            refresh(null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public synchronized void add(int index, Object entity) {
        // The index is ignored; position comes from the reload.
        add(entity);
    }

    @Override
    public synchronized boolean addAll(Collection entities) {
        try {
            boolean ret = facade.addAll(entities);
            refresh(null);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public synchronized boolean addAll(int index, Collection entities) {
        return addAll(entities);
    }

    public synchronized Object find(Object id) {
        try {
            return facade.find(clazz, id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized List findAll(Class c) {
        // Only this list's own class is accepted; any other class throws an Error.
        if (! clazz.equals(c)) throw new Error("Wrong class");
        try {
            return facade.findAll(c);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public synchronized boolean containsAll(Collection collection) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public synchronized Object get(int index) {
        try {
            // Answers from the facade by index, not from the local contents.
            return facade.get(clazz, index);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized boolean remove(Object entity) {
        try {
            // Unlike add, this does not reload, so the local contents stay until the next refresh.
            facade.remove(entity);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public synchronized Object remove(int index) {
        try {
            return facade.remove(clazz, index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public synchronized int size() {
        try {
            return (int)facade.count(clazz);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
