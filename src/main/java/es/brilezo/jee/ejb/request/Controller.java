/*
 * Per-entity-class operations that AbstractAppController delegates to after choosing the
 * controller for a class. The methods therefore mirror AppController without the class argument.
 * getBeanInfo also supplies entity metadata, read as the "emd" value of its bean descriptor.
 * search has a second form that takes a property name, which AppController does not expose.
 */
package es.brilezo.jee.ejb.request;

import es.brilezo.jee.ejb.exception.InvalidParameterException;
import es.brilezo.jee.entity.EntityRef;

import java.beans.BeanInfo;
import java.util.List;

public interface Controller {
    public Object create(List properties, List values) throws InvalidParameterException;
    public Object createChild(List properties, List values, Class fatherClass, Object fatherPk, String fatherProperty, String childProperty) throws InvalidParameterException;
    public void remove(Object pk) throws InvalidParameterException;
    public void forceRemove(Object pk) throws InvalidParameterException;
    public Object get(Object pk, String property) throws Exception;
    public Object getBackReferenceIds(Object pk, String backRefProperty, Object qlFilter) throws Exception;
    public Object[] get(Object pk, List<String> properties) throws Exception;
    public Object[] get(List pks, List<String> properties) throws Exception;
    public Object[] getFullTable() throws Exception;
    public void set(Object pk, String property, Object value) throws InvalidParameterException;
    public List getPKs();
    public List<EntityRef> getFKValues(Object pk, String p) throws Exception;
    public EntityRef getEntityRef(Object pk) throws Exception;
    public List<EntityRef> getAllEntityRefs() throws Exception;
    public List search(String query, List pks) throws Exception;
    public List search(String property, String query, List pks) throws Exception;
    public BeanInfo getBeanInfo() throws Exception;
}
