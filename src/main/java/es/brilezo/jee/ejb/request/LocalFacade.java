/*
 * Declares the local EJB business interface for entity persistence: running a RemoteQuery or a
 * query string (optionally paged), creating, editing and removing entities singly or in batches,
 * finding entities or single properties by class and id, counting, index-based access, searching
 * by property, back-reference and root lookups, and building trees as maps from a key to EntityRef
 * lists. Most methods declare InvalidParameterException or a plain Exception, so callers must
 * handle checked failures.
 */
package es.brilezo.jee.ejb.request;

import es.brilezo.jee.ejb.exception.InvalidParameterException;
import es.brilezo.jee.ejb.swing.tree.Filter;
import es.brilezo.jee.entity.EntityRef;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.ejb.Local;

@Local
public interface LocalFacade {
	/**
	 * Takes the same Serializable RemoteQuery type that RemoteFacade.doQuery takes, so one query
	 * object can be used on either interface.
	 */
	public Object doQueryLocal(RemoteQuery query);
	public List executeQueryLocal(String query) throws Exception;
	public List executeQueryLocal(String query, int startPosition, int maxResult) throws Exception;

	public Object getBackRef(Class entityClass, Object id, String property, int index) throws Exception;
	public Number getBackRefCount(Class entityClass, Object id, String property) throws Exception;

	/**
	 * Accepts creations, deletions and updates as three lists in a single call, declaring only
	 * InvalidParameterException.
	 */
	public void createDeleteUpdateLocal(List toCreate, List toDelete, List toUpdate) throws InvalidParameterException;
	
	public Object createLocal(Object entity) throws InvalidParameterException;

	public Object editLocal(Object entity) throws InvalidParameterException;

    public Collection editManyLocal(Collection obj) throws InvalidParameterException;

    public Collection removeManyLocal(Collection obj) throws InvalidParameterException;

	public Object removeLocal(Object entity) throws InvalidParameterException;
	
	public Object findLocal(Class entityClass, Object id) throws Exception;

	/**
	 * Overload of findLocal adding a boolean lock flag; findManyLocal has the same pair of
	 * overloads.
	 */
	public Object findLocal(Class entityClass, Object id, boolean lock) throws Exception;

	public Object findLocalProperty(Class entityClass, Object id, String property) throws Exception;

	/**
	 * Takes an int size on top of the class, id and property arguments that findLocalProperty
	 * uses.
	 */
	public Object findLocalPropertyAndResizeIfImageLob(Class entityClass, Object id, String property, int size) throws Exception;

	public Object setLocalProperty(Class entityClass, Object id, String property, Object value) throws Exception;
	
	public List findAllLocal(Class entityClass) throws Exception;
	
	public List findManyLocal(Class entityClass, List id) throws Exception;

	public List findManyLocal(Class entityClass, List id, boolean lock) throws Exception;
 	
	/**
	 * These index-based methods address entities of a class by int position rather than by id.
	 */
	public Object removeLocal(Class entityClass, int index) throws InvalidParameterException;

	public long countLocal(Class entityClass) throws InvalidParameterException;

	public void clearLocal(Class entityClass) throws InvalidParameterException;

	public boolean isEmptyLocal(Class entityClass) throws InvalidParameterException;

	public boolean addAllLocal(Collection entity) throws InvalidParameterException;

	public boolean addAllLocal(int index, Collection entity) throws InvalidParameterException;

	public Object getLocal(Class entityClass, int index) throws InvalidParameterException;

	/**
	 * Unlike most methods here it declares no checked exception; SearchUtil.search takes the same
	 * class, property and query arguments plus the list to search.
	 */
	public List searchLocal(Class entityClass, String property, String query);

	public Object refreshAndCopy(Object entity) throws Exception;

	public List getRoot(Class entityClass, String property) throws Exception;

	public Object getRoot(Class entityClass, String property, int index) throws Exception;

	public Number getRootCount(Class entityClass, String property) throws Exception;

	/**
	 * Returns a map from a key object to lists of EntityRef; the overload below adds a Filter
	 * argument.
	 */
	public HashMap<Object, List<EntityRef>> getTreeLocal(Class entityClass, String label, String property) throws Exception;

	public HashMap<Object, List<EntityRef>> getTreeLocal(Class entityClass, String label, String property, Filter filter) throws Exception;

    /**
     * The cutFromType, cutFromPk and cutFromProperty arguments name a second owner by class, key
     * and property, passed together with the isCut flag.
     */
    public void paste(Class entityClass, Object id, String property, List<Object> toBeAdded, boolean isCut, Class cutFromType, Object cutFromPk, String cutFromProperty) throws InvalidParameterException;

    public void unbind(Object entity, String targetProperty, List sources) throws Exception, InvalidParameterException;
}
