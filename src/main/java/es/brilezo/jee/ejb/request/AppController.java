/*
 * Local EJB interface of the generic entity facade. Every per-entity operation takes the entity
 * class plus, where needed, a pk, property names and values, so one bean serves every entity
 * class. The per-class operations match those of Controller with the class added as the first
 * argument. The writing operations and executeQuery declare InvalidParameterException, whose
 * rollback marking undoes the transaction; the reads declare plain Exception.
 */
package es.brilezo.jee.ejb.request;

import es.brilezo.jee.ejb.exception.InvalidParameterException;
import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.EntityRef;

import java.util.List;

import javax.ejb.Local;

@Local
public interface AppController {
    public boolean check();
    public Object checkLarge(Object arg);
    public String executeQuery(String query) throws InvalidParameterException;
    public Object[] get(Class c, List pks, List<String> properties) throws Exception;
    public Object[] get(Class c, Object pk, List<String> properties) throws Exception;
    public Object getBackReferenceIds(Class c, Object pk, String backRefProperty, Object qlFilter) throws Exception;
    public Object[] getFullTable(Class c) throws Exception;

    public Object create(Class c, List properties, List values) throws InvalidParameterException;
    public Object createChild(Class c, List properties, List values, Class fatherClass, Object fatherPk, String fatherProperty, String childProperty) throws InvalidParameterException;
    public void remove(Class c, Object pk) throws InvalidParameterException;
    public void forceRemove(Class c, Object pk) throws InvalidParameterException;

    public Object get(Class c, Object pk, String property) throws Exception;
    public void set(Class c, Object pk, String property, Object value) throws InvalidParameterException;
    public List getPKs(Class c) throws Exception;
    public List<EntityRef> getFKValues(Class c, Object pk, String p) throws Exception;
    public EntityRef getEntityRef(Class c, Object pk) throws Exception;
    public List<EntityRef> getAllEntityRefs(Class c) throws Exception;
    public List search(Class c, String query, List pks) throws Exception;
    public EntityMetaData getEntityMetaData(Class c) throws Exception;
}
