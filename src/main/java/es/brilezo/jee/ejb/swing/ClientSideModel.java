/*
 * A process-wide singleton that keeps one CachedTable per entity class and one soft-referenced
 * EntityRef list per class in merCache. At creation it subscribes to all persistence events
 * through Refresher, and refresh patches both caches from each event. The static methods go
 * through getInstance. The static volatile fields are tuning switches that CachedTable reads when
 * it is built and while it loads.
 */
package es.brilezo.jee.ejb.swing;

import es.brilezo.jee.ejb.jms.PersistenceEvent;
import es.brilezo.jee.ejb.jms.Refreshable;
import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.ForeignKey;
import es.brilezo.jee.entity.Introspector;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientSideModel implements Refreshable {
    private ClientSideModel() throws Exception{
        // The subscription happens once, because getInstance builds the singleton only once.
        Refresher.getInstance().subscribeToAll(this);
    }
    private static ClientSideModel singleton = null;
    public static volatile boolean autoLoadPks = true;
    public static volatile boolean autoLoadTable = false;
    public static volatile boolean autoLoadTablePageByPage = true;
    /**
     * A full reload starts once more than this many cleared soft references are hit in getRow.
     */
    public static volatile int lostSrBeforeFullReload = 5;
    public static volatile boolean autoLoadPageOnSingleRequest = true;
    /**
     * The number of pks per background page, both for whole-table paging and for pages queued
     * around a single request.
     */
    public static volatile int autoLoadPageSize = 80;
        
    public synchronized static ClientSideModel getInstance() throws Exception {
        if (singleton == null) {
            singleton = new ClientSideModel();            
        }
        return singleton;
    }
    
    public synchronized void flushCache(Class clazz) {
        System.err.println("ClientSideModel flushing cache for " + clazz.getSimpleName());
        cache.remove(clazz);
        merCache.remove(clazz);
    }
    public synchronized void flushAll() {
        cache.clear();
        merCache.clear();
    }
    /**
     * A FULL_REFRESH event drops every cache. Other events patch only the event's class. DELETE
     * and UPDATE evict the cached row so the next getRow refetches it. DELETE also removes the pk,
     * and CREATE appends it when a pk list is loaded.
     */
    public synchronized void refresh(PersistenceEvent pe) throws Exception {
        if (pe == null || !PersistenceEvent.Type.FULL_REFRESH.equals(pe.type)) {
            CachedTable ct = cache.get(pe.clazz);
            if (ct != null) {
                if (pe.type == PersistenceEvent.Type.DELETE || pe.type == PersistenceEvent.Type.UPDATE) {                                
                    ct.rows.remove(pe.pk);
                    if (ct.pks != null) {
                        if (pe.type == PersistenceEvent.Type.DELETE) {
                            ct.pks.remove(pe.pk);
                        }
                    }
                } else if (ct.pks != null) {
                    if (pe.type == PersistenceEvent.Type.CREATE) {                           
                        ct.pks.add(pe.pk);
                    }
                } 
            }
            if (merCache.containsKey(pe.clazz)) {
                SoftReference<List<EntityRef>> sr = merCache.get(pe.clazz);
                List<EntityRef> l = sr.get();
                if (l != null) {
                    // CREATE fetches the new ref from the server. UPDATE replaces the first ref
                    // with the same pk, and DELETE removes it. The break stops after that first
                    // match.
                    if (pe.type == PersistenceEvent.Type.CREATE) {                           
                        EntityRef er = EntityEditor.ac.getEntityRef(pe.clazz, pe.pk);
                        // a list loaded after the row was created already holds it
                        if (!l.contains(er)) {
                            l.add(er);
                        }
                    } else if (pe.type == PersistenceEvent.Type.UPDATE || pe.type == PersistenceEvent.Type.DELETE) {                        
                        for (int i=0; i<l.size(); i++) {
                            EntityRef er = l.get(i);
                            if (pe.pk.equals(er.pk)) {
                                if (pe.type == PersistenceEvent.Type.UPDATE) {
                                    l.set(i, EntityEditor.ac.getEntityRef(pe.clazz, pe.pk));
                                } else if (pe.type == PersistenceEvent.Type.DELETE) {
                                    l.remove(i);
                                }                            
                                break;
                            }
                        }
                    }
                }            
            }
        } else {
            flushAll();
        }

        
    }
    /**
     * Returns a copy of the table's pk list, building the table first if needed.
     */
    public static List getPks(Class c) throws Exception {
        return getInstance().getTable(c).getPks();
        
    }
    public static Object[] get(Class c, Object pk, List pkGroup, List<String> properties) throws Exception {            
        long ts = System.currentTimeMillis();
        return getInstance()._get(c,pk, pkGroup, properties);
    }
    /**
     * Maps each requested property to its position in the full cached row. Every property must be
     * in allProperties, because indexOf gives -1 otherwise. For example, with columns
     * [id,name,age] and properties [age,id], the result is [row[2], row[0]].
     */
    public Object[] _get(Class c, Object pk, List pkGroup, List<String> properties) throws Exception{
        Object[] ret = new Object[properties.size()];        
        CachedTable ct = getTable(c);                
        Object[] values = ct.getRow(pk,pkGroup);
                
        for (int i=0; i<properties.size(); i++) {
            String p = properties.get(i);
            int idx = ct.allProperties.indexOf(p);
            ret[i] = values[idx];            
        }             
        return ret;
    }
    private Map<Class,CachedTable> cache = Collections.synchronizedMap(new HashMap<Class,CachedTable>());
    /**
     * Synchronized, so each class gets exactly one CachedTable. Building one can call the server
     * synchronously for the pk list.
     */
    public synchronized CachedTable getTable(Class c) throws Exception{
        CachedTable ct = cache.get(c);
        if (ct == null) {
            ct = new CachedTable(c);                
            cache.put(c, ct);
        }
        return ct;
        
    }
    private Map<Class,SoftReference<List<EntityRef>>> merCache = Collections.synchronizedMap(new HashMap<Class,SoftReference<List<EntityRef>>>());
    /**
     * One-to-one keys are answered by the server on each call. Other cardinalities return the
     * whole cached EntityRef list of the target entity.
     */
    public static List getFKValues(Class c, String property) throws Exception {
        
        ForeignKey fk = Introspector.getEntityMetaData(c).  fk.get (property);
        long ts = System.currentTimeMillis();
        if (fk.card == ForeignKey.Card.OTO) {
            ts = System.currentTimeMillis();
            return EntityEditor.ac.getFKValues(c,null,property);
        }
        else {
            List ret = getInstance ().     getAllErs (fk.targetEntity );

            ts = System.currentTimeMillis() -ts ;
            return ret;
        }
    }
    final Object entityRefLoaderlock = new Object();
    private volatile boolean loadingAllEr = false;
    /**
     * Searches the cached list first. On a miss with autoLoadTable on, it starts one background
     * load of the full list unless one is running. The current call does not wait for that load:
     * it fetches the single ref from the server.
     */
    public synchronized EntityRef _getEntityRef(final Class c, Object pk) throws Exception {
        SoftReference<List<EntityRef>> sr = merCache.get(c);        
        if (sr != null) {
            List<EntityRef> ler = sr.get();
            if (ler != null) {
                for (EntityRef er : ler) {
                    if (er != null && er.pk != null && er.pk.equals(pk)) {
                        return er;
                    }
                }                
            }
        }
        if (!loadingAllEr && ClientSideModel.autoLoadTable) {
            loadingAllEr = true;
            Thread t = new Thread() { public void run() {
                try {
                    List<EntityRef> ler = EntityEditor.ac.getAllEntityRefs(c) ;
                    synchronized(entityRefLoaderlock) {
                            if (ler.contains(null)) {
                                System.err.println("Got list of entity refs from server and one was null");
                            }
                            merCache.put(c,new SoftReference<List<EntityRef>>(ler));
                            
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                loadingAllEr = false;
                
            }};
            t.start();
        }
        return EntityEditor.ac.getEntityRef(c, pk);

    }
    public static EntityRef getEntityRef(Class c, Object pk) throws Exception{
        return getInstance()._getEntityRef(c, pk);
    }
    public static List getAllErs(Class c) throws Exception {
        return getInstance()._getAllErs(c);
    }
    /**
     * Returns the cached list object itself, not a copy; refresh later edits that same list.
     */
    private synchronized List<EntityRef>  _getAllErs(Class c) throws Exception{
        List<EntityRef> l = null;

        SoftReference<List<EntityRef>> sr = merCache.get(c);
        if (sr != null) {
            l = sr.get();
        }
        if (l == null) {
            l = EntityEditor.ac.getAllEntityRefs(c);
            merCache.put(c,new SoftReference<List<EntityRef>>(l));
        }
        return l;        
    }
    
}
