/*
 * Builds and caches per-class metadata for JPA-annotated entities. getBeanInfo is the one place
 * that does the work: it runs JavaBeans introspection once per class, scans every field including
 * inherited ones, and turns persistence and local annotations into an EntityMetaData plus a map
 * from property name to PropertyDescriptor. Both are stored as named values on the BeanDescriptor
 * and cached. The other static helpers read those two values back, so their first call for a class
 * triggers the scan.
 */
package es.brilezo.jee.entity;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.reflect.FieldUtils;

public class Introspector {    

    /**
     * Only getBeanInfo touches this map, under its lock; entries are added and never removed, and
     * the cached BeanInfo is handed to every caller.
     */
    private static final HashMap<Class, BeanInfo> cache = new HashMap<Class, BeanInfo>();

    private static Class getActualType(Field f, EntityMetaData emd) {
        return getActualType(f.getGenericType());
    }

    /**
     * Resolves the class a property refers to: a non-generic type is returned as is, and a
     * parameterized type must wrap a single entity class, which becomes the result.
     */
    public static Class getActualType(Type t) {
        if (t instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) t;
            Class rawClass = (Class) pt.getRawType();
            // The raw type passes only if it is Collection, Set or List or a supertype of one, so
            // List<X> works but ArrayList<X> or Map<K,V> throws.
            if ((rawClass.isAssignableFrom(Collection.class) || rawClass.isAssignableFrom(Set.class)) || rawClass.isAssignableFrom(List.class)) {
                Type[] actualType = pt.getActualTypeArguments();
                if (actualType.length == 1) {
                    // A wildcard or type-variable argument fails this cast with
                    // ClassCastException.
                    Class actualClass = (Class) actualType[0];
                    if (actualClass.isAnnotationPresent(Entity.class)) {
                        return actualClass;
                    } else {
                        // A collection of non-entities, such as List<String> with a getter, aborts
                        // the whole scan of its class.
                        throw new RuntimeException("No envuelve entidades:" + t);
                    }
                } else {
                    throw new RuntimeException("Demasiado rollo: " + t);
                }
            } else {
                throw new RuntimeException("El atributo no es del tipo java.util.Collection " + t);
            }
        } else {
            // A field typed by a type variable fails this cast with ClassCastException.
            return (Class) t;
        }

    }

    public static boolean isEntity(Class c) {
        return c.isAnnotationPresent(Entity.class);
    }

    /**
     * Same result as getEntityMetaData(c).getIdClass(), read straight from the cached descriptor.
     */
    public static Class getPKClass(Class c) throws IntrospectionException {
         EntityMetaData emd = (EntityMetaData) getBeanInfo(c).getBeanDescriptor().getValue("emd");
         String id = emd.id.get(0);
         return emd.columnClasses.get(id);
    }

    /**
     * Uses the runtime class of e, so a subclass gets its own scan and cache entry.
     */
    public static Object getId(Object e) throws Exception {
        EntityMetaData emd = getEntityMetaData(e.getClass());
        return emd.getReadMethod(emd.id.get(0)).invoke(e);
    }
    
    
    public static EntityMetaData getEntityMetaData(Class c) throws IntrospectionException {
        return (EntityMetaData) getBeanInfo(c).getBeanDescriptor().getValue("emd");
    }
    
    /**
     * Synchronized as a whole, so each class is scanned at most once and other callers wait while
     * a scan runs.
     */
    public static synchronized BeanInfo getBeanInfo(Class c) throws IntrospectionException {
        BeanInfo bi = cache.get(c);
        if (bi != null) {
            return bi;
        }
        // Fully qualified because this class shares the simple name Introspector; its descriptors
        // are matched to fields by name below.
        bi = java.beans.Introspector.getBeanInfo(c);
        EntityMetaData emd = new EntityMetaData();
        HashMap<String, PropertyDescriptor> pdMap = new HashMap<String, PropertyDescriptor>();
        emd.clazz = c;
        emd.name = c.getSimpleName();

        // FieldUtils.getAllFields includes superclass fields as well as declared ones.
        for (Field field : FieldUtils.getAllFields(c)) {
            // Either @Transient or the transient modifier excludes a field.
            Transient trans = field.getAnnotation(Transient.class);
            if (trans == null) {
                if (!Modifier.isTransient(field.getModifiers())) {
                    // A field takes part only if a bean property of the same name exists, meaning
                    // it has a getter or a setter.
                    for (PropertyDescriptor p : bi.getPropertyDescriptors()) {
                        if (p.getName().equals(field.getName())) {
                            pdMap.put(field.getName(), p);
                        }
                    }
                    if (pdMap.containsKey(field.getName())) {
                        // Resolved before any annotation is read; a throw here aborts the scan
                        // before cache.put, so nothing is cached and the next call scans again.
                        Class actualClass = getActualType(field, emd);

                        DisplayName dn = field.getAnnotation(DisplayName.class);
                        if (dn != null) {
                            emd.columnDisplayNames.put(field.getName(), dn.value());
                        } else {
                            emd.columnDisplayNames.put(field.getName(), field.getName());
                        }
                        
                        Basic b = field.getAnnotation(Basic.class);
                        // Only an explicit LAZY fetch marks the property; @Basic otherwise
                        // defaults to EAGER.
                        if (b != null && FetchType.LAZY.equals(b.fetch())) {
                            emd.lazy.add(field.getName());
                        }
                        
                        Text t = field.getAnnotation(Text.class);
                        if (t != null) {
                            emd.text.add(field.getName());
                        }
                        
                        Image image = field.getAnnotation(Image.class);
                        if (image != null) {
                            emd.images.put(field.getName(), image);
                        }
                        
                        UseCombo uc = field.getAnnotation(UseCombo.class);
                        if (uc != null) {
                            emd.combos.put(field.getName(), uc);
                        }

                        DbFile dbf = field.getAnnotation(DbFile.class);
                        if (dbf != null) {
                            // Stores the declared field type, not the class resolved by
                            // getActualType.
                            emd.dbFiles.put(field.getName(), field.getType());
                        }

                        File file =  field.getAnnotation(File.class);
                        if (file != null) {
                            emd.file.add(field.getName());
                            emd.files.put(field.getName(), file); 
                        }
                        
                        OneToOne oto =  field.getAnnotation(OneToOne.class);
                        if (oto != null) {
                            // A mappedBy value means the other entity holds the key: it is
                            // recorded as a back ref, and continue skips all column handling, so
                            // the field keeps only its display name.
                            if (!oto.mappedBy().isEmpty()) {
                                BackRef br = new BackRef();
                                br.source = actualClass;
                                br.sourceFK = oto.mappedBy();
                                br.card = BackRef.Card.OTO;
                                br.onProperty = field.getName();
                                br.onClass = c;
                                emd.br.put(field.getName(), br);
                                continue;
                            } else {
                                // The owning side instead gets a ForeignKey here and then falls
                                // through to the branch below that makes it a column.
                                ForeignKey fk = new ForeignKey();
                                fk.targetEntity = actualClass;
                                fk.optional = oto.optional(); 
                                fk.onEntity = c; 
                                fk.onProperty = field.getName();
                                if (! fk.optional) { 
                                    emd.notNull.add(field.getName());
                                }
                                fk.card = ForeignKey.Card.OTO; 
                                emd.fk.put(field.getName(), fk);
                            }
                        }
                        
                        OneToMany otm =  field.getAnnotation(OneToMany.class);
                        if (otm != null) {
                            // OneToMany must be the inverse side; without mappedBy the scan fails,
                            // and it never becomes a column.
                            if (otm.mappedBy().isEmpty()) {
                                throw new IntrospectionException("OneToMany without mappedBy  " +  field.getName() + " in " + c);
                            } else {
                                BackRef br = new BackRef();
                                br.source = actualClass;
                                br.sourceFK = otm.mappedBy();
                                br.card = BackRef.Card.OTM;
                                br.onProperty = field.getName();
                                br.onClass = c;
                                emd.br.put(field.getName(), br);
                            }
                        } else {
                            // ManyToMany is recorded as a back ref whether or not mappedBy is set,
                            // so an empty mappedBy is stored as an empty sourceFK.
                            ManyToMany mtm =  field.getAnnotation(ManyToMany.class);
                            if (mtm != null) {
                                BackRef br = new BackRef();
                                br.onProperty = field.getName();
                                br.onClass = c;
                                br.source = actualClass;
                                br.sourceFK = mtm.mappedBy();
                                br.card = BackRef.Card.MTM;
                                emd.br.put(field.getName(), br);
                            } else {
                               // Everything reaching this branch is single-valued and becomes a
                               // column: plain fields, owning OneToOne and ManyToOne.
                               ManyToOne mto =  field.getAnnotation(ManyToOne.class);
                               if (mto != null) {                            
                                    ForeignKey fk = new ForeignKey();
                                    fk.targetEntity = actualClass;
                                    fk.optional = mto.optional(); 
                                    fk.onEntity = c; 
                                    fk.onProperty = field.getName();
                                    if (! fk.optional) {
                                        emd.notNull.add(field.getName());
                                    }
                                    fk.card = ForeignKey.Card.MTO; 
                                    emd.fk.put(field.getName(), fk);
                               }
                               
                               ConditionedRef cr = field.getAnnotation(ConditionedRef.class);
                               if (cr != null) {
                                   emd.conditionedRefs.put(field.getName(), cr.value());
                               }
                               
                               emd.columnNames.add(field.getName());
                               emd.columnClasses.put(field.getName(), actualClass);                                
                               
                               Pattern p = field.getAnnotation(Pattern.class);
                               if (p != null) {
                                   emd.pattern.put(field.getName(), p);
                               }
                               
                               DecimalFormat decFormat = field.getAnnotation(DecimalFormat.class);
                               if (decFormat != null) {
                                   // An invalid pattern throws IllegalArgumentException here and
                                   // aborts the scan; setParseBigDecimal makes parse return
                                   // BigDecimal instead of Long or Double, keeping decimal digits.
                                   java.text.DecimalFormat df = new java.text.DecimalFormat(decFormat.value());
                                   df.setParseBigDecimal(true);
                                   emd.decimalFormat.put(field.getName(), df);
                               }
                                
                               // Each @Id field is appended to id, which makes it unique and
                               // required, and @GeneratedValue also keeps it out of inserts;
                               // @Column and @JoinColumn constraints are read only for non-id
                               // fields.
                               Id id = field.getAnnotation(Id.class);
                                if (id != null) {                                    
                                    emd.id.add(field.getName());
                                    emd.unique.add(field.getName());
                                    emd.notNull.add(field.getName());
                                    GeneratedValue gv = field.getAnnotation(GeneratedValue.class);
                                    if (gv != null) {
                                        emd.generated.add(field.getName());
                                        emd.nonInsertable.add(field.getName());
                                    }

                                } else {

                                    Basic ba = field.getAnnotation(Basic.class);
                                    if (ba != null && !ba.optional()) {
                                        emd.notNull.add(field.getName());
                                    }

                                    Column co = field.getAnnotation(Column.class);
                                    if (co != null) {
                                        if (co.unique()) {
                                            emd.unique.add(field.getName());
                                        }
                                        if (!co.nullable()) {
                                            emd.notNull.add(field.getName());
                                        }
                                        if (!co.updatable()) {
                                            emd.nonUpdatable.add(field.getName());
                                        }
                                        if (!co.insertable()) {
                                            emd.nonInsertable.add(field.getName());
                                        }
                                    } else {
                                        // @JoinColumn is read only when @Column is absent.
                                        JoinColumn jc = field.getAnnotation(JoinColumn.class);
                                        if (jc != null) {
                                            if (jc.unique()) {
                                                emd.unique.add(field.getName());
                                            }                                        
                                            if (!jc.nullable()) {
                                                emd.notNull.add(field.getName());
                                            }
                                            if (!jc.updatable()) {
                                                emd.nonUpdatable.add(field.getName());
                                            }
                                            if (!jc.insertable()) {
                                                emd.nonInsertable.add(field.getName());
                                            }
                                        }
                                    }                                    
                                }

                                Temporal tf = field.getAnnotation(Temporal.class);
                                if (tf != null) {
                                    SimpleDateFormat format;
                                    // DATE and TIME get their own formats and any other type, i.e.
                                    // TIMESTAMP, gets TIME_STAMP; every field of one type gets the
                                    // same instance from TemporalFormat.
                                    if (tf.value() == TemporalType.DATE) {
                                        format = TemporalFormat.DATE;
                                    } else if (tf.value() == TemporalType.TIME) {
                                        format = TemporalFormat.TIME;
                                    } else {
                                        format = TemporalFormat.TIME_STAMP;
                                    }
                                    emd.temporalFormat.put(field.getName(), format);

                                    CurrentDate cd = field.getAnnotation(CurrentDate.class);
                                    if (cd != null) {
                                        emd.generatedDates.add(field.getName());
                                    }
                                }
                            }                             
                        }
                    }
                }
            }
        }
        // Stored only after the scan completes; every reader in this package fetches them by these
        // two keys.
        bi.getBeanDescriptor().setValue("emd", emd);
        bi.getBeanDescriptor().setValue("pdMap", pdMap);
        cache.put(c, bi);
        
        return bi;
    }
    
    /**
     * Same String-constructor conversion as EntityMetaData.getPkFromString, found by class instead
     * of through a metadata object.
     */
    public static Object makePkFromString(Class c, String pk) throws Exception {
        EntityMetaData emd = getEntityMetaData(c);
        Class pkType = emd.columnClasses.get(emd.id.get(0));
        Constructor constructor = pkType.getConstructor(String.class);        
        return constructor.newInstance(pk);
    }
    
    /**
     * Uses the runtime class of o; property must be one recorded in pdMap, or pd is null.
     */
    public static Object readProperty(Object o, String property)  throws Exception{
        Map pdMap = (Map) Introspector.getBeanInfo(o.getClass()).getBeanDescriptor().getValue("pdMap");	        
        PropertyDescriptor pd = (PropertyDescriptor) pdMap.get(property);
        return pd.getReadMethod().invoke(o);
    }
}
