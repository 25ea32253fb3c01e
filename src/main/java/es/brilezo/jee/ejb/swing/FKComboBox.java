/*
 * A combo box listing the rows of the entity that property p of another entity refers to, headed
 * by an empty choice and sentinel entries for creating and searching. The constructor resolves the
 * referenced metadata, subscribes to the Refresher and loads the list through refresh. With
 * autoLoad, refresh rebuilds the whole model, either from ClientSideModel or, for conditioned
 * properties, from a controller query keyed by the owner key given to setPk. Without autoLoad,
 * setSelected adds entries one at a time. When create is true, an action listener handles typed
 * text and the two sentinels, opening a lazily built creator or chooser and using lastSelected to
 * undo a sentinel pick.
 */
package es.brilezo.jee.ejb.swing;

import es.brilezo.jee.ejb.exception.InvalidParameterException;
import es.brilezo.jee.ejb.jms.PersistenceEvent;
import es.brilezo.jee.ejb.jms.Refreshable;
import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.ejb.request.AppController;
import es.brilezo.jee.entity.EntityMetaData;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.ForeignKey;
import es.brilezo.jee.entity.Introspector;
import es.brilezo.util.MonitorRendimiento;
import es.brilezo.util.Util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * It represents a simple select on the db, a foreign key, i.e a select
 * populated with the possible values of a class that can be linked by a one to
 * many or one to one association in the foreign key
 * 
 */
public class FKComboBox extends JComboBox implements Refreshable {

	/**
	 * Listed only when create is true; choosing it restores the previous item and opens the
	 * creator.
	 */
	public static final String NUEVO = "<< NUEVO >>";
	/**
	 * Listed on every autoLoad rebuild; choosing it, when the listener is installed, opens the
	 * chooser and selects the key it returns.
	 */
	public static final String BUSCAR = "<< BUSCAR >>";

	/**
	 * Taken from EntityEditor.ac; refresh uses it for conditioned queries.
	 */
	private AppController ac;

	private EntityMetaData emd;
	/**
	 * Metadata of the class that p refers to; its rows fill the list, and the creator and chooser
	 * work on its class.
	 */
	private EntityMetaData fkEmd;
	/**
	 * Keys emd.columnClasses, emd.fk and emd.conditionedRefs.
	 */
	private String p;

	/**
	 * Owner key set through setPk; conditioned queries use it, and openEntityCreator fixes it in
	 * the creator's back-link combo.
	 */
	private Object pk;

	private EntityCreator ec;
	private EntityChooserDialog ecd;
	private boolean create;
	
	/**
	 * When false, refresh never rebuilds and setSelected fetches missing entries one by one.
	 */
	private boolean autoLoad;

	/**
	 * Item selected before the latest call to this class's setSelectedItem; direct
	 * super.setSelectedItem calls leave it unchanged.
	 */
	private Object lastSelected = null;

	/**
	 * Owner for the lazily built dialogs; the shorter constructors pass null.
	 */
	JFrame parentFrame;

	public FKComboBox(Class c, String p) throws Exception {
		this(Introspector.getEntityMetaData(c), p, true);
	}

	public FKComboBox(EntityMetaData emd, String p, boolean create)
			throws Exception {
		this(null, emd, p, create, true);
	}

	public FKComboBox(JFrame parentFrame, EntityMetaData emd, String p,
			boolean create, boolean autoload) throws Exception {
		this.parentFrame = parentFrame;
		this.ac = EntityEditor.ac;
		this.autoLoad = autoload;
		this.emd = emd;
		this.p = p;
		this.create = create;
		// Stack element 2 skips getStackTrace and this constructor, so the log names the immediate
		// caller, which may be a shorter constructor.
		MonitorRendimiento.getInstance().append(
				"\t\t\t FKCombo box " + p + "de " + emd.name + " creada por: "
						+ Thread.currentThread().getStackTrace()[2].toString(),
				System.currentTimeMillis());

		fkEmd = Introspector.getEntityMetaData(emd.columnClasses.get(p));

		Refresher.getInstance().subscribe(fkEmd.clazz, this);

		// Together with the previous subscription, these are the only classes whose events refresh
		// accepts without throwing.
		if (emd.fk.get(p).card == ForeignKey.Card.OTO) {
			Refresher.getInstance().subscribe(emd.clazz, this);
		}
		// Runs after fkEmd and the subscriptions are set; with autoLoad false it returns at once.
		refresh(null);

		// Inside the listener, this would be the listener, so the combo is captured for the dialog
		// parent.
		final FKComboBox refreshable = this;
		if (create) {
			addActionListener(new ActionListener() {
				public synchronized void actionPerformed(ActionEvent evt) {
					try {
						// Only free text typed into an editable combo that matches no entry,
						// selected index -1, reaches this branch.
						if (isEditable() && getSelectedItem() != null
								&& getSelectedItem().toString().length() > 0
								&& getSelectedIndex() == -1) {
							String s = (String) getSelectedItem();
							// Only the first word is matched, upper-cased: typed "lugo centro"
							// becomes "LUGO", and the first entry whose description starts with
							// "LUGO" is selected.
							int idx = s.indexOf(" ");
							if (idx != -1) {
								s = s.substring(0, idx);
							}
							s = s.toUpperCase();
							if (!setSelectedString(s)) {
								int userResponse = JOptionPane
										.showConfirmDialog(refreshable,
												" No se encontro " + s
														+ " \n\n Crear unha nova?",
												"Crear nova?",
												JOptionPane.YES_NO_OPTION);
								// Declining clears the selection and skips the sentinel checks.
								if (userResponse != JOptionPane.YES_OPTION) {
									setSelectedItem(null);
									return;
								}
								// The creator field for the first id property of fkEmd is
								// pre-filled with the typed word, if such a field exists.
								JTextField tf = (JTextField) getEntityCreator()
										.fields.get(fkEmd.id.get(0));
								if (tf != null) {
									tf.setText(s);
								}
								setSelectedItem(null);
								getEntityCreator().setVisible(true);
							}
						}

						// Sentinel checks run on every action event, after any typed-text
						// handling.
						if (NUEVO.equals(getSelectedItem())) {
							setSelectedItem(lastSelected);
							openEntityCreator();
						} else if (BUSCAR.equals(getSelectedItem())) {
							getEntityChooser().setVisible(true);
							// Read after setVisible returns; a null key brings back the previous
							// item.
							Object selectedPk = getEntityChooser()
									.getSelectedPk();
							if (selectedPk != null) {
								setSelected(selectedPk);
							} else {
								setSelectedItem(lastSelected);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Created once and reused; it notifies this combo on create and closes itself afterwards.
	 */
	public synchronized EntityCreator getEntityCreator() throws Exception {
		if (ec == null) {
			ec = new EntityCreator(parentFrame, fkEmd);
			ec.setNotifyOnCreate(this);
			ec.setCloseOnCreate(true);
		}
		return ec;
	}

	public synchronized EntityChooserDialog getEntityChooser() throws Exception {
		if (ecd == null) {
			ecd = new EntityChooserDialog(parentFrame, fkEmd.clazz);
		}
		return ecd;
	}

	/**
	 * For conditioned properties, each creator field whose type is the owning class is cast to a
	 * combo, fixed to the owner key and disabled, so the new entity stays linked to the owner.
	 */
	public void openEntityCreator() throws Exception {
		if (emd.conditionedRefs.containsKey(p)) {
			Iterator it = getEntityCreator().fields.keySet().iterator();
			while (it.hasNext()) {
				String fp = (String) it.next();
				if (fkEmd.columnClasses.get(fp).equals(emd.clazz)) {
					FKComboBox fc = (FKComboBox) getEntityCreator()
							.fields.get(fp);
					fc.setSelected(pk);
					fc.setEnabled(false);
				}
			}
		}
		getEntityCreator().setVisible(true);
	}

	/**
	 * An EntityRef is unwrapped to its key; a reload happens only for a non-null key that differs
	 * from the stored one, so null never clears it.
	 */
	public synchronized void setPk(Object pk) throws Exception {
		if (pk instanceof EntityRef) {
			pk = ((EntityRef) pk).pk;
		}
		if (pk != null && !pk.equals(this.pk)) {
			this.pk = pk;
			refresh(null);
		}
	}

	/**
	 * Case-sensitive prefix match on descriptions; the first matching entry wins, sentinels are
	 * skipped, and false leaves the selection unchanged.
	 */
	public synchronized boolean setSelectedString(String s)
			throws InvalidParameterException {
		for (int i = 0; i < getItemCount(); i++) {
			Object o = getItemAt(i);
			if (o instanceof EntityRef
					&& ((EntityRef) o).desc.startsWith(s)) {
				setSelectedItem(o);
				return true;
			}
		}
		return false;
	}

	public synchronized void setSelected(Object pk) {
		// Clears without touching lastSelected.
		if (pk == null || pk == EntityChooserDialog.NONE) {
			super.setSelectedItem(null);
			return;
		}

		for (int i = 0; i < getItemCount(); i++) {
			Object o = getItemAt(i);
			if (o instanceof EntityRef
					&& ((EntityRef) o).pk.equals(pk)) {
				setSelectedItem(o);
				return;
			}
		}
		// With autoLoad true an unknown key leaves the selection as it was; otherwise the entry is
		// fetched, appended and selected, and errors are shown to the user.
		if (!autoLoad) {
			try {
				EntityRef er = ClientSideModel.getEntityRef(fkEmd.clazz, pk);
				addItem(er);
				super.setSelectedItem(er);
			} catch (Exception e) {
				Util.show(this, e);
			}
		} 
		return;
	}

	public synchronized void setSelectedItem(Object o) {
		lastSelected = getSelectedItem();
		super.setSelectedItem(o);
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
	}

	public synchronized void refresh(PersistenceEvent pe) throws Exception {
		// A full-refresh event is handled like null, a complete rebuild.
		if (pe != null && PersistenceEvent.Type.FULL_REFRESH.equals(pe.type)) {
			pe = null;
		}
		// Without autoLoad the model is never rebuilt; some events only remove a single entry.
		if (!autoLoad) {
			if (pe != null && pe.clazz.equals(fkEmd) &&
					!pe.type.equals(PersistenceEvent.Type.CREATE)) {
				for (int i = 0; i < getItemCount(); i++) {
					Object o = getItemAt(i);
					if (o instanceof EntityRef &&
							((EntityRef) o).pk.equals(pk)) {
						removeItemAt(i);
						return;
					}
				}
			} 
			return;
		}
		long ts = System.currentTimeMillis();
		if (pe != null && !pe.clazz.equals(fkEmd.clazz)
				&& !pe.clazz.equals(emd.clazz)) {
			throw new RuntimeException("Combo box got event that has nothing to do ");
		}
		// Kept so the rebuilt model starts with the same selection.
		Object reminder = super.getSelectedItem();
		super.getSelectedIndex();
		super.getSelectedObjects();
		
		// Model order: null, NUEVO when create, BUSCAR, then the rows; with create and 3 rows
		// there are 6 entries.
		List items = new ArrayList();
		items.add(null);
		if (create) {
			items.add(NUEVO);
		}
		items.add(BUSCAR);
		List l = null;
		if (emd.conditionedRefs.containsKey(p)) {
			// A conditioned list needs an owner key; without one the combo is emptied and
			// disabled.
			if (pk == null) {
				removeAllItems();
				setEnabled(false);
				return;
			}
			// A condition "a.b" queries property b of the class stored under property a; without a
			// dot it names a property of the owning class.
			String cond = emd.conditionedRefs.get(p);
			int idx = cond.indexOf(".");
			if (idx != -1) {
				String entityName = cond.substring(0, idx);
				String property = cond.substring(idx+1, cond.length());
				Class c = emd.columnClasses.get(entityName);
				if (pk == null) {
					System.err.println("--------------aqui------------");
				}
				l = (List)ac.get(c, pk, property);
			} else {
				if (pk == null) {
					System.err.println("--------------aqui------------");
				}
				l = (List)ac.get(emd.clazz, pk, cond);
			}
			// Undoes the disabling done by an earlier refresh that had no key.
			setEnabled(true);
		} else {
			l = ClientSideModel.getFKValues(emd.clazz, p);
		} 
		// A null result drops the sentinels too, leaving an empty model.
		if (l == null) {
			items = new ArrayList();
		} else {
			items.addAll(l);
		}
		ComboBoxModel cbm = new DefaultComboBoxModel(items.toArray());
		if (reminder != null) {
			cbm.setSelectedItem(reminder);
		}
		super.setModel(cbm);
		// Logs the time elapsed since ts.
		MonitorRendimiento.getInstance().append(
				"\t\tFKComboBox " + p + " of " + emd.name
						+ " total refresh time ", ts);
	}

}
