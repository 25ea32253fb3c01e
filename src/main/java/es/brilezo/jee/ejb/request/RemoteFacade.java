/*
 * Declares the remote EJB business interface for callers outside the container, offering query,
 * create, edit, remove, find, count, root and tree operations like LocalFacade but under names
 * without the Local suffix. Where LocalFacade passes entities or entity lists, the paste, unbind
 * and addChildren methods here name the entities by a class and a list of primary keys.
 */
package es.brilezo.jee.ejb.request;

import es.brilezo.jee.ejb.exception.InvalidParameterException;
import es.brilezo.jee.ejb.swing.tree.Filter;
import es.brilezo.jee.entity.EntityRef;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.ejb.Remote;

@Remote
public interface RemoteFacade {
    
    /**
     * RemoteQuery extends Serializable, so a query object built by a remote client can be sent as
     * an argument.
     */
    public Object doQuery(RemoteQuery query);

    /**
     * Returns nothing, whereas LocalFacade.createLocal returns an Object.
     */
    public void create(Object u) throws InvalidParameterException;

    public Object edit(Object u) throws InvalidParameterException;

    public Collection editMany(Collection obj) throws InvalidParameterException;

    public Collection removeMany(Collection obj) throws InvalidParameterException;

    public Object remove(Object u) throws InvalidParameterException;

    public Object find(Class entityClass, Object id) throws Exception;

    public List findAll(Class entityClass) throws Exception;

    public List findMany(Class entityClass, List id) throws Exception;

    public Object remove(Class entityClass, int index) throws InvalidParameterException;

    public long count(Class entityClass) throws InvalidParameterException;

    public void clear(Class entityClass) throws InvalidParameterException;

    public boolean isEmpty(Class entityClass) throws InvalidParameterException;

    public boolean addAll(Collection entity) throws InvalidParameterException;

    public boolean addAll(int index, Collection entity) throws InvalidParameterException;

    public Object get(Class entityClass, int index) throws InvalidParameterException;

    /**
     * Root lookups here return EntityRef or id lists, where LocalFacade.getRoot returns a plain
     * List.
     */
    public List<EntityRef> getRootAsEntityRef(Class entityClass, String labelProperty, String property) throws Exception;

    public List getRootIds(Class entityClass, String property) throws Exception;

    public HashMap<Object, List<EntityRef>> getTree(Class entityClass, String label, String property) throws Exception;

    public HashMap<Object, List<EntityRef>> getTree(Class entityClass, String label, String property, Filter filter) throws Exception;

    /**
     * Names the items to add by toBeAddedType and a list of primary keys instead of the
     * List<Object> that LocalFacade.paste takes.
     */
    public void pasteRemote(Class entityClass, Object id, String property, Class toBeAddedType, List toBeAddedPks, boolean isCut, Class cutFromType, Object cutFromPk, String cutFromProperty) throws InvalidParameterException;

    public void unbindRemote(Class entityClass, Object id, String property, Class toEntity, List toIds) throws Exception, InvalidParameterException;

    /**
     * Has no counterpart among the LocalFacade methods.
     */
    public void addChildren(Class target, Object targetId, String property, Class source, List sourceIds) throws InvalidParameterException;
    
}
