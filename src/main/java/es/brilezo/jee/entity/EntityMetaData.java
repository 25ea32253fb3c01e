/*
 * Holds what Introspector learned about one entity class, as lists and maps keyed by property
 * name, filled once during its field scan. The first entry of id is taken as the primary key by
 * the key methods here. Getters and setters are found through the descriptor map Introspector
 * stores beside this object, and the recursion lookups cache their answers in two private fields.
 */
package es.brilezo.jee.entity;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EntityMetaData  implements Serializable {

    public String name;    
    public Class clazz;    
    /**
     * Single-valued properties only: plain columns and the owning side of ManyToOne or OneToOne;
     * collections and mappedBy OneToOne fields are left out.
     */
    public ArrayList<String> columnNames = new ArrayList<String>();
    public HashSet<String> lazy = new HashSet<String>();
    /**
     * Resolved class per column property, which is the target entity class for references.
     */
    public HashMap<String, Class> columnClasses = new HashMap<String, Class>();
    public HashMap<String, String> columnDisplayNames = new HashMap<String, String>();
    public HashMap<String, String> conditionedRefs = new HashMap<String, String>();
    public HashMap<String, Image> images = new HashMap<String, Image>();
    public HashMap<String, UseCombo> combos = new HashMap<String, UseCombo>();
    public HashMap<String, Class> dbFiles = new HashMap<String, Class>();
    /**
     * Several entries are possible with composite keys, but only the first is used; an empty list
     * makes those methods throw IndexOutOfBoundsException.
     */
    public ArrayList<String> id = new ArrayList<String>();
    public ArrayList<String> generated = new ArrayList<String>();
    public ArrayList<String> unique = new ArrayList<String>();
    public ArrayList<String> nonUpdatable = new ArrayList<String>();
    public ArrayList<String> nonInsertable = new ArrayList<String>();
    public HashSet<String> notNull = new HashSet<String>();
    public ArrayList<String> text = new ArrayList<String>();
    public HashMap<String, File> files = new HashMap<String, File>();
    public ArrayList<String> file = new ArrayList<String>();
    public HashMap<String, Pattern> pattern = new HashMap<String, Pattern>();
    public HashMap<String, SimpleDateFormat> temporalFormat = new HashMap<String, SimpleDateFormat>();
    public HashMap<String, java.text.DecimalFormat> decimalFormat = new HashMap<String, java.text.DecimalFormat>();
    public ArrayList<String> generatedDates = new ArrayList<String>();
    public HashMap<String, ForeignKey> fk = new HashMap<String, ForeignKey>();  // claves externas en esta entidad
    public HashMap<String, BackRef> br = new HashMap<String, BackRef>(); // back references en esta entidad

    
    public Class getIdClass() {
        return columnClasses.get(id.get(0));
    }
    
    public boolean isNullable(String p) {
        return !notNull.contains(p);
    }
    
    /**
     * Uses the key type's String constructor, so "42" becomes Long 42 for a Long key; a type
     * without one throws NoSuchMethodException.
     */
    public Object getPkFromString(String s) throws Exception {
        Class pkType = columnClasses.get(id.get(0));
        Constructor constructor = pkType.getConstructor(String.class);
        return constructor.newInstance(s);
    }
    
    /**
     * pdMap holds only non-transient fields that have a bean property of the same name.
     */
    public Method getReadMethod(String s) throws IntrospectionException {
        Map m = (Map) Introspector.getBeanInfo(clazz).getBeanDescriptor().getValue("pdMap");
        PropertyDescriptor p = (PropertyDescriptor) m.get(s);
        return p.getReadMethod();
    }
    
    public Method getWriteMethod(String s) throws IntrospectionException {
        Map m = (Map) Introspector.getBeanInfo(clazz).getBeanDescriptor().getValue("pdMap");
        PropertyDescriptor p = (PropertyDescriptor) m.get(s);
        return p.getWriteMethod();
    }
    
    /**
     * Built on the first call and then reused, so foreign keys added to fk afterwards are not
     * seen.
     */
    private List<String> rp = null;
    /**
     * A stored null records a lookup that found no back ref, which is why containsKey is tested
     * before get.
     */
    private Map<String, String> rc = Collections.synchronizedMap(new HashMap<String, String>());
    
    /**
     * True as soon as one self-referencing foreign key has a matching back reference in this same
     * class.
     */
    public boolean isRecursbile() throws IntrospectionException {
        List<String> l = getRecursibleProperties();
        for (String s : l) {
            if (getRecursibleChildren(s) != null) 
                return true;
        }
        return false;
    }
    
    /**
     * devuelve los nombres de las propiedades de esta entidad que son una FK recursiva, es decir,
     * hacen referencia a su propia clase
     */
    public synchronized List<String> getRecursibleProperties() {
        if (rp == null) {
            rp = new ArrayList<String>();
            for (String s : fk.keySet()) {
                if (fk.get(s).targetEntity.equals(clazz)) {
                    rp.add(s);
                }
            }
        }
        return rp;
    }
    
    /**
     * @param fk una propiedad de esta entidad q no es back reference y que es una fk recursiva 
     * @return la back ref correspondiente a esa fk , null = no hay
     */
    public String getRecursibleChildren(String fk) throws IntrospectionException {
        // Answers from the memo when possible; otherwise scans every back ref once and memoizes
        // even a miss.
        if (rc.containsKey(fk))
            return rc.get(fk);
        for (String s : br.keySet()) {
            BackRef r = br.get(s);
            // getSourceFk resolves the foreign key of an owning ManyToMany back ref, without storing it.
            if (r.source.equals(clazz) && fk.equals(r.getSourceFk())) {
                rc.put(fk, s);
                return s;
            }
        }
        rc.put(fk, null);
        return null;
    }
    
}
