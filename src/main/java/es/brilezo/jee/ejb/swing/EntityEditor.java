/*
 * Shows the rows of one entity class in a sortable JTable and builds each column's renderer and
 * editor from the class's EntityMetaData. A footer holds buttons for search, create, delete,
 * print, refresh and one per back-reference. Which rows appear depends on pKs: null loads every pk
 * of the class from ClientSideModel, a PkList (BrList, SearchList) works out its list on each
 * refresh, and any other list is used as it stands. Refresher pushes PersistenceEvents into
 * refresh, and refreshLock serializes those calls; each one repaints single rows or reloads the pk
 * list, then restores the selection by pk. Row selection drives the child back-reference editors
 * in brEEs and the conditioned FK combo boxes through ListSelectionListenerImpl.
 */
package es.brilezo.jee.ejb.swing;

import es.brilezo.jee.ejb.jms.PersistenceEvent;
import es.brilezo.jee.ejb.jms.PersistenceEvent.Type;
import es.brilezo.jee.ejb.jms.Refreshable;
import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.ejb.request.AppController;
import es.brilezo.jee.ejb.request.RemoteFacade;
import es.brilezo.jee.entity.BackRef;
import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.ForeignKey;
import es.brilezo.jee.entity.Image;
import es.brilezo.jee.entity.Introspector;
import es.brilezo.jee.entity.PkList;
import es.brilezo.jee.entity.ServerFile;
import es.brilezo.jee.entity.TemporalFormat;
import es.brilezo.swing.DateCellEditor;
import es.brilezo.swing.DateCellRenderer;
import es.brilezo.swing.DbFileRenderer;
import es.brilezo.swing.DecimalCellEditor;
import es.brilezo.swing.DecimalCellRenderer;
import es.brilezo.swing.EntityChooserCellEditor;
import es.brilezo.swing.EnumCellEditor;
import es.brilezo.swing.FileCellEditor;
import es.brilezo.swing.ImagenRenderer;
import es.brilezo.swing.TextAreaCellRenderer;
import es.brilezo.swing.TextCellEditor;
import es.brilezo.util.MonitorRendimiento;
import es.brilezo.util.Util;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultRowSorter;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Printable lets a print job draw an optional header panel before handing each page to the table's
 * own printable; Refreshable is how the Refresher delivers persistence events for the subscribed
 * class.
 */
public class EntityEditor extends JPanel implements Printable, Refreshable
{
	/**
	 * Used only in refresh log output.
	 */
	public String nickname;
	public JFrame frame;

	/**
	 * Shared by every editor: ac backs the table model, removals, back-reference ids and search,
	 * while facade serves findMany, addChildren, unbindRemote and getRootIds.
	 */
	public static AppController ac;
	public static RemoteFacade facade;

	/**
	 * Set once by the constructor. backRefs also decides whether selection changes relabel the
	 * back-reference buttons.
	 */
	boolean editable, creable, deletable, backRefs, fks, searchable;
	public EntityMetaData emd;

	/**
	 * Row source read by refreshImpl. The search field swaps it between searchList and
	 * searchList.completeList.
	 */
	public List pKs;
	SearchList searchList;

	public EntityTableModel etm;

	private EntityCreator ec;
	private JFrame parentFrame;
	Font tableFont = null;
	private final JTextField searchField = new JTextField();
	/**
	 * Editors of conditioned FK columns, keyed by column id; their choices are re-pointed to the
	 * selected row's pk on each selection change.
	 */
	HashMap<String, FKComboBox> comboFks = new HashMap<String, FKComboBox>();

	/**
	 * These three maps are keyed by back-reference property name. getBrEE fills brEEs lazily,
	 * showBr fills brDialog, and the constructor fills brButtons when backRefs is on.
	 */
	public HashMap<String, EntityEditor> brEEs = new HashMap<String, EntityEditor>();
	HashMap<String, JDialog> brDialog = new HashMap<String, JDialog>();
	HashMap<String, JButton> brButtons = new HashMap<String, JButton>();
	public JButton deleteButton;

	public JButton searchButton;
	public JButton nuevoButton;
	/**
	 * Built by print(JPanel, String) before the job starts and used by print(Graphics, PageFormat,
	 * int) for every page.
	 */
	private Printable printableTable;
	private JCheckBox checkBoxBarraHorizontal;
	/**
	 * Keeps a refresh from a Refresher thread from interleaving with one from the UI, since both
	 * read the selection and replace the model's pks.
	 */
	private final Object refreshLock = new Object();
	private JPanel headerPanel;

	/**
	 * Builds the bare table, scroll pane and footer. With SHOW_LOADING on, a daemon thread
	 * repaints the table once a second; it holds the table weakly, so it does not keep the editor
	 * alive.
	 */
	private EntityEditor()
	{
		initComponents();
		if (EntityTableModel.SHOW_LOADING)
		{
			Thread t = new RepaintThread(entityTable);
			t.setDaemon(true);
			t.start();
		}
	}

	public EntityEditor(Class clazz) throws Exception
	{
		// Every flag on except those the chained constructors fix; no font and no pk list, so all
		// rows of the class are shown.
		this(clazz, true, true, true, null, null);
	}

	public EntityEditor(JFrame frame, Class clazz) throws Exception
	{
		// Every feature enabled, printing included, with no font and no pk list.
		this(frame, clazz, true, true, true, true, true, true, true, null, null);
	}

	public EntityEditor(Class clazz, boolean editable, boolean backRefs,
			boolean fks, Font font, List pKs) throws Exception
	{
		// Creation and search are always enabled here.
		this(clazz, editable, true, true, backRefs, fks, font, pKs);
	}

	public EntityEditor(Class clazz, boolean editable, boolean creable,
			boolean searchable, boolean backRefs, boolean fks, Font font,
			List pkList) throws Exception
	{
		// Deleting is tied to editable && backRefs: for example editable=true with backRefs=false
		// gives no delete button.
		this(clazz, editable, creable, editable && backRefs,
				searchable, backRefs, fks, font, pkList);
	}

	public EntityEditor(Class clazz, boolean editable, boolean creable,
			boolean deletable, boolean searchable, boolean backRefs,
			boolean fks, Font font, List pkList) throws Exception
	{
		// No print button.
		this(clazz, editable, creable, deletable, searchable, backRefs, fks, false, font, pkList);
	}

	@SuppressWarnings(
	{ "unchecked", "serial" })
	public EntityEditor(Class clazz, boolean editable, boolean creable,
			boolean deletable, boolean searchable, boolean backRefs,
			boolean fks, boolean printable, Font font, List pkList)
			throws Exception
	{
		// No frame.
		this(null, clazz, editable, creable, deletable, searchable, backRefs, fks, printable, font, pkList);
	}

	@SuppressWarnings(
	{ "unchecked", "serial" })
	public EntityEditor(JFrame frame, Class clazz, boolean editable, boolean creable, boolean deletable, boolean searchable, boolean backRefs, boolean fks, boolean printable, Font font, List pkList) throws Exception
	{

		this();
		long ts = System.currentTimeMillis();
		this.frame = frame;
		this.backRefs = backRefs;
		this.editable = editable;
		this.deletable = deletable;
		this.searchable = searchable;
		this.creable = creable;

		this.tableFont = font;
		this.fks = fks;

		// All column setup below reads this metadata; the Class passed in is also the key used for
		// the Refresher subscription.
		emd = Introspector.getEntityMetaData(clazz);

		// The PkList itself stays in pKs so each refresh asks it again, while the model only gets
		// the list it yields right now.
		this.pKs = pkList;
		if (pkList instanceof PkList)
			pkList = ((PkList) this.pKs).getList();

		etm = new EntityTableModel(ac, emd.clazz, editable, fks, pkList);
		entityTable.setModel(etm);
		// An empty list makes setSelected fall back to the first row if there is one. This runs
		// before the selection listener is added, so no back-reference editor reacts yet.
		setSelected(new ArrayList());

		entityTable.getSelectionModel().addListSelectionListener(new ListSelectionListenerImpl());
		Refresher.getInstance().subscribe(clazz, this);

		TableColumnModel tcm = entityTable.getColumnModel();
		// Back-reference columns are skipped because they get footer buttons rather than editors.
		// The view index is found by the display name, so the model is assumed to name its columns
		// by display name.
		for (int i = 0; i < etm.getColumns().size(); i++)
		{
			String id = etm.getColumns().get(i);
			if (emd.br.containsKey(id))
				continue;
			int idx = tcm.getColumnIndex(emd.columnDisplayNames.get(id));
			TableColumn tc = tcm.getColumn(idx);
			Class type = emd.columnClasses.get(id);
			boolean nullable = emd.isNullable(id);

			// A DecimalFormat is optional; without one the column keeps the table's default number
			// renderer and editor. The Number and Boolean checks are separate ifs, while enum,
			// date, FK, file and text form one exclusive chain.
			if (Number.class.isAssignableFrom(type))
			{
				tc.setPreferredWidth(40);
				DecimalFormat df = emd.decimalFormat.get(id);
				if (df != null)
				{
					tc.setCellRenderer(new DecimalCellRenderer(df, nullable));
					if (editable)
						tc.setCellEditor(new DecimalCellEditor(df, nullable));
				}
			}
			if (Boolean.class.isAssignableFrom(type))
			{
				tc.setPreferredWidth(40);
			}
			if (editable && Enum.class.isAssignableFrom(type))
			{
				// Enum editors start on a double click so a single click only selects the row.
				DefaultCellEditor ce = EnumCellEditor.createEditor(type, nullable);
				tc.setCellEditor(ce);
				ce.setClickCountToStart(2);
			}
			else if (Date.class.isAssignableFrom(type))
			{
				// The configured format parses what the user types, while the rendering format
				// derived from it is what the cells display.
				SimpleDateFormat sdf = emd.temporalFormat.get(id);

				SimpleDateFormat rf = TemporalFormat.getRenderingFormat(sdf);

				tc.setCellRenderer(new DateCellRenderer(rf, nullable));

				if (editable)
					tc.setCellEditor(new DateCellEditor(sdf, nullable));
				tc.setPreferredWidth(120);
			}
			else if (emd.fk.containsKey(id))
			{
				ForeignKey fk = emd.fk.get(id);

				// A conditioned reference gets a combo whose choices depend on the selected row,
				// kept in comboFks. Any other editable FK opens an entity chooser for the target
				// class.
				if (editable && emd.conditionedRefs.containsKey(id))
				{
					FKComboBox fkcb = new FKComboBox(emd, id, editable);

					DefaultCellEditor ce = new DefaultCellEditor(fkcb);
					ce.setClickCountToStart(2);

					tc.setCellEditor(ce);
					comboFks.put(id, fkcb);
					// the first row was selected before the selection listener was added
					fkcb.setPk(getSelectedPks().isEmpty() ? null : getSelectedPks().get(0));
				}
				else if (editable)
				{
					TableCellEditor tce = new EntityChooserCellEditor(this, fk.targetEntity);
					tc.setCellEditor(tce);

				}

				// se establece comparator para que ordene sobre la toString()
				// de los datos. El defecto es sobre el object (pk FK).
				DefaultRowSorter drs = (DefaultRowSorter) entityTable.getRowSorter();
				// Compares with whichever value is Comparable. Otherwise both are turned into
				// strings by concatenation, so a null sorts as the text "null".
				drs.setComparator(idx, new Comparator()
				{
					public int compare(Object o1, Object o2)
					{
						if (o1 != null && o1 instanceof Comparable)
							return ((Comparable) o1).compareTo(o2);
						else if (o2 != null && o2 instanceof Comparable)
							return ((Comparable) o2).compareTo(o1);
						else
							return (o1 + "").compareTo(o2 + "");
					}
				});
			}

			else if (emd.file.contains(id) || emd.dbFiles.containsKey(id))
			{
				Image im = emd.images.get(id);
				// With no Image setting, or a maxSize of -1, the size is 150; a maxSize of 300
				// stays 300.
				int maxSize = im != null && im.maxSize() != -1 ? im.maxSize() : 150;

				// Filesystem files are drawn as images only when an Image setting exists. Files
				// stored in the database use DbFileRenderer, which is given the computed maxSize.
				if (emd.file.contains(id) && im != null)
				{
					// entonces los ficheros van en los filesystems
					ImagenRenderer ir = new ImagenRenderer(emd.clazz, id, true, im.maxSize());
					tc.setCellRenderer(ir);

				}

				else if (emd.dbFiles.containsKey(id))
				{
					DbFileRenderer dr = new DbFileRenderer(id, this, maxSize);
					tc.setCellRenderer(dr);
				}
				if (editable)
				{
					// A dbFiles entry names the class that stores the file; filesystem files fall
					// back to ServerFile.
					Class targetClass = emd.dbFiles.get(id);
					if (targetClass == null)
						targetClass = ServerFile.class;
					FileCellEditor fce = new FileCellEditor(entityTable, im, targetClass);
					tc.setCellEditor(fce);

					// no sortable column under ImageEditor
					((DefaultRowSorter) entityTable.getRowSorter()).setSortable(tc.getModelIndex(), false);
				}

			}
			else if (emd.text.contains(id))
			{
				tc.setCellRenderer(new TextAreaCellRenderer());
				TextCellEditor tce = new TextCellEditor();
				tc.setCellEditor(tce);
			}
			// The font reaches a column's editor only when that editor is itself a JComponent.
			if (tableFont != null)
			{
				TableCellEditor tce = tc.getCellEditor();
				if (tce instanceof JComponent)
				{
					((JComponent) tce).setFont(tableFont);
				}
			}
		}
		if (tableFont != null)
		{
			entityTable.setFont(tableFont);
			this.getEntityTable().getTableHeader().setFont(tableFont);
			// Rows are as tall as the font size in points, e.g. a 14 pt font gives 14-pixel rows.
			entityTable.setRowHeight(tableFont.getSize());

			// The table's default String and Number editors are cast to DefaultCellEditor and
			// given the font as well.
			DefaultCellEditor dc = (DefaultCellEditor) entityTable.getDefaultEditor(String.class);

			if (dc != null)
				dc.getComponent().setFont(tableFont);
			dc = (DefaultCellEditor) entityTable.getDefaultEditor(Number.class);
			if (dc != null)
				dc.getComponent().setFont(tableFont);
		}

		// The buttons go into a fresh panel, which replaces the one placed by initComponents.
		footerPanel = new JPanel();

		if (searchable)
		{
			// The search list wraps whatever pKs held at construction as its complete list.
			// Pressing Enter with non-blank text switches pKs to the search list; blank text
			// restores the complete list.
			searchList = new SearchList();
			searchList.completeList = pKs;

			searchField.setColumns(30);
			searchField.setBorder(BorderFactory.createTitledBorder(null, "Busqueda", TitledBorder.DEFAULT_JUSTIFICATION,

			TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 14)));

			searchField.addActionListener(new ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					String s = searchField.getText().trim();
					if (s.length() > 0)
						EntityEditor.this.pKs = searchList;
					else
						EntityEditor.this.pKs = searchList.completeList;
					refresh(null);
				}
			});

			footerPanel.add(searchField);
		}

		if (creable)
		{
			nuevoButton = new JButton();
			nuevoButton.setText("Nuevo");
			nuevoButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					// Hiding first makes each click go through setVisible(true) even when the
					// creator is already showing.
					getEntityCreator().setVisible(false);
					getEntityCreator().setVisible(true);

				}
			});
			footerPanel.add(nuevoButton);
		}
		if (deletable)
		{
			deleteButton = new JButton();
			deleteButton.setText("Eliminar");
			deleteButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					delete();
				}
			});
			footerPanel.add(deleteButton);
		}

		if (printable)
		{
			JButton printButton = new JButton();
			printButton.setText("Imprimir");
			printButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					print(null, null);
				}
			});
			footerPanel.add(printButton);
		}

		if (backRefs)
		{
			// One button per back-reference property. ListSelectionListenerImpl later appends the
			// first selected pk to its label.
			for (Iterator it = emd.br.keySet().iterator(); it.hasNext();)
			{
				final String p = (String) it.next();
				JButton brButton = new JButton("Ver " + emd.columnDisplayNames.get(p));
				brButton.setEnabled(true);
				brButton.addActionListener(new ActionListener()
				{
					public void actionPerformed(java.awt.event.ActionEvent evt)
					{
						showBr(p, true);
					}
				});

				footerPanel.add(brButton);
				brButtons.put(p, brButton);
			}
		}
		// A refresh button is added only when back-references, deleting or searching are enabled.
		if (backRefs || deletable || searchable)
		{
			JButton refreshButton = new JButton("Actualizar");
			refreshButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent evt)
				{
					try
					{
						// The client-side cache for this class and the image cache are cleared
						// first, so the reload fetches data again instead of reusing cached rows.
						ClientSideModel.getInstance().flushCache(emd.clazz);
						ImagenRenderer.flushCache();
					}
					catch (Exception e)
					{
						Util.show(entityTable, e);
					}
					refresh(null);
				}
			});
			footerPanel.add(refreshButton);
		}
		add(footerPanel, BorderLayout.PAGE_END);
		MonitorRendimiento.getInstance().append("\n\tEntityEditor constructor " + emd.name, ts);

	}

	/**
	 * Built on first use with whatever parentFrame is set at that moment. A construction failure
	 * prints its stack trace and becomes an Error carrying only the message, so this method never
	 * returns null.
	 */
	public synchronized EntityCreator getEntityCreator()
	{
		if (ec == null)
		{
			try
			{

				ec = new EntityCreator(parentFrame, emd);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				throw new Error(t.getMessage());
			}
		}
		return ec;
	}

	/**
	 * View rows are converted to model rows, so the pks match what the user sees under any sort
	 * order. With no selection the list is empty.
	 */
	public List getSelectedPks()
	{
		int[] srs = entityTable.getSelectedRows();
		List l = new ArrayList();

		for (int s : srs)
		{
			int j = entityTable.convertRowIndexToModel(s);
			l.add(etm.getPk(j));
		}
		return l;
	}

	/**
	 * One remote call loads the full entities for the selected pks.
	 */
	public List getSelectedObjects() throws Exception
	{
		return facade.findMany(emd.clazz, getSelectedPks());
	}

	public void setMinColWidth(int idx, int size)
	{
		this.getEntityTable().getColumnModel().getColumn(idx).setMinWidth(size);
	}

	public boolean setMinColWidth(String column, int size)
	{
		// Maps the column id to its model index, then to its view index. It gives -1 when the id
		// is unknown or the column has been removed from the view, and then nothing changes.
		int idx = entityTable.convertColumnIndexToView(etm.getColumns().indexOf(column));
		if (idx != -1)
		{
			this.getEntityTable().getColumnModel().getColumn(idx).setMinWidth(size);
			return true;
		}
		return false;
	}

	/**
	 * Setting min and max to the same size pins the width. Resizing is switched on before the
	 * widths are set and off again after.
	 */
	public boolean fixColumn(String column, int size)
	{
		TableColumn tc = getColumn(column);
		if (tc != null)
		{
			tc.setResizable(true);
			tc.setMinWidth(size);
			tc.setMaxWidth(size);
			tc.setResizable(false);
			return true;
		}
		return false;
	}

	public TableColumn getColumn(String column)
	{
		int idx = entityTable.convertColumnIndexToView(etm.getColumns().indexOf(column));
		if (idx != -1)
		{
			return this.getEntityTable().getColumnModel().getColumn(idx);
		}
		return null;

	}

	/**
	 * Columns leave the view only; the model keeps them, so getColumn for a removed id returns
	 * null afterwards.
	 */
	public void removeColumns(String[] columns)
	{
		for (String column : columns)
		{
			int idx = this.getEntityTable().convertColumnIndexToView(etm.getColumns().indexOf(column));
			if (idx != -1)
			{
				TableColumn t = this.getEntityTable().getColumnModel().getColumn(idx);
				this.getEntityTable().removeColumn(t);
			}
		}

	}

	/**
	 * The copy gets a cloned model but shares this table's column model, selection model and
	 * header, so column and selection changes show in both.
	 */
	public synchronized JTable cloneTable()
	{
		EntityTableModel etmCopy = etm._clone();

		JTable copy = new JTable(etmCopy, entityTable.getColumnModel(), entityTable.getSelectionModel());

		copy.setFont(entityTable.getFont());
		copy.setTableHeader(entityTable.getTableHeader());
		copy.setRowHeight(entityTable.getRowHeight());
		copy.setRowMargin(entityTable.getRowMargin());

		return copy;
	}

	/**
	 * The cloned model's pks are replaced by the selected rows in view order, so the copy holds
	 * just those rows. The column model and header are shared, but the selection model is not.
	 */
	public synchronized JTable cloneTableWithSelectedRows()
	{
		int[] srs = entityTable.getSelectedRows();
		ArrayList newPks = new ArrayList();
		for (int i : srs)
		{
			int j = entityTable.convertRowIndexToModel(i);
			newPks.add(etm.pks.get(j));
		}
		EntityTableModel etmCopy = etm._clone();
		etmCopy.pks = newPks;

		JTable copy = new JTable(etmCopy, entityTable.getColumnModel());

		copy.setDefaultRenderer(Object.class, entityTable.getDefaultRenderer(Object.class));

		copy.setFont(entityTable.getFont());
		copy.setTableHeader(entityTable.getTableHeader());
		copy.setRowHeight(entityTable.getRowHeight());
		copy.setRowMargin(entityTable.getRowMargin());

		return copy;
	}

	/**
	 * Uses this editor's own flags and font for the child editor.
	 */
	public synchronized EntityEditor getBrEE(final String p)
	{
		return getBrEE(p, editable, creable, deletable, searchable, backRefs, fks, getTableFont());
	}

	/**
	 * Builds the child editor for back-reference p once and caches it in brEEs; later calls return
	 * it and ignore the flag arguments. An unknown p throws an Error. Any other failure is shown
	 * and null is returned without caching, so the next call tries again.
	 */
	public synchronized EntityEditor getBrEE(final String p, boolean editable, boolean creable, boolean deletable, boolean searchable, boolean backRefs, boolean fks, Font font)
	{
		long ts = System.currentTimeMillis();
		EntityEditor bree = null;
		if (!brEEs.containsKey(p))
		{

			final BackRef br = emd.br.get(p);
			if (br == null)
				throw new Error("No se encontro " + p + " en " + emd.br);
			final Class brClass = br.source;
			try
			{
				final BrList brList = new BrList(br);
				bree = new EntityEditor(brClass, editable, creable, deletable, searchable, backRefs, fks,
						font == null ? getTableFont() : font, brList);
				bree.setHorizontalScrollBars(true);
				final EntityEditor _bree = bree;

				// A many-to-many back-reference with an empty source FK gets Add and Remove
				// buttons in the child's footer, which link or unlink children of the owner pk on
				// the server.
				if (br.card == BackRef.Card.MTM && "".equals(br.sourceFK))
				{

					final EntityChooserDialog ecd = new EntityChooserDialog(null, brClass);
					ecd.setMultipleSelection();
					JButton b = new JButton("Añadir " + brClass.getSimpleName());
					b.addActionListener(new ActionListener()
					{

						public void actionPerformed(ActionEvent e)
						{
							try
							{
								// Only pks not already listed are offered. The NONE sentinel as
								// first result means nothing was chosen, and then nothing is
								// added.
								Object pk = brList.getPk();
								List currentPks = _bree.etm.getPks();
								List selectablePks = ClientSideModel.getPks(brClass);
								selectablePks.removeAll(currentPks);

								ecd.ee.setPKs(selectablePks);
								ecd.setVisible(true);

								List ret = ecd.getSelectedPks();
								if (ret != null && ret.size() > 0 && ret.get(0) != EntityChooserDialog.NONE)
									facade.addChildren(emd.clazz, pk, p, brClass, ret);
								// Only the owner row changes, so no event of brClass may come.
								_bree.refresh(null);
							}
							catch (Exception ex)
							{
								Util.show(_bree, ex);
							}
						}
					});
					JButton b2 = new JButton("Quitar " + brClass.getSimpleName());
					b2.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							try
							{
								Object pk = brList.getPk();
								List toRemovePks = _bree.getSelectedPks();
								if (toRemovePks.size() > 0)
									facade.unbindRemote(emd.clazz, pk, p, brClass, toRemovePks);
								_bree.refresh(null);
							}
							catch (Exception ex)
							{
								Util.show(_bree, ex);
							}
						}
					});
					bree.footerPanel.add(b);
					bree.footerPanel.add(b2);
				}
				// The editor is cached before setPk runs, because setPk calls updateEntityCreator,
				// which calls getBrEE again and must find this entry rather than build a second
				// one.
				brEEs.put(p, bree);
				List l = this.getSelectedPks();
				if (l.size() > 0)
					brList.setPk(l.get(0));

			}
			catch (Exception e)
			{
				Util.show(this, e);
			}
		}
		else
			bree = brEEs.get(p);

		MonitorRendimiento.getInstance().append(emd.name + "getBrEE(" + p + ")", ts);
		return bree;
	}

	/**
	 * With setVisible false, nothing happens and false is returned unless the child editor already
	 * exists; this keeps selection changes from creating editors. Otherwise the child's owner pk
	 * becomes the first selected pk (or null) and the child is refreshed.
	 */
	private synchronized boolean showBr(final String p, boolean setVisible)
	{
		if (setVisible || brEEs.containsKey(p))
		{
			long ts = System.currentTimeMillis();
			JDialog jd = null;
			EntityEditor bree = getBrEE(p);
			if (bree == null)
				return false;
			List l = this.getSelectedPks();
			if (l.size() > 0)
				((PkList) bree.pKs).setPk(l.get(0));
			else
				((PkList) bree.pKs).setPk(null);

			bree.refresh(null);

			if (setVisible)
			{
				// One non-modal dialog per property, made on first show and reused after. Its
				// title is refreshed each time with the current selected pks.
				if (!brDialog.containsKey(p))
				{
					jd = new JDialog(getParentFrame(), false);
					jd.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
					brDialog.put(p, jd);
					jd.add(bree);
				}
				else
					jd = brDialog.get(p);
				jd.setTitle(emd.columnDisplayNames.get(p) + " de " + emd.name + " " + this.getSelectedPks());
				jd.pack();

				jd.setVisible(setVisible);

			}
			MonitorRendimiento.getInstance().append("\t\t" + emd.name + " showBr(" + p + "," + setVisible + "", ts);
			return true;

		}
		return false;
	}

	/**
	 * Asks for confirmation with the row count, e.g. three selected rows give "3 lineas".
	 */
	private synchronized void delete()
	{
		int[] srs = this.entityTable.getSelectedRows();
		if (srs.length > 0)
		{
			int result = JOptionPane.showConfirmDialog(this, "Eliminar " + srs.length + " lineas?", "Eliminar " + emd.name, JOptionPane.YES_NO_OPTION);
			if (result != JOptionPane.YES_OPTION)
				return;
			try
			{
				// All pks are collected before any removal, so the view indices are read only
				// once.
				ArrayList pksToRemove = new ArrayList();
				for (int r : srs)
				{
					int row = entityTable.convertRowIndexToModel(r);
					pksToRemove.add(etm.getPk(row));
				}

				// Each pk is removed separately; a failure is shown and the loop goes on with the
				// next pk. The table itself is not touched here; rows go away through refresh.
				for (Object pk : pksToRemove)
				{
					try
					{
						ac.remove(emd.clazz, pk);
					}
					catch (Exception e)
					{
						Util.show(this, e);
					}
				}
			}
			catch (Exception e)
			{
				Util.show(this, e);
			}

		}

	}

	/**
	 * Entry point for both Refresher events and UI actions; a null event means a full reload.
	 */
	public void refresh(PersistenceEvent pe)
	{
		synchronized (refreshLock)
		{
			refreshImpl(pe);
		}
	}

	private void refreshImpl(PersistenceEvent pe)
	{
		System.out.println(Thread.currentThread() + " 0 Refrescando entityEditor " + nickname + " " + emd.name + " pe "
				+ pe + " 0");

		// A FULL_REFRESH event is treated exactly like a null event.
		if (pe != null && Type.FULL_REFRESH.equals(pe.type))
			pe = null;

		long ts = System.currentTimeMillis();

		// Only a DELETE for a pk this table does not show is ignored; every other event goes on to
		// the branches below.
		if ((pe == null) ||
		// maybe inserted into this backRef list
				pe.type == Type.CREATE ||
				// removed from this backRef list
				(pe.type == Type.DELETE && etm.hasPk(pe.pk)) ||
				// modified
				pe.type == Type.UPDATE)
		{
			try
			{
				// The selection is remembered by primary key and restored by setSelected at the end
				// of this block, after the rows may have been reordered or replaced.
				int[] srs = entityTable.getSelectedRows();
				Object[] selectedPks = new Object[srs.length];
				int j = 0;

				// Indices that fail to convert are skipped, leaving trailing nulls in selectedPks,
				// which setSelected(List) ignores.
				for (int sr : srs)
				{
					try
					{
						int row = entityTable.convertRowIndexToModel(sr);
						selectedPks[j++] = etm.pks.get(row);
					}
					catch (IndexOutOfBoundsException e)
					{
						// table sorted in other thread, just omit it
					}
				}
				// The PkList is asked for its list again; for a BrList this is a server query. If
				// an event came in and the list holds the same pks as the model in any order
				// ([1,2] against [2,1] counts as the same), only an UPDATE of a shown row is
				// repainted. Otherwise the model is reloaded.
				if (pKs instanceof PkList)
				{
					System.out
							.println("DL Refrescando entityEditor " + emd.name + " pe " + pe + " " + pKs);

					List pks = ((PkList) pKs).getList();
					// when pks is restricted to this.pks (most frecuent case),
					if (pe != null && etm.pks.containsAll(pks) && pks.containsAll(etm.pks))

					{
						if (pe.type == Type.UPDATE && etm.hasPk(pe.pk))
							etm.fireTableRowUpdated(pe.pk);
					}

					else
					{

						etm.setPks(pks);
					}
				}
				else if (pKs == null)
				{
					System.out.println("this.pks==null Refrescando entityEditor " + emd.name + " pe " + pe);
					if (pe != null && pe.type == Type.UPDATE)
						etm.fireTableRowUpdated(pe.pk);
					else
					{
						List pks = ClientSideModel.getPks(emd.clazz);
						etm.setPks(pks);
					}
				}
				else
				{
					if (pe != null && pe.type == Type.UPDATE && etm.hasPk(pe.pk))
					{
						etm.fireTableRowUpdated(pe.pk);
					}
					else if (pe != null && pe.type == Type.DELETE && etm.hasPk(pe.pk))
					{
						// facility to manage pks
						pKs.remove(pe.pk);
						etm.setPks(pKs);
					}
					else if (pe == null)
					{
						List _pks = (pKs instanceof PkList) ? ((PkList) pKs).getList() : pKs;

						etm.setPks(_pks);
					}

				}

				// The old selection is restored by pk; if none of those pks is still present, the
				// first row is selected.
				setSelected(Arrays.asList(selectedPks));

			}
			catch (Exception e)
			{
				Util.show(this, e);
			}

		}
		MonitorRendimiento.getInstance().append("EntityEditor " + emd.name + " total refresh time ", ts);
	}

	/**
	 * Adds the row to the selection without clearing it. Returns false when the pk is not in the
	 * model or the index conversion fails.
	 */
	public boolean setSelected(Object pk)
	{
		int modelIdx = etm.pks.indexOf(pk);
		if (modelIdx != -1)
		{
			try
			{
				int viewIdx = entityTable.convertRowIndexToView(modelIdx);
				entityTable.getSelectionModel().addSelectionInterval(viewIdx, viewIdx);
				return true;
			}
			catch (IndexOutOfBoundsException e)
			{
				// table sorting right now.
				return false;
			}
		}
		return false;
	}

	/**
	 * After scrolling the cell into view, the scrollbar is set in proportion to the row's
	 * position. For example, with the row at y=500, the last row at y=1000 and a maximum of 2000,
	 * the value is 990. With one row both y values are 0, f is NaN, the cast gives 0 and the value
	 * is clamped to 0.
	 */
	public void scrollToSelected()
	{
		int sr = entityTable.getSelectedRow();

		if (sr != -1)
		{
			Rectangle rect = entityTable.getCellRect(sr, 0, false);
			Rectangle rectLast = entityTable.getCellRect(entityTable.getRowCount() - 1, 0, false);

			float f = (float) rect.getY() / (float) rectLast.getY();

			jScrollPane1.scrollRectToVisible(rect);

			// scrollbar the selected table is not in the middle of the table
			float f2 = f * jScrollPane1.getVerticalScrollBar().getMaximum();
			int i = (int) f2 - 10;
			if (i < 0)
				i = 0;
			jScrollPane1.getVerticalScrollBar().setValue(i);
		}

	}

	public void clearSelection()
	{
		entityTable.getSelectionModel().clearSelection();
	}

	/**
	 * Each pk present in the model is added to the selection. If none matched, the first model row
	 * is selected at its current view position; an empty model leaves the selection alone.
	 */
	public void setSelected(List selectedPks)
	{
		boolean gotAny = false;
		for (Object o : selectedPks)
		{
			if (o != null && etm.hasPk(o) && setSelected(o))
				gotAny = true;

		}
		if (!gotAny && etm.pks.size() > 0)
			setSelected(etm.pks.get(0));
	}

	/**
	 * A separate thread waits one second, then moves the scrollbar to its maximum on the event
	 * thread.
	 */
	public void scrollToBottom()
	{
		Thread t = new Thread()
		{
			public void run()
			{
				final JScrollBar jsb = jScrollPane1.getVerticalScrollBar();
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
				EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						jsb.setValue(jsb.getMaximum());
					}
				});

			}
		};
		t.start();
	}

	protected static void show(String msg)
	{
		JOptionPane.showMessageDialog(null, msg, "", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * The default footer shows the record count, and JTable fills {0} with the page number. The
	 * default title is used only when there is no header panel. The job prints this editor, whose
	 * print(Graphics, PageFormat, int) hands off to printableTable.
	 */
	public void print(JPanel header, String footer)
	{
		this.headerPanel = header;
		try
		{
			if (footer == null)
				footer = " Numero de registros: " + etm.getRowCount() + " - Página {0}";
			PrinterJob printJob = PrinterJob.getPrinterJob();
			MessageFormat h = (headerPanel == null) ? new MessageFormat("Listado de " + emd.name) : null;

			printableTable = getEntityTable().getPrintable(JTable.PrintMode.FIT_WIDTH, h, new MessageFormat(footer));

			if (printJob.printDialog())
			{
				printJob.setPrintable(this);
				printJob.print();
			}
		}
		catch (Exception e)
		{
			Util.show(this, e);
		}
	}

	/**
	 * The header panel, if any, is drawn on every page. The table printable's return value tells
	 * the job when there are no more pages.
	 */
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException
	{
		Graphics2D g2d = (Graphics2D) graphics;

		if (headerPanel != null)
		{
			RepaintManager currentManager = RepaintManager.currentManager(headerPanel);

			// Double buffering is turned off while the panel paints onto the printer graphics and
			// turned back on afterwards.
			currentManager.setDoubleBufferingEnabled(false);
			// The header panel is drawn at the imageable origin; the table's printable translates
			// there by itself, so the shift is undone before it.
			g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			headerPanel.printAll(g2d);
			g2d.translate(-pageFormat.getImageableX(), -pageFormat.getImageableY());
			currentManager = RepaintManager.currentManager(headerPanel);
			currentManager.setDoubleBufferingEnabled(true);

			Paper p = pageFormat.getPaper();
			// Moves the table's area 35 points down to clear the header and shrinks it by 20. The
			// scale call below then scales it to 95% width and 90% height.
			p.setImageableArea(p.getImageableX(), p.getImageableY() + 35, p.getImageableWidth(), p.getImageableHeight() - 20);
			pageFormat.setPaper(p);

			g2d.scale(.95, .9);
		}
		return printableTable.print(graphics, pageFormat, pageIndex);
	}

	/**
	 * A pk list holding the ids of the back-reference children of the owner pk, in this editor's
	 * entity. property is the back-reference name, and filter is passed through to
	 * getBackReferenceIds.
	 */
	public class BrList extends PkList
	{
		private BackRef backRef;
		private String property;
		private Object filter = null;

		public String getProperty()
		{
			return property;
		}

		/**
		 * Built this way, backRef stays null.
		 */
		public BrList(String property)
		{
			this.property = property;
		}

		public BrList(BackRef br)
		{
			this.property = br.onProperty;
			backRef = br;
		}

		public Object getFilter()
		{
			return filter;
		}

		public void setFilter(Object filter)
		{
			this.filter = filter;
		}

		public BackRef getBackRef()
		{
			return this.backRef;
		}

		public Object getPk()
		{
			return pk;
		}

		/**
		 * Prefills the child editor's creator with the owner pk. When the creator has a combo for
		 * the source FK, the combo is set to the owner and locked, and its search button is
		 * disabled. Otherwise the owner is handed over as father/child data. getEntityCreator
		 * creates the creator if needed, so this runs whenever a child editor exists.
		 */
		void updateEntityCreator()
		{

			EntityEditor bree = getBrEE(property);
			String sourceFk = getEntityMetaData().br.get(property).sourceFK;
			if (bree != null && bree.getEntityCreator() != null)
			{
				EntityCreator ec = bree.getEntityCreator();

				FKComboBox combo = (FKComboBox) ec.fields.get(sourceFk);
				if (combo != null)
				{
					combo.setEnabled(true);
					combo.setSelected(pk);
					combo.setEnabled(false);
					ec.buscarButtons.get(sourceFk).setEnabled(false);
					ec.resetFatherChildData();
				}
				else
				{
					try
					{
						sourceFk = backRef.getSourceFk();
						ec.setFatherChildData(pk, this.backRef.onClass, property, sourceFk);
					}
					catch (Exception e)
					{
						Util.show(bree, e);
					}
				}
			}
		}

		/**
		 * Each owner change also updates the child's creator.
		 */
		public void setPk(Object pk)
		{
			this.pk = pk;
			updateEntityCreator();
		}

		/**
		 * A fixedList from PkList wins over any query. With a null owner the result is empty,
		 * unless the back-reference points to this same class; then the root ids come from
		 * getRootIds. A single non-list result is wrapped in a list, and a failure is shown and
		 * gives an empty list.
		 */
		public List getList()
		{
			long ts = System.currentTimeMillis();
			if (fixedList != null)
				return fixedList;
			else
			{
				List list = new ArrayList();

				Class sourceClass = getEntityMetaData().br.get(property).source;
				String sourceFk = getEntityMetaData().br.get(property).sourceFK;

				if (pk == null && !sourceClass.equals(emd.clazz))
					return new ArrayList();

				try
				{
					Object ret = new ArrayList();

					ts = System.currentTimeMillis();

					if (pk != null)
						ret = ac.getBackReferenceIds(emd.clazz, pk, property, filter);
					else
					{
						ret = facade.getRootIds(sourceClass, sourceFk);
					}

					if (ret != null)
						if (ret instanceof List)
							list = (List) ret;
						else
							list.add(ret);
				}
				catch (Exception e)
				{
					Util.show(this, e);
				}

				MonitorRendimiento.getInstance().append("\t\tBackRef " + property + " de " + emd.name + "(" + pk + ")", ts);

				return list;
			}
		}
	}

	/**
	 * Filters completeList on the server through ac.search with the text of the search field.
	 */
	public class SearchList extends PkList
	{
		public List completeList;

		/**
		 * Owner changes are passed on to the complete list when it is itself a PkList, so a
		 * searched back-reference list still follows its owner.
		 */
		public void setPk(Object pk)
		{
			System.err.println("...............SearchList got setPk............");
			System.err.println("...............SearchList got setPk............");

			if (completeList instanceof PkList)
				((PkList) completeList).setPk(pk);
		}

		public List getCompleteList()
		{
			return completeList;
		}

		/**
		 * The field text and the complete list are read again on every call, so each refresh runs
		 * a new search.
		 */
		public List getList()
		{
			try
			{
				String search = searchField.getText().trim();

				List pks = completeList;
				if (pks instanceof PkList)
					pks = ((PkList) pks).getList();

				long ts = System.currentTimeMillis();

				List l = EntityEditor.ac.search(emd.clazz, search, pks);

				long totalTime = System.currentTimeMillis() - ts;

				return l;
			}
			catch (Exception e)
			{
				Util.show(this, e);
				return new ArrayList();
			}
		}
	}

	/**
	 * For backRef dialog to refresh when parent selection
	 */
	private class ListSelectionListenerImpl implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			long ts = System.currentTimeMillis();

			List selectedPks = getSelectedPks();

			for (Iterator it = emd.br.keySet().iterator(); it.hasNext();)
			{
				String p = (String) it.next();

				if (backRefs)
				{
					JButton b = brButtons.get(p);
					String text = "Ver " + emd.columnDisplayNames.get(p);

					if (selectedPks.size() > 0)
						text += " de " + selectedPks.get(0);

					b.setText(text);
				}
				if (brEEs.containsKey(p))
				{
					JDialog d = brDialog.get(p);

					try
					{
						// A child editor whose dialog is hidden is still refreshed, just not
						// shown, so it is current when reopened.
						showBr(p, d != null && d.isVisible());
					}
					catch (Throwable t)
					{
						t.printStackTrace();
						Util.show(this, t);
					}
				}

			}

			// update comboFks values with the selected item (to be optimized only interested on the current)
			if (selectedPks.size() > 0)
			{
				Object selectedItemPk = selectedPks.get(0);
				for (Iterator it = emd.conditionedRefs.keySet().iterator(); it.hasNext();)
				{
					String p = (String) it.next();
					FKComboBox fkcb = comboFks.get(p);
					try
					{
						if (fkcb != null)
							fkcb.setPk(selectedItemPk);
					}
					catch (Exception ex)
					{
						Util.show(this, ex);
					}
				}
			}

		}
	}

	private void initComponents()
	{
		jScrollPane1 = new javax.swing.JScrollPane();
		entityTable = new javax.swing.JTable();
		footerPanel = new JPanel();

		setLayout(new java.awt.BorderLayout());

		// The constructor casts getRowSorter() to DefaultRowSorter, which works only because a row
		// sorter is created here.
		entityTable.setAutoCreateRowSorter(true);
		jScrollPane1.setViewportView(entityTable);

		add(jScrollPane1, java.awt.BorderLayout.CENTER);

		add(footerPanel, java.awt.BorderLayout.PAGE_END);

	}

	public javax.swing.JTable getEntityTable()
	{
		return entityTable;
	}

	public javax.swing.JScrollPane getJScrollPane1()
	{
		return jScrollPane1;
	}

	/**
	 * Keeps the optional checkbox in step with the chosen policy.
	 */
	public void setHorizontalScrollBars(boolean b)
	{
		setHorizontalScrollBarsImpl(b);
		if (checkBoxBarraHorizontal != null)
			checkBoxBarraHorizontal.setSelected(b);
	}

	private void setHorizontalScrollBarsImpl(boolean b)
	{
		int policy = b ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
		this.jScrollPane1.setHorizontalScrollBarPolicy(policy);
		repaint();

		// With horizontal bars, auto-resize is off and widths become 3 × width + 40, e.g. 75
		// becomes 265; without them the columns are fitted to the view.
		if (b)
		{
			getEntityTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			for (int i = 0; i < getEntityTable().getColumnCount(); i++)
			{
				int currentWidth = getEntityTable().getColumnModel().getColumn(i).getWidth();
				getEntityTable().getColumnModel().getColumn(i).setWidth(currentWidth * 3 + 40);
				getEntityTable().repaint();
			}
		}
		else
		{
			getEntityTable().setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		}

	}

	/**
	 * Gives each column 9 pixels per header character, e.g. a 6-character header gets 54 pixels.
	 */
	public void resizeColumnWidthToFitHeaderText()
	{
		TableColumnModel columnModel = entityTable.getColumnModel();
		for (int column = 0; column < entityTable.getColumnCount(); column++)
		{
			TableColumn tc = columnModel.getColumn(column);
			int width = 9;
			String header = String.valueOf(tc.getHeaderValue().toString());
			tc.setPreferredWidth(header.length() * width);

		}
	}

	javax.swing.JTable entityTable;
	public JPanel footerPanel;
	javax.swing.JScrollPane jScrollPane1;

	public List getPKs()
	{
		return pKs;
	}

	/**
	 * While a search is active, the new list only becomes the search's complete list, so the
	 * filter stays on. The complete list is updated in either case, then the table reloads.
	 */
	public void setPKs(List pKs)
	{
		if (this.pKs == searchList)
		{
			searchList.completeList = pKs;
		}
		else
			this.pKs = pKs;

		if (searchList != null)
			searchList.completeList = pKs;
		this.refresh(null);
	}

	public void setEntityTable(JTable entityTable)
	{
		this.entityTable = entityTable;
	}

	public EntityTableModel getEtm()
	{
		return etm;
	}

	public void setEtm(EntityTableModel etm)
	{
		this.etm = etm;
	}

	/**
	 * Takes a view row and returns the pk of the matching model row.
	 */
	public Object getPk(int row)
	{
		return etm.getPk(entityTable.convertRowIndexToModel(row));
	}

	public JFrame getParentFrame()
	{
		return parentFrame;
	}

	public void setParentFrame(JFrame parentFrame)
	{
		this.parentFrame = parentFrame;
	}

	public boolean isBackRefs()
	{
		return backRefs;
	}

	public void setBackRefs(boolean backRefs)
	{
		this.backRefs = backRefs;
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public Font getTableFont()
	{
		return tableFont;
	}

	public void setTableFont(Font tableFont)
	{
		this.tableFont = tableFont;
	}

	public JPanel getFooterPanel()
	{
		return footerPanel;
	}

	private EntityMetaData getEntityMetaData()
	{
		return emd;
	}

	/**
	 * May be called only once. The bars start off, and the checkbox then switches them without
	 * calling back into setHorizontalScrollBars.
	 */
	public void installCheckBoxBarraHorizontal()
	{
		if (checkBoxBarraHorizontal != null)
			throw new IllegalStateException("Checkbox barra horiz ya instalado");
		checkBoxBarraHorizontal = new JCheckBox("Barra horizontal");
		checkBoxBarraHorizontal.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setHorizontalScrollBarsImpl(checkBoxBarraHorizontal.isSelected());
			}
		});

		this.setHorizontalScrollBarsImpl(false);

		footerPanel.add(checkBoxBarraHorizontal);

	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	/**
	 * Repaints the table once a second so loading cells get redrawn. It stops when the table has
	 * been garbage collected or the thread is interrupted; any other exception is ignored and the
	 * loop goes on.
	 */
	private static class RepaintThread extends Thread
	{
		private final WeakReference<JTable> tableRef;

		public RepaintThread(JTable table)
		{
			super("EntityEditor-RepaintThread");

			this.tableRef = new WeakReference<JTable>(table);
		}

		@Override
		public void run()
		{
			while (true)
				try
				{
					Thread.sleep(1000);
					final JTable table = tableRef.get();
					if (table == null)
						return;
					// invokeAndWait blocks until the repaint request has run on the event thread,
					// so the requests do not pile up.
					EventQueue.invokeAndWait(new Runnable()
					{
						@Override
						public void run()
						{
							table.repaint();
						}
					});
				}
				catch (InterruptedException e)
				{
					return;
				}
				catch (Exception e)
				{

				}
		}
	}

}
