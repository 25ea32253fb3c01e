/*
 * Serves JPA reads and writes for one entity class, driven by the property descriptors and
 * EntityMetaData that Introspector attaches to that class's BeanInfo; setEntityClass must have run
 * before any other instance method, since all of them read emd and pdMap. Reads build JPQL from
 * the metadata and pass each fetched value through valueToObject, which turns entities into
 * EntityRefs and files into ServerFiles or LobFileRefs for transport. Writes go from create,
 * createChild and set into _update, then parseValue, which converts client input and resolves
 * entity references through getForeignReferences and getForeignReference. A missing referenced
 * entity may be created through the controller that ac returns for its class. Failures reach
 * clients mostly as InvalidParameterException, often naming the offending property.
 */
package es.brilezo.jee.ejb.request;

import com.anahata.util.model.Activatable;

import es.brilezo.jee.ejb.exception.InvalidParameterException;
import es.brilezo.jee.ejb.swing.tree.Filter;
import es.brilezo.jee.entity.BackRef;
import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.File;
import es.brilezo.jee.entity.ForeignKey;
import es.brilezo.jee.entity.Introspector;
import es.brilezo.jee.entity.LobFile;
import es.brilezo.jee.entity.LobFileRef;
import es.brilezo.jee.entity.Pattern;
import es.brilezo.jee.entity.ServerFile;
import es.brilezo.util.Util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

/**
 * Default implementation of the controller layer: performs the JPA queries and updates for a
 * single entity class, driven by the meta data obtained through introspection of that class.
 * Values are converted for transport to clients (entities become <code>EntityRef</code>s, files
 * become <code>ServerFile</code>s or <code>LobFileRef</code>s) and errors are reported as
 * <code>InvalidParameterException</code>s with meaningful messages.
 */
public class DefaultController implements Controller {

    /**
     * Entity manager behind every query, find, persist and flush in this controller;
     * setEntityManager can replace it.
     */
    protected EntityManager em;
    /**
     * Metadata of the current entity class: its id list, back references (br), foreign keys (fk),
     * file, pattern and constraint sets drive both query building and value conversion.
     */
    protected EntityMetaData emd;
    /**
     * Maps property names to descriptors; the setters and getters used by _update, createChild and
     * search come from here.
     */
    protected HashMap<String, PropertyDescriptor> pdMap;
    protected BeanInfo bi;
    protected Class entityClass;
    /**
     * Simple class name, used as the JPQL entity name by getPKs, getAllEntityRefs, search,
     * getCount and checkUnique, while other queries use emd.name.
     */
    protected String entityName;
    /**
     * Application controller, used to reach the controller of another entity class when a
     * referenced entity has to be created.
     */
    protected AbstractAppController ac;
    /**
     * Cap used by search: once more than this many partial matches have been collected no further
     * ones are gathered, and the scan stops once more than this many full matches exist.
     */
    public static final int SEARCH_MAX_RESULTS = 1007;

    /**
     * Introspection runs here, so an IntrospectionException from setEntityClass aborts
     * construction.
     */
    protected DefaultController(AbstractAppController ac, EntityManager em, Class c) throws IntrospectionException {
        this.ac = ac;
        this.em = em;
        setEntityClass(c);
    }

    protected void setEntityManager(EntityManager em) {
        this.em = em;
    }

    /**
     * Replaces all per-class state together; pdMap and emd are named values stored on the
     * BeanInfo's bean descriptor, so a class whose BeanInfo lacks them leaves both null.
     */
    public void setEntityClass(Class c) throws IntrospectionException {
        entityClass = c;
        entityName = entityClass.getSimpleName();
        bi = Introspector.getBeanInfo(entityClass);
        pdMap = (HashMap) bi.getBeanDescriptor().getValue("pdMap");
        emd = (EntityMetaData) bi.getBeanDescriptor().getValue("emd");
    }

    public Class getEntityClass() {
        return entityClass;
    }

    @Override
    public BeanInfo getBeanInfo() {
        return bi;
    }

    /**
     * Reflectively reads the first id property of o.
     */
    public static Object getId(Object o) throws Exception {
        return getIdReadMethod(o).invoke(o);
    }

    /**
     * Returns the read method of the first id property of the entity o.
     */
    public static Method getIdReadMethod(Object o) throws Exception {
        // Metadata is looked up from the runtime class of o, not from this controller's entity
        // class, so the method works for any entity.
        BeanInfo bi = Introspector.getBeanInfo(o.getClass());
        HashMap pdMap = (HashMap) bi.getBeanDescriptor().getValue("pdMap");
        EntityMetaData emd = (EntityMetaData) bi.getBeanDescriptor().getValue("emd");
        String pkName = null;
        // If the cached metadata is null or has no id, get(0) throws and the metadata is rebuilt
        // with Introspector.getEntityMetaData; only if that also has no id does the call fail. The
        // descriptor still comes from the cached pdMap.
        try {
            pkName = emd.id.get(0);
        } catch (Exception e) {
            emd = Introspector.getEntityMetaData(o.getClass());
            try {
                pkName = emd.id.get(0);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw new Exception(emd.clazz + " Sin Id: " + emd.id + " " + emd.id.size());
            }
        }
        PropertyDescriptor pd = (PropertyDescriptor) pdMap.get(pkName);
        return pd.getReadMethod();
    }

    /**
     * A null entity maps to null, so an unset foreign key travels as a null reference; the label
     * is the entity's toString.
     */
    private EntityRef e2er(Object o) throws Exception {
        if (o == null) {
            return null;
        }
        Method m = getIdReadMethod(o);
        Object pk = m.invoke(o);
        return new EntityRef(pk, o.toString());
    }

    /**
     * Converts a list of entities into a list of EntityRef, skipping inactive Activatable ones.
     * 
     * @param l the entities to convert
     */
    public static ArrayList<EntityRef> me2mer(List l) throws Exception {
        Method m = getIdReadMethod(l.get(0));
        ArrayList<EntityRef> result = new ArrayList();
        for (Object o : l) {
            try {
                // Inactive Activatable entities are dropped, so they are not offered as references
                // to clients.
                if (o instanceof Activatable) {
                    Activatable a = (Activatable) o;
                    if (!a.isActive()) {
                        continue;
                    }
                }
                Object pk = m.invoke(o);
                result.add(new EntityRef(pk, o.toString()));
            } catch (IllegalArgumentException e) {
                throw e;
            }
        }
        return result;
    }

    /**
     * Returns a reference to a foreign entity bean of c in the database.<br>
     * if v is not an EntityRef and no entity with that pk exists, a new entity bean is created and
     * then referenced.
     * 
     * @param c the class of the entity we need to reference
     * @param o the "child" object who needs the reference
     * @param p the property of o referencing c foreign entity bean
     * @param v the value of p
     */
    private Object getForeignReference(Class c, Object o, String p, Object v) throws Exception {
        Object ooo = null;
        if (v instanceof EntityRef) {
            v = ((EntityRef) v).pk;
            ooo = em.find(c, v);
            if (ooo == null) {
                throw new Exception("No se encontro " + c.getSimpleName() + " " + v);
            }
        } else {
            ooo = em.find(c, v);
            if (ooo == null) {
                try {
                    // The cast requires that ac hands back a DefaultController for c, since its
                    // emd supplies the id property name.
                    DefaultController dc = (DefaultController) ac.getController(c);
                    String pkName = dc.emd.id.get(0);
                    ArrayList props = new ArrayList();
                    ArrayList values = new ArrayList();
                    props.add(pkName);
                    values.add(v);
                    Object createdPk = ac.getController(c).create(props, values);
                    // create flushes before returning its key, so this find gets the new managed
                    // instance.
                    ooo = em.find(c, createdPk);
                } catch (Throwable t) {
                    t.printStackTrace(System.err);
                    System.err.println("Error al crear " + c.getSimpleName() + " " + v);
                    // Any failure, including a validation error of the new entity, surfaces as an
                    // InvalidParameterException carrying only the cause's message.
                    throw new InvalidParameterException(t.getMessage());
                }
            }
        }
        return ooo;
    }

    /**
     * Returns v's parsed value needed to update property p of o, according to its meta data
     * definition
     */
    private Object getForeignReferences(Class c, Object o, String p, Object v) throws Exception {
        Object value = v;
        if (Introspector.isEntity(c)) {
            if (emd.br.containsKey(p) && emd.br.get(p).card != BackRef.Card.OTO) {
                PropertyDescriptor pd = pdMap.get(p);
                Collection collectedEntities;
                // The property type is checked with isAssignableFrom(Set.class), so a property
                // declared as Set or as a supertype such as Collection gets a HashSet; keys [1, 1,
                // 2] then give two entities, while a List property keeps three.
                if (pd.getPropertyType().isAssignableFrom(Set.class)) {
                    collectedEntities = new HashSet(); // no duplicates
                } else {
                    collectedEntities = new ArrayList(); // allows duplicates
                }
                // The client value must be a List here; any other type fails with a
                // ClassCastException.
                List pks = (List) value;
                for (Object pk : pks) {
                    Object ooo = getForeignReference(c, o, p, pk);
                    collectedEntities.add(ooo);
                }
                value = collectedEntities;
            } else { // is a foreign key
                value = getForeignReference(c, o, p, v);
            }
        } else {// this method only handle entities
            throw new Exception(c + " Not an Entity");
        }
        return value;
    }

    /**
     * @param p a temporal column
     * @param s a string representing a date
     */
    private Date parseDate(String p, String s) throws InvalidParameterException {
        Date date = null;
        if (p.length() > 0) {
            SimpleDateFormat df = emd.temporalFormat.get(p);
            try {
                date = df.parse(s);
            } catch (ParseException e) {// wrong user input
                String errMsg = "Fecha / Hora " + s + " no valida ";
                errMsg = errMsg + " \n Introduzca en formato " + df.toPattern();
                throw new InvalidParameterException(errMsg, p);
            }
        }
        return date;
    }

    /**
     * Determines the value to use to update "v" as the value of "p" in "o"
     */
    private Object parseValue(Object o, String p, Object v) throws Exception {
        if (v instanceof LobFile) { // allowed without type checking
            return v;
        }
        if (!(emd.generated.contains(p))) {
            PropertyDescriptor pd = pdMap.get(p);
            if (pd == null) {
                throw new Exception("No se encontro la propiedad " + p);
            }
            // For a back reference the target type is the source entity of that back reference
            // rather than the declared collection type, so isEntity below routes it to
            // getForeignReferences.
            Class c = pd.getPropertyType();
            BackRef br = emd.br.get(p);
            if (br != null) {
                c = br.source;
            }
            // Empty input clears the property: String properties keep v as given (empty string or
            // null), every other type gets null, unless the property is in notNull.
            if (v == null || v.toString().isEmpty()) {
                if (emd.notNull.contains(p)) {
                    throw new InvalidParameterException(p + " es obligatorio ", p);
                }
                return String.class.equals(c) ? v : null;
            }
            Object value = v; // the value to return
            // An uploaded ServerFile for a file property is written to disk as described by its
            // File annotation, and the property stores only the file name.
            if (v instanceof ServerFile && emd.file.contains(p)) {
                File file = emd.files.get(p);
                if (file == null) {
                    throw new Exception("No se encontro la anotacion File en la entidad");
                }
                ServerFile uploaded = (ServerFile) v;
                try {
                    Util.writeToDisc(file, uploaded);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new InvalidParameterException("Error al guardar el archivo: " + e.getMessage(), p);
                }
                return uploaded.name; // the name of the stored file
            }
            if (Introspector.isEntity(c)) {
                value = getForeignReferences(c, o, p, v);
            } else if (c.isInstance(v) && !c.isAssignableFrom(String.class)) {
                return v;
            } else if (v instanceof String) {
                String s = (String) v;
                // A Pattern annotation comes first: optional uppercasing, then a whole-string
                // regex match; with pattern "[A-Z]{3}" and uppercase set, "abc" becomes "ABC" and
                // passes, while "ab1" fails with the annotation's description.
                if (emd.pattern.containsKey(p)) {
                    Pattern pa = emd.pattern.get(p);
                    if (pa.uppercase()) {
                        s = s.toUpperCase();
                    }
                    if (pa.value().length() > 0 && !java.util.regex.Pattern.matches(pa.value(), s)) {
                        throw new InvalidParameterException(p + " no valido \n\n" + pa.description(), p);
                    }
                    value = s;
                } else if (Date.class.isAssignableFrom(c)) {
                    value = parseDate(p, s);
                } else if (Number.class.isAssignableFrom(c)) {
                    if (s != null && !s.isEmpty()) {
                        try {
                            // Numbers are built through the wrapper's String constructor, so "42"
                            // becomes Integer 42 for an Integer property, while "4.2" fails there
                            // and is reported as non-numeric with the type name.
                            value = c.getConstructor(String.class).newInstance(v);
                        } catch (Exception e) {
                            throw new InvalidParameterException(p + " debe de ser numerico de tipo " + c.getSimpleName() +
                                    " ", p);
                        }
                    } else {
                        value = null;
                    }
                } else if (Enum.class.isAssignableFrom(c)) {
                    // Enum input is matched against constant names exactly and case-sensitively.
                    Enum[] types = (Enum[]) c.getEnumConstants();
                    for (Enum e : types) {
                        if (e.name().equals(s)) {
                            return e;
                        }
                    }
                } else if (Boolean.class.isAssignableFrom(c) || c.equals(boolean.class)) {
                    // parseBoolean yields true only for "true" in any case; every other string
                    // yields false.
                    value = Boolean.parseBoolean(s);
                }
            } else if (boolean.class.equals(c)) {
                return v;
            } else {
                throw new InvalidParameterException("Can not parse " + v + " because is not String p=" + p + " c=" + c, p);
            }
            // String input for a String property without a Pattern falls through every branch and
            // is returned unchanged.
            return value;
        }
        throw new InvalidParameterException(p + " se genera automaticamente", p);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] getFullTable() throws Exception {
        long ts = System.currentTimeMillis();
        try {
            StringBuffer sb = new StringBuffer();
            for (String p : emd.columnNames) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("X." + p);
            }
            String query = "SELECT " + sb + " FROM " + emd.name + " X ";
            Query q = em.createQuery(query);
            List l = q.getResultList();
            int pkIdx = emd.columnNames.indexOf(emd.id.get(0));
            List pks = new ArrayList();
            Object[] table = new Object[l.size()];
            int rowIdx = 0;
            for (Object o : l) {
                // With a single selected column JPA returns plain values instead of Object arrays,
                // so each one is wrapped to keep one row shape.
                Object[] queryRow = emd.columnNames.size() == 1 ? new Object[] { o } : (Object[]) o;
                Object[] row = new Object[emd.columnNames.size()];
                for (int i = 0; i < queryRow.length; i++) {
                    if (i == pkIdx) {
                        pks.add(queryRow[pkIdx]);
                    }
                    String p = emd.columnNames.get(i);
                    row[i] = valueToObject(row[i], p, queryRow[i]);
                }
                table[rowIdx] = row;
                rowIdx++;
            }
            return new Object[] { pks, table };
        } catch (Throwable t) {
            t.printStackTrace();
            throw new Exception(t.getMessage());
        }
    }

    /**
     * {@inheritDoc} Based on a JPQL query with a named parameter
     */
    @Override
    public Object[] get(Object pk, List<String> properties) throws Exception {
        long ts = System.currentTimeMillis();
        try {
            if (pk instanceof EntityRef) {
                pk = ((EntityRef) pk).pk;
            }
            StringBuffer sb = new StringBuffer();
            for (String p : properties) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append("X." + p);
            }
            String query = "SELECT " + sb + " FROM " + emd.name + " X WHERE X." + emd.id.get(0) + "= :pk";
            Query q = em.createQuery(query);
            q.setParameter("pk", pk);
            List l = q.getResultList();
            ts = System.currentTimeMillis() - ts;
            ts = System.currentTimeMillis();
            Object[] result = new Object[properties.size()];
            if (l.size() > 0) {
            	// One requested property makes JPA return bare values rather than arrays, hence
            	// the wrap.
            	Object [] row = properties.size() == 1 ? new Object[] { l.get(0) } : (Object[]) l.get(0);
                for (int i = 0; i < row.length; i++) {
                    String p = properties.get(i);
                    result[i] = valueToObject(pk, p, row[i]);
                }
            }
            ts = System.currentTimeMillis() - ts;
            return result;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new Exception(t.getMessage());
        }
    }

    /**
     * prepares any entity value for server to client transport
     */
    private Object valueToObject(Object pk, String p, Object o) throws Exception {
        Object ret = o;
        if (emd.br.containsKey(p) && emd.br.get(p).card != BackRef.Card.OTO) { // List<EntityRef>
            ret = me2mer((List) ret);
        } else if (!emd.br.containsKey(p) && !emd.fk.containsKey(p)) { // plain value
            if (emd.files.containsKey(p)) {// external disk file
                try {
                    ret = getFile(p, o);
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                    ServerFile sf = new ServerFile();
                    sf.name = "No se pudo cargar:" + o + " : " + e.getMessage();
                    sf.data = new byte[0];
                    ret = sf;
                }
            } else if (o instanceof LobFile) { // lob file stored in the database
                ret = new LobFileRef((LobFile) o);
            } else if (o instanceof byte[] && emd.dbFiles.containsKey(p)) {
                ret = LobFileRef.EMPTY_LOB_FILE_REF;
            } else {
                ret = o;
            }
        } else {
            ret = e2er(o);
        }
        return ret;
    }

    /**
     * Fetches the given properties for each of the given pks
     */
    @Override
    public Object[] get(List pks, List<String> properties) throws Exception {
        try {
            Object[] ret = new Object[pks.size()];
            for (int idx = 0; idx < pks.size(); idx++) {
                Object pk = pks.get(idx);
                ret[idx] = get(pk, properties);
            }
            return ret;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new Exception(t.getMessage());
        }
    }

    /**
     * When the back reference knows the owning foreign key, the source entity is queried for the
     * keys of rows that point at this entity, using MEMBER OF for many-to-many (" :S MEMBER OF
     * X.tags") and equality otherwise. qlFilter may be a JPQL fragment appended with AND on alias
     * X, or a Filter applied in memory after init. Without that mapping the path is navigated from
     * this entity and no filter is accepted.
     */
    @Override
    public Object getBackReferenceIds(Object pk, String p, Object qlFilter) throws Exception {
        List ret;
        if (emd.br.containsKey(p)) {
            // getReference supplies the entity as a query parameter without loading its state.
            Object objetoEnCuestion = em.getReference(emd.clazz, pk);
            if (emd.br.get(p).getSourceFk() != null) {
                String inOrEqual = (emd.br.get(p).card == BackRef.Card.MTM)
                    ? " :S MEMBER OF  X." + emd.br.get(p).getSourceFk()
                    : " X." + emd.br.get(p).getSourceFk() + " = :S";
                String query = "Select X." + emd.br.get(p).getSourcePk() + " FROM " + emd.br.get(p).source.getSimpleName()
                    + " X WHERE  " + inOrEqual;
                Filter filter = null;
                if (qlFilter != null) {
                    if (qlFilter instanceof String) {
                        query = query + " AND " + qlFilter;
                    } else if (qlFilter instanceof Filter) {
                        filter = (Filter) qlFilter;
                        filter.init(em);
                    }
                }
                long ts = System.currentTimeMillis();
                ret = em.createQuery(query).setParameter("S", objetoEnCuestion).getResultList();
                ts = System.currentTimeMillis() - ts;

                // Apply filter
                if (filter != null) {
                    List unfiltered = ret;
                    ret = new ArrayList();
                    for (Object o : unfiltered) {
                        if (filter.isValid(em, o)) {
                            ret.add(o);
                        }
                    }
                }
                return ret;
            }
            if (qlFilter != null) {
                throw new IllegalArgumentException("Can\u00b4t take qlFilter beacuase mapping is not defined in both sides of the relationship");
            }
            // Navigation from the owning side; a one-to-one result is a single id or null, other
            // cardinalities give a list of ids.
            String query = "SELECT X." + p + " FROM " + emd.name + " X " + "WHERE X." + emd.id.get(0) + " = :pk";
            Query q = em.createQuery(query).setParameter("pk", pk);
            if (emd.br.get(p).card.equals(BackRef.Card.OTO)) {// one to one back reference is nullable
                try {
                    Object o = q.getSingleResult();
                    if (o == null) {
                        return null;
                    }
                    return Introspector.getId(o);
                } catch (NoResultException e) {
                    return null;// if reference is not set getSingleResult() throws an exception
                }
            } else {
                ret = q.getResultList();
                List ids = new ArrayList(ret.size());
                for (Object o : ret) {
                    ids.add(Introspector.getId(o));
                }
                return ids;
            }
        } else {
            throw new IllegalArgumentException("Not a back reference: " + p + " emd.clazz=" + emd.clazz);
        }
    }

    /**
     * Returns the value of property p for the entity with the given pk, converted for transport:
     * a list of EntityRef for to-many back references, an EntityRef for foreign keys and one to one
     * back references, the plain value otherwise.
     */
    @Override
    @Deprecated
    public Object get(Object pk, String p) throws Exception {
        try {
            if (pk instanceof EntityRef) {
                pk = ((EntityRef) pk).pk;
            }
            List ret = new ArrayList();
            boolean many = emd.br.containsKey(p) && emd.br.get(p).card != BackRef.Card.OTO; // JPQL selects no collection
            String query = "SELECT " + (many ? "Y" : "X." + p) + " FROM " + emd.name + " X " + (many ? "JOIN X." + p + " Y" : "") + " WHERE X." + emd.id.get(0) + "= :pk";
            System.out.println("ac.get() " + query);
            Query q = em.createQuery(query);
            q.setParameter("pk", pk);
            ret = q.getResultList();
            if (ret.size() <= 0) {
                return null;
            }
            System.out.println("converting: " + ret);
            if (emd.br.containsKey(p) && emd.br.get(p).card != BackRef.Card.OTO) { // List<EntityRef>
                // empty collections are returned as null
                if (ret.size() == 1 && ret.get(0) == null) {
                    return null;
                }
                return me2mer(ret);
            } else if (emd.br.containsKey(p) || emd.fk.containsKey(p)) {// EntityRef
                return e2er(ret.get(0));
            }// plain column values
            return valueToObject(pk, p, ret.get(0));
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidParameterException(e.getMessage(), p);
        }
    }

    /**
     * Reads p from the row at position row of an unordered query, so the row reached depends on
     * the order the database returns.
     */
    @Deprecated
    public Object get(int row, String p) throws Exception {
        try {
            String s = " X." + p;
            String query = "SELECT " + s + " FROM " + emd.name + " X ";
            Query q = em.createQuery(query);
            q.setFirstResult(row);
            q.setMaxResults(1);
            List l = q.getResultList();
            Object ret = null;
            if (l.size() > 0) {
                if (emd.br.containsKey(p) && emd.br.get(p).card != BackRef.Card.OTO) {
                    ret = me2mer(l);
                } else if (!emd.br.containsKey(p) && !emd.fk.containsKey(p)) {
                    ret = l.get(0);
                } else {
                    ret = e2er(l.get(0));
                }
            }
            return ret;
        } catch (Exception e) {
            throw new Exception(e.getMessage() + " property=" + p);
        }
    }

    @Override
    public List getPKs() {
        try {
            if (emd.id.isEmpty()) {
                throw new IllegalArgumentException("There are no Ids for class " + emd.clazz);
            }
            String pk = emd.id.get(0);
            String query = "SELECT X." + pk + " FROM " + entityName + " X ";
            Query q = em.createQuery(query);
            return q.getResultList();
        } catch (Exception e) {
            e.printStackTrace();
            throw new EJBException(e);
        }
    }

    @Override
    public EntityRef getEntityRef(Object pk) throws Exception {
        try {
            Object o = em.find(entityClass, pk);
            return e2er(o);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new Exception(t);
        }
    }

    @Override
    public List<EntityRef> getAllEntityRefs() throws Exception {
        try {
            String query = "SELECT DISTINCT X FROM " + entityName + " X ORDER BY X." + emd.id.get(0);
            List l = em.createQuery(query).getResultList();
            if (l.size() <= 0) {
                return l;
            }
            return me2mer(l);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        }
    }

    /**
     * @param p a file property
     * @param value the stored file name
     */
    public ServerFile getFile(String p, Object value) throws Exception {
        File f = emd.files.get(p);
        if (f == null) {
            throw new Exception(p + " no es un fichero " + emd.files);
        }
        if (value == null || value.toString().length() == 0) {
            return null;
        }
        return Util.readFromDisc(f, value.toString());
    }

    /**
     * Returns references to the entities that may be assigned to a given ForeignKey property
     * 
     * @param p the foreign key property
     * @return List<EntityRef> with the candidate target entities of property p
     */
    @Override
    public List<EntityRef> getFKValues(Object pk, String p) throws Exception {
        try {
            ForeignKey fk = emd.fk.get(p);
            String query = "SELECT DISTINCT X FROM " + fk.targetEntity.getSimpleName() + " X";
            if (fk.card == ForeignKey.Card.OTO) {
                query = query + " WHERE NOT EXISTS (SELECT Y FROM " + entityName + " Y WHERE Y." + p + " = X)";
            }
            query = query + " ORDER BY X." + fk.getTargetPk();
            Query q = em.createQuery(query);
            List l = q.getResultList();
            if (l.size() <= 0) {
                return l;
            }
            return me2mer(l);
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidParameterException(e.getMessage(), p);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object create(List properties, List values) throws InvalidParameterException {
        return createChild(properties, values, null, null, null, null);
    }

    @Override
    public Object createChild(List properties, List values, Class fatherClass, Object fatherPk, String fatherProperty, String childProperty) throws InvalidParameterException {
        String pkName = emd.id.get(0);
        Object pkValue = null;
        try {
            Object o = entityClass.newInstance();
            for (int i = 0; i < properties.size(); i++) {
                String p = (String) properties.get(i);
                Object v = values.get(i);
                // The key value is kept so a duplicate-key error can name it.
                if (emd.id.contains(p)) {
                    pkValue = v;
                }
                _update(o, p, v, true);
            }
            em.persist(o);
            Object father = fatherClass != null ? em.find(fatherClass, fatherPk) : null;
            if (father != null) {// bidirectional relationship handled manually
                // The parent's collection is read, extended and written back through its setter;
                // childProperty, if given, does the same on the child's side.
                Collection currentChildren = (Collection) Introspector.getEntityMetaData(fatherClass).getReadMethod(fatherProperty).invoke(father);
                currentChildren.add(o);
                Introspector.getEntityMetaData(fatherClass).getWriteMethod(fatherProperty).invoke(father, currentChildren);
                if (childProperty != null) {
                    Collection currentFathers = (Collection) Introspector.getEntityMetaData(o.getClass()).getReadMethod(childProperty).invoke(o);
                    currentFathers.add(father);
                    Introspector.getEntityMetaData(o.getClass()).getWriteMethod(childProperty).invoke(o, currentFathers);
                }
            }
            em.flush();
            PropertyDescriptor pd = pdMap.get(pkName);
            Method m = pd.getReadMethod();
            pkValue = m.invoke(o);
            return pkValue;
        } catch (InvalidParameterException e) {
            throw e;
        } catch (EntityExistsException e) {
            throw new InvalidParameterException("Ya existe un registro " + emd.name + " con " + pkName + " " + pkValue, pkName);
        } catch (Throwable t) {
            t.printStackTrace();
            // For other failures each unique property is checked, so a clash on a unique column is
            // reported with the conflicting record; otherwise a generic error with the cause is
            // thrown.
            for (int i = 0; i < properties.size(); i++) {
                String p = (String) properties.get(i);
                if (emd.unique.contains(p)) {
                    checkUnique(p, values.get(i));
                }
            }
            throw new InvalidParameterException("Error al crear " + entityName + "\n" + t.getMessage(), null, t);
        }
    }

    /**
     * Lowercases and maps accented vowels and ñ to plain letters so text compares without accents:
     * "Año Único" becomes "ano unico".
     */
    public static String quitaAzentos(String s) {
        return (s.toLowerCase().replace("á", "a").replace("é", "e").replace("í", "i").replace("ó", "o").replace("ú",
                "u").replace("ñ", "n").toLowerCase());
    }

    @Override
    public List search(String query, List pks) throws Exception {
        return search(null, query, pks);
    }

    @Override
    public List search(String property, String _query, List pks) throws Exception {
        if (pks != null && pks.isEmpty()) {
            return Collections.emptyList();
        }
        _query = quitaAzentos(_query);
        List pkList = new ArrayList();
        StringTokenizer st0 = new StringTokenizer(_query);
        int words = st0.countTokens();
        List buckets[] = new ArrayList[words];
        for (int i = 0; i < words; i++) {
            buckets[i] = new ArrayList();
        }
        int found = 0;
        try {
            Method m = null;
            Method m2 = null;
            try {
                if (property == null) {
                    // A missing paramString leaves m null, and toString of the entity is used
                    // instead.
                    m = emd.clazz.getMethod("paramString", (Class[]) null);
                } else {
                    m = pdMap.get(property).getReadMethod();
                    ForeignKey fk = emd.fk.get(property);
                    if (fk != null) {
                        m2 = fk.targetEntity.getMethod("paramString", (Class[]) null);
                    }
                }
            } catch (NoSuchMethodException e) {
                // nothing
            }
            boolean fetch = true;
            String query = "Select X FROM " + emd.name + " X ";
            if (pks != null) {
                query = query + " WHERE X." + emd.id.get(0) + " IN :pks";
            }
            Query q = em.createQuery(query);
            if (pks != null) {
                q.setParameter("pks", pks);
            }
            long ts = System.currentTimeMillis();
            // pks is reused to hold the loaded entities, optionally restricted to the given keys.
            pks = q.getResultList();
            fetch = false;
            for (Object o : pks) {
                if (fetch) {
                    o = em.find(emd.clazz, o);
                }
                String desc = null;
                if (m != null) {
                    Object ret = m.invoke(o, (Object[]) null);
                    if (m2 != null && ret != null) {
                        // this property is a set FK, invoke paramString on it
                        desc = (String) m2.invoke(ret, (Object[]) null);
                    } else {
                        desc = String.valueOf(ret);
                    }
                } else {
                    desc = String.valueOf(o);
                }
                desc = quitaAzentos(desc);
                // Both sides are normalized by quitaAzentos, so the match ignores case and
                // accents.
                int idx = desc.indexOf(_query);
                if (idx != -1) {
                    Object pk = getIdReadMethod(o).invoke(o);
                    pkList.add(pk);// include in final result
                } else if (found <= SEARCH_MAX_RESULTS) { // substring not found
                    // is there any word in _query matching some desc word?
                    StringTokenizer st = new StringTokenizer(_query);
                    int hits = 0;
                    if (st.countTokens() > 0) {
                        while (st.hasMoreTokens()) {
                            String _s = st.nextToken();
                            idx = desc.indexOf(_s);
                            if (idx != -1) {
                                hits++;
                            }
                        }
                    }
                    if (hits > 0) {
                        Object pk = getIdReadMethod(o).invoke(o);
                        // hits is at most words, since both count tokens of the same query, so
                        // words - hits is a valid index and two hits out of two land in bucket 0.
                        buckets[words - hits].add(pk);
                        found++;
                    }
                }
                if (pkList.size() > SEARCH_MAX_RESULTS) {
                    break;
                }
            }
            // Buckets are appended after the full matches in increasing index, so more word hits
            // come earlier.
            for (int i = 0; i < buckets.length; i++) {
                pkList.addAll(buckets[i]);
            }
            return pkList;
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            throw new Exception(t);
        }
    }

    /**
     * @param o the entity bean to be updated
     * @param p the property whose value is to be updated
     * @param value the new value of p
     * @param insertion whether o is being created
     * @return the updated value
     */
    private Object _update(Object o, String p, Object value, boolean insertion) throws Exception {
        if (!insertion && emd.id.contains(p)) {
            throw new InvalidParameterException(emd.columnDisplayNames.get(p) + " es clave primaria y no se puede cambiar");
        }
        if (!insertion && emd.nonUpdatable.contains(p)) {
            throw new InvalidParameterException(emd.columnDisplayNames.get(p) + " no se puede cambiar");
        }
        Object v = parseValue(o, p, value);
        PropertyDescriptor pd = pdMap.get(p);
        if (pd == null) {
            throw new InvalidParameterException("No se encontro la propiedad " + p);
        }
        Method setter = pd.getWriteMethod();
        try {
            System.out.println("About to invoke setter " + setter.getName() + " with " + v);
            // The setter receives a new HashSet or ArrayList holding the parsed elements rather
            // than the collection built during parsing.
            if (v instanceof Set) {
                v = new HashSet((Set) v);
            } else if (v instanceof ArrayList) {
                v = new ArrayList((List) v);
            }
            setter.invoke(o, v);
            if (!insertion) {
                em.flush();
            }
            return v;
        } catch (Throwable t) {
            t.printStackTrace();
            checkUnique(p, v);
            throw new InvalidParameterException("Error desconocido en el servidor " + t);
        }
    }

    /**
     * @param pk the primary key of the entity bean to be updated
     * @param p the property whose value is to be updated
     * @param v the new value of p
     * @throws InvalidParameterException
     */
    @Override
    public void set(Object pk, String p, Object v) throws InvalidParameterException {
        try {
            _update(findByPk(pk), p, v, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidParameterException(e);
        }
    }

    @Override
    public void forceRemove(Object pk) throws InvalidParameterException {
        try {
            Object o = findByPk(pk);
            em.remove(o);
        } catch (Exception e) {
            throw new InvalidParameterException("Error al eliminar " + emd.name + ":" + e.getMessage());
        }
    }

    /**
     * Removes the entity, unless it still has associated data through back references other than
     * many to many ones.
     *
     * @param pk
     * @throws InvalidParameterException
     */
    @Override
    public void remove(Object pk) throws InvalidParameterException {
        try {
            Iterator<String> it = emd.br.keySet().iterator();
            String msg = "";
            while (it.hasNext()) {
                String p = it.next();
                Object v = get(pk, p);
                if (v != null) {
                    BackRef br = emd.br.get(p);
                    if (BackRef.Card.MTM.equals(br.card)) {
                        // continue with the next backref, we don't need check for many to many
                        continue;
                    }
                    if (v instanceof Collection) {
                        int size = ((Collection) v).size();
                        msg = msg + "\n\n " + size + " " + br.source.getSimpleName() + "(s) ";
                    } else {
                        msg = msg + "\n\n " + br.source.getSimpleName() + " " + v;
                    }
                }
            }
            if (!msg.isEmpty()) {
                throw new InvalidParameterException("No se puede eliminar " + emd.name + " " + pk +
                        " porque tiene los siguientes datos asociados: " + msg);
            }
            Object o = findByPk(pk);
            em.remove(o);
            em.flush();
        } catch (InvalidParameterException ipe) {
            throw ipe;
        } catch (Exception e) {
            // Other failures get a generic message with "..." as the property.
            throw new InvalidParameterException("Error desconocido " + e.getMessage(), "...");
        }
    }

    /**
     * Counts every entity of this class; failures become an unchecked EJBException.
     */
    public Long getCount() {
        try {
            return (Long) em.createQuery("SELECT COUNT (x) FROM " + entityName + " x").getSingleResult();
        } catch (Exception e) {
            throw new EJBException(e);
        }
    }

    /**
     * Throws if an existing entity already has value for p, and returns normally otherwise. An
     * EntityRef is compared on the target's key path: p "country" with target key "code" queries
     * e.country.code = :v.
     */
    protected void checkUnique(String p, Object value) throws InvalidParameterException {
        String property = p;
        if (value instanceof EntityRef) {
            value = ((EntityRef) value).pk;
            ForeignKey fk = emd.fk.get(p);
            try {
                property = p + "." + fk.getTargetPk();
            } catch (IntrospectionException ie) {
                ie.printStackTrace();
                throw new InvalidParameterException("Error en checkUnique al buscar la clave primaria de la entidad de " + p);
            }
        }
        Query q = em.createQuery("SELECT e FROM " + entityName + " e WHERE e." + property + "= :v");
        q.setParameter("v", value);
        List result = q.getResultList();
        if (result.size() > 0) {
            throw new InvalidParameterException("Ya existe un(a) " + entityName + " con " + p + "\n\n" + result.get(0), p);
        }
    }

    /**
     * Unlike em.find, a missing entity is an exception naming the class and key, never a null
     * result.
     */
    protected Object findByPk(Object pk) throws Exception {
        Object o = em.find(entityClass, pk);
        if (o == null) {
            throw new Exception("No se encuentra " + entityName + "  con id " + pk);
        }
        return o;
    }
}
