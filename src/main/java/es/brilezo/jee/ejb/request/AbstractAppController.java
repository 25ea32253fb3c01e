/*
 * Base of the session-bean facade. Each call that names an entity class is routed to a Controller
 * for that class, which is built on first use and cached, with the subclass supplying the
 * EntityManager. Read methods are marked SUPPORTS, so they join a caller's transaction when there
 * is one and run without one otherwise. check and checkLarge never run in a transaction.
 * executeQuery is a separate path that runs raw query text and returns the result as printable
 * text.
 */
package es.brilezo.jee.ejb.request;

import es.brilezo.jee.ejb.exception.InvalidParameterException;
import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.EntityRef;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.Query;

public abstract class AbstractAppController implements AppController {
    /**
     * Maps each entity class to its controller. resetControllers replaces this map rather than
     * clearing it.
     */
    protected HashMap<Class, Controller> map = new HashMap<Class, Controller>();

    /*
     * Para los checks no hace falta transaccion ninguna.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public boolean check() {
        return true;
    }

    @Override
    public String executeQuery(String query) throws InvalidParameterException {
        try {
            long ts0 = System.currentTimeMillis();
            Query q = getEntityManager().createQuery(query);
            // The first six characters choose the path. Text starting with SELECT in any case,
            // such as "select e from Item e", is read as a query; anything else is run as an
            // update. Text shorter than six characters throws here and surfaces as an
            // InvalidParameterException.
            String s = query.substring(0, 6);
            if (s.toUpperCase().equals("SELECT")) {
                List l = q.getResultList();
                long qt = System.currentTimeMillis() - ts0;

                StringBuffer sb = new StringBuffer();
                for (Object o : l) {
                    // A row holding several selected values arrives as an array and is printed
                    // with deepToString, one row per line.
                    if (o != null && o.getClass().isArray()) o = Arrays.deepToString((Object[])o);
                    sb.append(o+"\n");
                }
                // The last line gives the row count and the total elapsed milliseconds.
                sb.append(l.size() + " registros, "+(System.currentTimeMillis() - ts0)+" ms.");
                String ret = sb.toString();
                getEntityManager().flush();
                return ret;
            } else {
                int n = q.executeUpdate();
                return "Filas afectadas: " + n;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            t.printStackTrace(new PrintStream(os));
            // Any failure is rethrown with its message and full stack trace as the text. This
            // rolls the transaction back, and the caller receives the trace.
            throw new InvalidParameterException(t.getMessage() + "\n" + os.toString());
        }
    }

    @Override
    public Object getBackReferenceIds(Class c, Object pk, String backRefProperty, Object qlFilter) throws Exception {
        return getController(c).getBackReferenceIds(pk, backRefProperty, qlFilter);
    }

    /*
     * Devuelve true una vez recibido el argumento.
     */
    @Override
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public Object checkLarge(Object arg) {
        // ArrayList.add always returns true, so the result is Boolean.TRUE whatever arg is,
        // including null.
        return new ArrayList().add(arg);
    }

    /**
     * Synchronized, so concurrent first calls for a class build a single controller. A new
     * controller gets the EntityManager current at creation and is kept until resetControllers. If
     * construction fails, a RuntimeException is thrown and nothing is cached.
     */
    protected synchronized Controller getController(Class cl) {
        Controller c = map.get(cl);
        if (c == null) {
            try {
                c = new DefaultController(this, getEntityManager(), cl);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Can not retrieve controller for " + cl, e);
            }
            map.put(cl, c);
        }
        return c;
    }

    protected synchronized void resetControllers() {
        // After this, the next call for each class builds a fresh controller.
        map = new HashMap<Class, Controller>();
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<EntityRef> getFKValues(Class c, Object pk, String p) throws Exception {
        return getController(c).getFKValues(pk, p);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public EntityRef getEntityRef(Class c, Object pk) throws Exception{
        return getController(c).getEntityRef(pk);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List<EntityRef> getAllEntityRefs(Class c) throws Exception{
        return getController(c).getAllEntityRefs();
    }

    @Override
    public Object create(Class c, List properties, List values) throws InvalidParameterException {
        return getController(c).create(properties, values);
    }

    @Override
    public Object createChild(Class c, List properties, List values, Class fatherClass, Object fatherPk, String fatherProperty, String childProperty) throws InvalidParameterException {
        return getController(c).createChild(properties, values, fatherClass, fatherPk, fatherProperty, childProperty);
    }

    @Override
    public void forceRemove(Class c, Object pk) throws InvalidParameterException {
        getController(c).forceRemove(pk);
    }

    @Override
    public void remove(Class c, Object pk) throws InvalidParameterException {
        getController(c).remove(pk);
    }

    @Override
    public EntityMetaData getEntityMetaData(Class c) throws Exception {
        // The metadata comes from the "emd" value of the controller's bean descriptor. The cast
        // fails if that value has another type.
        return (EntityMetaData) getController(c).getBeanInfo().getBeanDescriptor().getValue("emd");
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object get(Class c, Object pk, String property) throws Exception {
        return getController(c).get(pk, property);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object[] get(Class c, List pks, List<String> properties) throws Exception {
        return getController(c).get(pks, properties);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object[] get(Class c, Object pk, List<String> properties) throws Exception {
        return getController(c).get(pk, properties);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public Object[] getFullTable(Class c) throws Exception {
        return getController(c).getFullTable();
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List search(Class c, String s, List pks) throws Exception {
        long ts = System.currentTimeMillis();
        // The result is copied into a new ArrayList and trimmed, so the returned list has no spare
        // capacity.
        ArrayList l = new ArrayList(getController(c).search(s, pks));
        ts = System.currentTimeMillis() - ts;
        l.trimToSize();
        return l;
    }

    @Override
    public void set(Class c, Object pk, String property, Object value) throws InvalidParameterException{
        getController(c).set(pk, property, value);
    }

    @Override
    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    public List getPKs(Class c) throws Exception{
        return getController(c).getPKs();
    }

    protected abstract EntityManager getEntityManager();
}
