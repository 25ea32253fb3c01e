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
	public Object doQueryLocal(RemoteQuery query);
	public List executeQueryLocal(String namedQuery) throws Exception;
	public List executeQueryLocal(String namedQuery, int startPosition, int maxResult) throws Exception;

	public Object getBackRef(Class entityClass, Object id, String property, int index) throws Exception;
	public Number getBackRefCount(Class entityClass, Object id, String property) throws Exception;

	public void createDeleteUpdateLocal(List toCreate, List toDelete, List toUpdate) throws InvalidParameterException;
	
	public Object createLocal(Object entity) throws InvalidParameterException;

	public Object editLocal(Object entity) throws InvalidParameterException;

    public Collection editManyLocal(Collection obj) throws InvalidParameterException;

    public Collection removeManyLocal(Collection obj) throws InvalidParameterException;

	public Object removeLocal(Object entity) throws InvalidParameterException;
	
	public Object findLocal(Class entityClass, Object id) throws Exception;

	public Object findLocal(Class entityClass, Object id, boolean lock) throws Exception;

	public Object findLocalProperty(Class entityClass, Object id, String property) throws Exception;

	public Object findLocalPropertyAndResizeIfImageLob(Class entityClass, Object id, String property, int size) throws Exception;

	public Object setLocalProperty(Class entityClass, Object id, String property, Object value) throws Exception;
	
	public List findAllLocal(Class entityClass) throws Exception;
	
	public List findManyLocal(Class entityClass, List id) throws Exception;

	public List findManyLocal(Class entityClass, List id, boolean lock) throws Exception;
 	
	public Object removeLocal(Class entityClass, int entityId) throws InvalidParameterException;

	public long countLocal(Class entityClass) throws InvalidParameterException;

	public void clearLocal(Class entityClass) throws InvalidParameterException;

	public boolean isEmptyLocal(Class entityClass) throws InvalidParameterException;

	public boolean addAllLocal(Collection entity) throws InvalidParameterException;

	public boolean addAllLocal(int entityId, Collection entity) throws InvalidParameterException;

	public Object getLocal(Class entityClass, int entityId) throws InvalidParameterException;

	public List searchLocal(Class entityClass, String property, String query);

	public Object refreshAndCopy(Object entity) throws Exception;

	public List getRoot(Class entityClass, String property) throws Exception;

	public Object getRoot(Class entityClass, String property, int id) throws Exception;

	public Number getRootCount(Class entityClass, String property) throws Exception;

	public HashMap<Object, List<EntityRef>> getTreeLocal(Class entityClass, String property, String label) throws Exception;

	public HashMap<Object, List<EntityRef>> getTreeLocal(Class entityClass, String property, String label, Filter filter) throws Exception;

    public void paste(Class sourceEntityClass, Object sourceId, String sourceProperty, List<Object> sources, boolean copy, Class targetEntityClass, Object targetId, String targetProperty) throws InvalidParameterException;

    public void unbind(Object entity, String targetProperty, List sources) throws Exception, InvalidParameterException;
}
