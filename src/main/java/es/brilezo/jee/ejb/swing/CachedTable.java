/*
 * Caches the rows of one entity class on the client, keyed by primary key. Each row holds its
 * values in emd.columnNames order and is kept behind a SoftReference, so memory pressure can drop
 * rows. Rows arrive three ways: a background whole-table load, a synchronous single-row fetch in
 * getRow, and a daemon LoaderThread. The LoaderThread pops pk pages that requests push onto
 * pageStack. loadingPks records pks whose fetch is in progress, so they are not queued again.
 * ClientSideModel's static flags decide at construction which of these paths run.
 */
package es.brilezo.jee.ejb.swing;

import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.Introspector;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class CachedTable {
    EntityMetaData emd;
    /**
     * Column order of every cached row; ClientSideModel._get uses indexOf on this list to find a
     * property's position.
     */
    List allProperties = new ArrayList();
    
    /**
     * The whole map is replaced after a full load, so readers must fetch the field again rather
     * than keep an old map.
     */
    volatile Map<Object,SoftReference<Object[]>> rows = Collections.synchronizedMap(new HashMap<Object,SoftReference<Object[]>>());
    volatile Set loadingPks = Collections.synchronizedSet(new HashSet());
    /**
     * Null until first loaded; ClientSideModel.refresh edits this list in place on CREATE and
     * DELETE events.
     */
    volatile List pks = null;
    volatile boolean loadingFullTable;
    /**
     * autoLoadTable takes precedence: when it is set, the pk list comes from the full load instead
     * of a separate getPks call.
     */
    CachedTable(Class clazz) throws Exception{
        emd = Introspector.getEntityMetaData(clazz);        
        System.out.println("--------------------------------------------------------------------------------");
        System.out.println("CachedTable constructor for " + emd.name);
        System.out.println("--------------------------------------------------------------------------------");
        allProperties.addAll(emd.columnNames);
        if (ClientSideModel.autoLoadTable) {
            loadFullTable();
        } else if (ClientSideModel.autoLoadPks) {
            getPks();
        }
        if (ClientSideModel.autoLoadPageOnSingleRequest) {
            startLoaderThread();
        }
    }  
    
    /**
     * Returns true only if a live row is cached. Otherwise it queues the surrounding page and
     * returns false at once, without fetching anything.
     */
    public boolean isAvailable(Object pk, List pkGroup) {
    	SoftReference sr = rows.get(pk);
    	if (sr != null && sr.get() != null) {
    		return true;
    	} else {
    		makePageAndAddToLoadingStackIfNecessary(pk, pkGroup);
    		return false;
    	}
    	
    }
    /**
     * The pk list is fetched once from the server and kept. Callers get a fresh copy, so changing
     * the returned list never touches the cached one.
     */
    synchronized List getPks() throws Exception{
        if (pks == null) {
            long ts = System.currentTimeMillis();
            pks = new ArrayList(EntityEditor.ac.getPKs(emd.clazz));
            ts = System.currentTimeMillis() - ts;
        }
        return new ArrayList(pks);
    }
        
    
    /**
     * The flag is only set inside the worker thread, so this check skips the call only when a load
     * is already running.
     */
    void loadFullTable() {
    	if (loadingFullTable) {
    		return;
    	}
    	final Object tableLock = this;
        Thread t = new Thread() {
        	public void run() {
        		if (loadingFullTable) {
        			return;
        		}
        		loadingFullTable = true;
        		try {
        			if (ClientSideModel.autoLoadTablePageByPage) {
        				List pks = getPks();
        				loadPageByPage(pks);
        			} else {
        				long ts = System.currentTimeMillis();
        				Object[] pksAndTable = EntityEditor.ac.getFullTable(emd.clazz);
        				List _pks = (List)pksAndTable[0];
        				Object[] table = (Object[])pksAndTable[1];
        				long ts2 = System.currentTimeMillis();

        				ts = System.currentTimeMillis();
        				Map<Object,SoftReference<Object[]>> _rows = Collections.synchronizedMap(new HashMap<Object,SoftReference<Object[]>>());
        				int idx = 0;
        				// The server returns two parallel arrays: the row at position i belongs to
        				// the pk at position i of _pks.
        				for (Object o : table){
        					Object[] row = (Object[]) o;
        					Object pk = _pks.get(idx++);
        					_rows.put(pk, new SoftReference<Object[]>(row));
        				}
        				ts2 = System.currentTimeMillis();
        				// pks and rows are swapped together under the table's monitor, the same
        				// lock getRow and getPks use. This way those methods never see the pk list
        				// of one load next to the rows of another.
        				synchronized(tableLock) {
        					pks = _pks;
        					rows = _rows;
        					lostSr = 0;
        				}
        			}
        		}catch(Exception e) {
        			e.printStackTrace();
        			// On failure the cache is emptied and pks set to null, so the next getPks asks
        			// the server again.
        			synchronized(tableLock) {
        				rows = Collections.synchronizedMap(new HashMap<Object,SoftReference<Object[]>>());
        				pks = null;
        			}
        		}
        		loadingFullTable = false;
        	}
        };
        // The load runs at minimum priority so it competes less with the UI thread.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
    /**
     * Loads pks in slices of autoLoadPageSize until loadingFullTable is cleared or pageStart
     * reaches the list size.
     */
    void loadPageByPage(List pks) throws Exception{
        
        int pageSize = ClientSideModel.autoLoadPageSize;
        int page = 0;
        int pageStart = 0;
        while (loadingFullTable){
        	if (pks == null || pks.size() < 1) {
        		return;
        	}
            // The last slice is clamped to the list size; with 200 pks and a page size of 80, a
            // start of 160 gives an end of 200.
            int pageEnd = pageStart + pageSize > pks.size() ? pks.size() : pageStart + pageSize;          
            List pkPage = new ArrayList(pks.subList(pageStart, pageEnd));
            long ts = System.currentTimeMillis();
            try{
                // Any pk that has an entry in rows is left out, even if its soft reference has
                // already been cleared.
                pkPage.removeAll(rows.keySet());
                Object[] rowPage = loadPage(pkPage);
            }catch(Exception e){
                e.printStackTrace();
            }
            ts = System.currentTimeMillis();
            
            pageStart = page * pageSize;
            page++;
            if (pageStart >= pks.size()){
                return;
            }
        }
        
    }
    /**
     * Counts getRow hits whose soft reference had been cleared while autoLoadTable is on. Only the
     * whole-table branch of loadFullTable resets it.
     */
    volatile int lostSr = 0;
    /**
     * Requests only the pks in pkPage that have no live cached row, and returns the rows fetched
     * in that order. It returns an empty array when every pk is already cached.
     */
    public Object[] loadPage(List pkPage) throws Exception {
    	 ArrayList toBeLoaded = new ArrayList();
         toBeLoaded.addAll(pkPage);         
         for (Object o : pkPage) {
             SoftReference sr = rows.get(o);
             if (sr != null && sr.get() != null) {
                 toBeLoaded.remove(o);
             }
         }
         pkPage.removeAll(loadingPks);
         if (toBeLoaded.size() > 0) {
        	 // These pks are marked as in flight for the length of the server call. The finally
        	 // block unmarks them even when the call throws, so they can be queued again.
        	 loadingPks.addAll(toBeLoaded);
        	 long ts = System.currentTimeMillis();
        	 
        	 try {
        	 Object[] rowPage = EntityEditor.ac.get(emd.clazz, toBeLoaded, allProperties);
        	 ts = System.currentTimeMillis()-ts;
        	 // The server's answer is positional: rowPage[i] is the row for toBeLoaded.get(i).
        	 for (int i=0; i<rowPage.length; i++) {
        		 Object _pk = toBeLoaded.get(i);
        		 Object[] _row = (Object[]) rowPage[i];
        		 rows.put(_pk,new SoftReference(_row));
        	 }
        	 return rowPage;
        	 } finally {
        		 loadingPks.removeAll(toBeLoaded);
        	 }
         } else {
        	 return new Object[0];
         }
    
    }
    /**
     * Synchronized on the table, so only one single-row fetch runs at a time. If the cached
     * reference was cleared, the miss is counted. With the default limit of 5, the sixth such miss
     * starts a full reload. After a miss, the row is fetched synchronously, cached, and the page
     * that follows it is queued.
     */
    synchronized Object[] getRow(Object pk, List pkGroup) throws Exception{
        Object[] row = null;
        if (rows.containsKey(pk)) {
            long ts = System.currentTimeMillis();
            row = rows.get(pk).get();
            if (row == null && ClientSideModel.autoLoadTable) {
                lostSr++;
                if (lostSr > ClientSideModel.lostSrBeforeFullReload) {
                    loadFullTable();
                }
            }
        }
        if (row == null){
            long ts = System.currentTimeMillis();            
            row = EntityEditor.ac.get(emd.clazz, pk, allProperties);            
            rows.put(pk, new SoftReference(row));
            makePageAndAddToLoadingStackIfNecessary(pk, pkGroup);
        }
        return row;
    }
    private void startLoaderThread() {
        // The thread is named after the entity class and the creating thread. It is a daemon, so
        // it never keeps the JVM alive.
        Thread loaderThread = new LoaderThread(this, emd.clazz.getSimpleName(), Thread.currentThread().getName());
        loaderThread.setDaemon(true);
        loaderThread.start();
    }
    
    /**
     * Pages are popped LIFO, so the most recently requested page is loaded first.
     */
    public final Stack<List> pageStack = new Stack();
   
    /**
     * Keeps at most ten older pages. It strips the new page's pks from every queued page, mutating
     * those lists, and drops pages left empty before pushing. For example, with [1,2,3] and [4]
     * queued, pushing [3,4,5] leaves [1,2] and then [3,4,5] on top.
     */
    public void addToStack(List l){
        synchronized(pageStack){
            if (pageStack.size() > 10){
                List l2 = new ArrayList(pageStack.subList(pageStack.size()-10 , pageStack.size()) );
                pageStack.clear();
                pageStack.addAll(l2);
            }
            
            List toRemove = new ArrayList();
            for (List l2 : pageStack){
                l2.removeAll(l);
                if (l2.size() == 0){
                    toRemove.add(l2);
                }
            }
            pageStack.removeAll(toRemove);
            pageStack.push(l);    
        }        
    }
    /**
     * pk must be in pkGroup: indexOf returns -1 otherwise, and subList throws. The page runs from
     * pk's position for autoLoadPageSize entries, clamped to the end. With 100 pks, pk at 50 and a
     * size of 80, the page is positions 50 to 99.
     */
    public void makePageAndAddToLoadingStackIfNecessary(Object pk, List pkGroup){
        if (ClientSideModel.autoLoadPageOnSingleRequest && pkGroup != null && pkGroup.size() > 0) {               
            int indx = pkGroup.indexOf(pk);
            int pageEnd = indx + ClientSideModel.autoLoadPageSize;
            if (pageEnd > pkGroup.size()) {
                pageEnd = pkGroup.size();
            }
            ArrayList subSet = new ArrayList(pkGroup.subList(indx, pageEnd)  );
            subSet.removeAll(loadingPks);
            if (subSet.size()  > 0 ) {
                addToStack(subSet);        
            }
        } else {
            // With page loading off, or no group given, pk is only taken out of the in-flight set.
            loadingPks.remove(pk);
        }
    }
    /**
     * Pops until it finds a non-empty page. It returns null when the stack runs out.
     */
    public List getFromStack(){
        synchronized(pageStack){
            List l = null;
            try{
                do{
                    l = pageStack.pop();    
                }while(l != null && l.size() == 0);
                return l;                    
            }catch(EmptyStackException e){
                return null;
            }
        }        
    }

     /**
      * Holds the table only through a WeakReference, so a table that nothing else uses can be
      * collected, which ends this thread.
      */
     private static class LoaderThread extends Thread {

    
        private final WeakReference<CachedTable> tableRef;
        
        public LoaderThread(CachedTable table, String className, String parentThreadName) {
            super("CachedTableLoaderThread-" +className + "-" +parentThreadName);
            this.tableRef = new WeakReference<CachedTable>(table);
        }
        
        public void run(){
            for(;;){
                // The strong reference lasts for one loop pass only, then the thread sleeps 10 ms
                // before polling again.
                CachedTable table = tableRef.get();
                if (table == null){
                    return;
                }             
                try {   
                    List l = table.getFromStack();
                    if (l != null) {
                        table.loadPage(l);
                    }
                    Thread.sleep(10);
                } catch(InterruptedException e) { 
                    return;
                } catch(Exception e) {
                    e.printStackTrace();
                }          
            }
            
        }
        
    }
}
