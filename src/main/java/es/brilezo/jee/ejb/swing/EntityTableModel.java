/*
 * Table model that shows one entity class as rows keyed by primary key, with the columns taken
 * from the class metadata found through the Introspector. The model holds only the pk list. Each
 * cell read asks ClientSideModel for the row's values, optionally returns a placeholder while data
 * is not yet available, and then passes the value through any CellPatch registered for the column.
 * Cell writes go to the application controller, and every change to the pk list fires a table
 * event so attached views redraw.
 */
package es.brilezo.jee.ejb.swing;

import es.brilezo.jee.ejb.request.AppController;
import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.Introspector;
import es.brilezo.jee.entity.LobFile;
import es.brilezo.util.MonitorRendimiento;
import es.brilezo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class EntityTableModel extends AbstractTableModel {
	
	/**
	 * Used only by _clone, which fills in every field itself.
	 */
	private EntityTableModel() {
		
	}
	
	private EntityMetaData emd;
	private AppController ac;
	
	/**
	 * When true, a row that ClientSideModel does not yet report as available is not fetched: text
	 * and LobFile cells show LOADING and other cells show null.
	 */
	public static boolean SHOW_LOADING = false;
	public static String LOADING = "Cargando...";

	/**
	 * Lista de PKs de filas en el JTable
	 */
	List pks;
	/**
	 * Las columnas son todas aquellas que se mostraran en la tabla
	 */
	private ArrayList<String> columns;
	
	private boolean editable;

	public EntityTableModel(AppController ac, Class c, boolean editable) throws Exception {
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
	public EntityTableModel(AppController ac, Class c, boolean editable, boolean fks, List pks) throws Exception {
		this.ac = ac;
		emd = (EntityMetaData) Introspector.getBeanInfo(c).getBeanDescriptor().getValue("emd");
		// Cloned so that removing the FK columns below does not alter the metadata's own list.
		columns = (ArrayList) emd.columnNames.clone();
		if(!fks) // Los campos FK no se mostrarán 
			columns.removeAll(emd.fk.keySet());
		this.editable = editable;
		this.pks = new ArrayList();
		// With no explicit list, the rows are every pk ClientSideModel holds for the class.
		if(pks==null)
			setPks(ClientSideModel.getPks(c));
		else
			setPks(pks);
	}

	/** Copia del modelo */
	public EntityTableModel _clone() {
		// The copy shares ac and emd but gets its own columns and pks lists; its listeners and
		// patches start empty because this builds a fresh instance.
		EntityTableModel etm = new EntityTableModel();
		etm.ac = ac;
		etm.emd = emd;
		etm.columns = new ArrayList(columns);
		etm.editable = editable;
		etm.pks = new ArrayList(pks);
		return etm;
	}
	
	public List<String> getColumns() {
		return columns;
	}
	public synchronized void refresh() {
		fireTableDataChanged();
	}
	public synchronized void setPks(List l) {
		// An equal list is ignored so no redraw event fires; pks is refilled in place, so the
		// caller's list is never held.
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
		// Returned as a copy, so callers cannot change the rows without the model firing an event.
		return new ArrayList(pks);
	}
	public synchronized void removePk(Object pk) throws IllegalArgumentException {
		// Removing an absent pk, like adding a duplicate below, throws instead of firing an event.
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
		// A read-only model refuses every cell; otherwise id and non-updatable columns stay
		// read-only.
		if(!editable)
			return editable;
		String cn = columns.get(col);
		return !emd.id.contains(cn) && !emd.nonUpdatable.contains(cn);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class getColumnClass(int col) {
		Class cc = emd.columnClasses.get(columns.get(col));
		// Entity-typed columns are reported as String so the table renders them as text.
		if(Introspector.isEntity(cc))
			return String.class;
		return cc;
	}
    /**
     * Every 100 reads, the summed milliseconds are appended to the monitor and both counters
     * are reset.
     */
    long hits = 0, hitsTotalTime = 0;

	public Object getValueAt(Object pk, String property) {
		// A pk not in the list gives row -1; pks.get then throws inside the cell read, which
		// prints the error and returns null.
		return getValueAt(pks.indexOf(pk), property);
	}

	public Object getValueAt(int r, String property) {
		int c = columns.indexOf(property);
		if(c != -1)
			return getValueAt(r, c);
		else throw new IllegalArgumentException("Property "+property+" not found in columns "+columns);
	}

	@Override
	public synchronized Object getValueAt(int r, int c) {
    	long ts = System.currentTimeMillis();
    	hits++;
		try {
			Object value = null;
			Object pk = pks.get(r);
			Object row[] = new Object[columns.size()];
			if(!SHOW_LOADING || ClientSideModel.getInstance().getTable(emd.clazz).isAvailable(pk, pks)) 
				row = ClientSideModel.get(emd.clazz, pk, pks, columns);
			else {
				Class clazz = getColumnClass(c);
				if(clazz.equals(LobFile.class) || clazz.equals(String.class))
					return LOADING;
				else return null;
			}
			value = row[c];
	    	// Only fetched reads add time here, while placeholder returns still count as hits.
	    	// Example: of 100 reads, 40 return LOADING, so the logged total covers the other 60.
	    	hitsTotalTime += System.currentTimeMillis()-ts;
	    	if(hits >= 100) {
	    		hits = 0;
	        	MonitorRendimiento.getInstance().ta.append("\n\t"+emd.clazz.getSimpleName()+" getValue() 100 hits in time "+hitsTotalTime);
	        	hitsTotalTime = 0;
	    	}
			// A patch registered under the column name gets the pk and the raw value, and its
			// result is what the table shows.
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
		// The combo's NUEVO and BUSCAR entries write nothing.
		if(o==FKComboBox.NUEVO)
		{
			
		}
		else if(o==FKComboBox.BUSCAR)
		{
			
		}
		else {
			// References are stored as their pk, and the chooser's NONE as null.
			if(o instanceof EntityRef)
				o = ((EntityRef)o).pk;
			else if(o == EntityChooserDialog.NONE)
				o = null;
			String property = columns.get(c);
			Object pk = getPk(r);
			// The write goes through the static controller in EntityEditor, not this model's ac,
			// and no table event is fired here.
			EntityEditor.ac.set(emd.clazz, pk, property, o);
		}
		} catch (Exception e) {
			// Errors are shown in a dialog instead of reaching the table editor.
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
	
	public synchronized void fireTableRowUpdated(Object pk) {
		int row = pks.indexOf(pk);
		if(row != -1)
			fireTableRowsUpdated(row, row);
	}
}
