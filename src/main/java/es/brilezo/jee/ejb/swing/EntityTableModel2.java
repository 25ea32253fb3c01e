/*
 * Entity table model with a per-row cache of soft references in front of ClientSideModel. On a
 * miss, a cell read fills the row's cache slot with all of its columns, and later reads of that
 * row use the slot until the garbage collector clears it or an event flushes it. Each of
 * AbstractTableModel's fire methods is overridden to drop cached rows, and flushing also asks the
 * background loader, which fills the cache in pages, to stop. The cache array is reassigned only
 * by flushCache and is sized from the row count, so it must be flushed after every change to pks.
 */
package es.brilezo.jee.ejb.swing;

import es.brilezo.jee.ejb.request.AppController;
import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.Introspector;
import es.brilezo.util.MonitorRendimiento;
import es.brilezo.util.Util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class EntityTableModel2 extends AbstractTableModel {
	
	private EntityTableModel2() {
		
	}
	
	private EntityMetaData emd;
	private AppController ac;

	/**
	 * Lista de PKs de filas en el JTable
	 */
	List pks;
	/**
	 * Las columnas son todas aquellas que se mostraran en la tabla
	 */
	private ArrayList<String> columns;
	
	private boolean editable;
	
	/**
	 * One slot per row, indexed like pks; null or a cleared reference means the row must be
	 * fetched.
	 */
	public SoftReference[] cache;
	
	/**
	 * Current background loader or null; replaced by startLoader and told to stop by flushCache.
	 */
	public LoaderThread loaderThread;

	public EntityTableModel2(AppController ac, Class c, boolean editable) throws Exception {
		this(ac, c, editable, true, null);
	}
	/**
	 * 
	 * @param ac
	 * @param c
	 * @param editable
	 * @param fks columnas con fks
	 * @param pks explicitly set pks
	 * @throws Exception
	 */
	public EntityTableModel2(AppController ac, Class c, boolean editable, boolean fks, List pks) throws Exception {
		this.ac = ac;
		emd = (EntityMetaData) Introspector.getBeanInfo(c).getBeanDescriptor().getValue("emd");
		columns = (ArrayList) emd.columnNames.clone();
		if(!fks) // Los campos FK no se mostrarán 
			columns.removeAll(emd.fk.keySet());
		this.editable = editable;
		this.pks = new ArrayList();
		if(pks==null)
			setPks(ClientSideModel.getPks(c));
		else
			setPks(pks);
		// setPks returns early for an empty list, since it equals the new empty pks, so no event
		// flushes; this call makes sure cache exists in every case.
		flushCache();
	}

	private synchronized void startLoader() {
		// The old loader is only flagged; it sees the flag at its next check while the new one
		// starts at once.
		if(loaderThread != null)
			loaderThread.running = false; // ask to thread to stop, he will proceed when it can
		loaderThread = new LoaderThread();
		loaderThread.setName("TableModel Loader "+emd.clazz.getSimpleName());
		// Minimum priority so page loading yields to the event thread.
		loaderThread.setPriority(Thread.MIN_PRIORITY);
		loaderThread.start();
	}
	
	/** Copia del modelo */
	public EntityTableModel2 _clone() {
		// The clone gets its own empty cache array and no loader thread.
		EntityTableModel2 etm = new EntityTableModel2();
		// Listeners and patches start empty, since the private constructor builds a fresh
		// instance.
		etm.ac = ac;
		etm.emd = emd;
		etm.columns = new ArrayList(columns);
		etm.editable = editable;
		etm.pks = new ArrayList(pks);
		etm.flushCache();
		return etm;
	}
	
	public List<String> getColumns() {
		return columns;
	}
	public synchronized void refresh() {
		fireTableDataChanged();
	}
	public synchronized void setPks(List l) {
		if(l!=null && l.equals(pks))
			return;
		pks.clear();
		pks.addAll(l);
		fireTableDataChanged();
	}
	
	public synchronized void setPk(Object pk) {
		pks.clear();
		if(pk!=null)
			pks.add(pk);
		fireTableDataChanged();
	}
	public synchronized List getPks() {
		return new ArrayList(pks);
	}
	public synchronized void removePk(Object pk) throws IllegalArgumentException {
		if(!pks.remove(pk))
			throw new IllegalArgumentException(pk+" no esta en la lista");
		fireTableDataChanged();
	}
	public synchronized void addPk(Object pk) throws IllegalArgumentException {
		if(pks.contains(pk))
			throw new IllegalArgumentException(pk+" ya esta en la lista");
		pks.add(pk);
		fireTableDataChanged();
	}
	public synchronized void clear() {
		pks.clear();
		fireTableDataChanged();
	}
	public boolean hasPk(Object pk) {
		return pks.contains(pk);
	}
	/*
	 * Metodos de TableModel
	 */
	@Override
	public int getColumnCount() {
		return columns.size();
	}

	public String getColumnIdentifier(String fieldName){
		int idx = columns.indexOf(fieldName);
		if(idx==-1)
			System.err.println("EntityTableModel "+fieldName+" not found in "+columns);
		return getColumnName(idx);
	}
	
	@Override
	public String getColumnName(int c) {
		String cn = columns.get(c);
		return emd.columnDisplayNames.get(cn);
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		if(!editable)
			return editable;
		String cn = columns.get(col);
		return !emd.id.contains(cn) && !emd.nonUpdatable.contains(cn);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class getColumnClass(int col) {
		Class cc = emd.columnClasses.get(columns.get(col));
		if(Introspector.isEntity(cc))
			return String.class;
		return cc;
	}
	
	/**
	 * One row's values in column order; the array constructor marks every column loaded.
	 */
	private static class CacheEntry {
		public CacheEntry(int cols) {
			values = new Object[cols];
			loaded = new boolean[cols];
		}
		public CacheEntry(Object _values[]) {
			values = _values;
			loaded = new boolean[_values.length];
			for(int i=0; i<_values.length; i++)
				loaded[i] = true;
		}
		public Object values[];
		public boolean loaded[];
	}

	public Object getValueAt(Object pk, String property) {
		return getValueAt(pks.indexOf(pk), property);
	}

	public Object getValueAt(int r, String property) {
		int c = columns.indexOf(property);
		if(c != -1)
			return getValueAt(r, c);
		else throw new IllegalArgumentException("Property "+property+" not found in columns "+columns);
	}
    long hits = 0, hitsTotalTime = 0;
	@Override
	public synchronized Object getValueAt(int r, int c) {
    	long ts = System.currentTimeMillis();
    	hits++;
		try {
			Object value = null;
			Object pk = pks.get(r);
			CacheEntry entry = null;
			SoftReference<CacheEntry> cachedValue = null;
			// Example: the first read of row 5 fetches all of row 5's columns into cache[5]; a
			// read of row 5, column 3 then comes from that entry with no fetch.
			if((cachedValue=this.cache[r])!=null) {
				entry = cachedValue.get();
			}
			if(entry == null) {
				entry = new CacheEntry(ClientSideModel
						.get(emd.clazz, pk, pks, columns));
				this.cache[r] = new SoftReference<CacheEntry>(entry);
			}
			value = entry.values[c];
	    	hitsTotalTime += System.currentTimeMillis()-ts;
	    	// Every 100 reads the summed milliseconds are logged and both counters reset.
	    	if(hits == 100) {
	    		hits = 0;
	        	MonitorRendimiento.getInstance().ta.append("\n\t"+emd.clazz.getSimpleName()+" getValue() 100 hits in time "+hitsTotalTime);
	        	hitsTotalTime = 0;
	    	}
			// A patch under the column name can replace the value read from the cache.
			CellPatch cp = patches.get(columns.get(c));
			if(cp==null) {
				return value;
			}
			else {
				return cp.patch(pks.get(r), columns.get(c), value);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("Error en getValueAt "+ r+" "+c+" "+ t.getClass().getSimpleName()+""+t.getMessage());
			return null;
		}
	}
	
	public interface CellPatch {
		public Object patch(Object pk, String columnName, Object value);
	}
	/**
	 * Hook for modify value on read
	 */
	public Map<String, CellPatch> patches = 
			Collections.synchronizedMap(new HashMap<String,CellPatch>());
	
	public synchronized void setValueAt(Object o, int r, String property) {
		int c = columns.indexOf(property);
		if(c != -1) {
			setValueAt(o, r, c);
		}
		else throw new IllegalArgumentException("Property "+property+" not found in columns "+columns);
	}

	@Override
	public synchronized void setValueAt(Object o, int r, int c) {
		try {
		if(o==FKComboBox.NUEVO)
		{
			
		}
		else if(o==FKComboBox.BUSCAR)
		{
			
		}
		else {
			// References are stored as their pk, and the chooser's NONE as null, before the
			// controller write.
			if(o instanceof EntityRef)
				o = ((EntityRef)o).pk;
			else if(o == EntityChooserDialog.NONE)
				o = null;
			String property = columns.get(c);
			Object pk = getPk(r);
			EntityEditor.ac.set(emd.clazz, pk, property, o);
		}
		} catch (Exception e) {
			Util.show(null, e);
		}
	}
	
	@Override
	public synchronized int getRowCount() {
		return pks.size();
	}

	public synchronized Object getPk(int row) {
		return pks.get(row);
	}
	
	@Override
	public synchronized void fireTableRowsInserted(int firstRow, int lastRow) {
		// Inserted rows shift the indexes of the rows after them, so the whole cache is dropped.
		flushCache();
		super.fireTableRowsInserted(firstRow, lastRow);
	}
	@Override
	public synchronized void fireTableDataChanged() {
		flushCache();
		super.fireTableDataChanged();
	}
	
	public synchronized void fireTableRowUpdated(Object pk) {
		int row = pks.indexOf(pk);
		if(row != -1)
			fireTableRowsUpdated(row, row);
	}
	@Override
	public synchronized void fireTableRowsUpdated(int firstRow, int lastRow) {
		// Only the updated rows' slots are cleared; an index past the cache array is printed and
		// skipped, and the event still fires.
		for (int i = firstRow; i <= lastRow; i++) 
			try {
				cache[i] = null;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		super.fireTableRowsUpdated(firstRow, lastRow);
	}
	@Override
	public synchronized void fireTableStructureChanged() {
		flushCache();
		super.fireTableStructureChanged();
	}
	@Override
	public synchronized void fireTableChanged(TableModelEvent e) {
		// AbstractTableModel sends every fire method through fireTableChanged, so this override
		// empties the whole cache for every event, row and cell updates included.
		flushCache();
		super.fireTableChanged(e);
	}
	@Override
	public synchronized void fireTableRowsDeleted(int firstRow, int lastRow) {
		flushCache();
		super.fireTableRowsDeleted(firstRow, lastRow);
	}
	@Override
	public synchronized void fireTableCellUpdated(int row, int column) {
		try {
			cache[row]=null;
		} catch (Throwable t) {
			t.printStackTrace ();
		}
		super.fireTableCellUpdated(row, column);
	}
	private synchronized void flushCache() {
		if(loaderThread != null)
			loaderThread.running = false; // ask to thread to stop, he will proceed when it can
		// Sized from the current pks, which is why each mutator changes pks before firing.
		cache = new SoftReference[getRowCount()];
	}
	/**
	 * Carga las filas en segundo plano y las guarda en la cache
	 *
	 */
	private class LoaderThread extends Thread {
		public transient boolean running = true;
		public void run() {
			// Pages of 500 rows with a 100 ms pause before each. Example for 1200 rows: endIdx
			// goes to 500, 1000, then is capped at 1200, and the loop ends once it reaches the row
			// count.
			int pageSize = 500;
			int idx = 0, endIdx = 0;
			// running is checked before each page, so a flush stops the loader between pages.
			while(running && endIdx < getRowCount()) {
				endIdx = idx+pageSize;
				if(endIdx > getRowCount())
					endIdx = getRowCount();
				try {
					Thread.sleep(100);
					List pksSublist = new ArrayList();
					for(int i=idx;i<getRowCount(); i++)
						pksSublist.add(pks.get(i));
					long ts = System.currentTimeMillis();
					// One controller call fetches the page, and each returned row is stored at
					// index idx plus its position.
					Object data[] = EntityEditor.ac.get(emd.clazz, pksSublist, columns);
					ts = System.currentTimeMillis()-ts;
					for(int i=0; i<data.length; i++) {
						Object row[] = (Object[])data[i];
						EntityTableModel2.CacheEntry ce = new EntityTableModel2.CacheEntry(row);
						SoftReference sr = new SoftReference(ce);
						// The flag is rechecked before each store, and the loop stops at the first
						// false.
						if(running) {
							cache[i+idx] = sr;
						}
						else break;
					}
				} catch (Throwable t) {
					// A failed page is printed and the loader moves on to the next page.
					t.printStackTrace(System.err);
				}
				idx = endIdx;
			}
		}
	} 
	
}
