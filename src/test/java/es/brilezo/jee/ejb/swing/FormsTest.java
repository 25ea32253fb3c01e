/*
 * Tests the entity forms and pickers: the EntityCreator dialog with one field per column, the
 * modal EntityChooserDialog, the FKComboBox for foreign keys, and the conditioned combo an editor
 * keeps for a property. Helpers build each component inside edt and return it through a
 * one-element array, and choose opens a chooser with later because setVisible on a modal dialog
 * does not return until it closes. Editing and selection helpers come from EntityEditorTest by
 * static import, and EnEjemplo.limpia runs after each test.
 */
package es.brilezo.jee.ejb.swing;

import static es.brilezo.example.EnEjemplo.*;
import static es.brilezo.jee.ejb.swing.EntityEditorTest.*;
import static org.junit.Assert.*;

import es.brilezo.example.Categoria;
import es.brilezo.example.Cliente;
import es.brilezo.example.EnEjemplo;
import es.brilezo.example.Pedido;
import es.brilezo.jee.ejb.jms.PersistenceEvent;
import es.brilezo.jee.ejb.jms.Refreshable;
import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.Introspector;
import es.brilezo.jee.entity.LobFileRef;
import es.brilezo.jee.entity.ServerFile;
import es.brilezo.swing.PatternFormatter;

import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.text.NumberFormatter;

import org.junit.BeforeClass;
import org.junit.Test;

public class FormsTest {

	@BeforeClass
	public static void arranca() throws Exception {
		EnEjemplo.arranca();
	}

	@org.junit.After
	public void limpia() throws Exception {
		EnEjemplo.limpia();
	}

	/**
	 * Builds the creator without an owner from the class's entity metadata and shows it.
	 */
	static EntityCreator creator(final Class c) throws Exception {
		final EntityCreator[] ec = { null };
		edt(new Runnable() {
			public void run() {
				try {
					ec[0] = new EntityCreator(null, Introspector.getEntityMetaData(c));
					ec[0].setVisible(true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return ec[0];
	}

	/**
	 * Replaces a formatted field's text; the cast fails for any other component.
	 */
	static void set(JComponent c, String text) {
		((JFormattedTextField) c).setText(text);
	}

	@Test
	public void creatorHasAFieldPerColumnAndCreates() throws Exception {
		final EntityCreator ec = creator(Cliente.class);
		// fields maps property names to input components; Cliente has none for id, while
		// Categoria's id is typed by hand further down.
		Map<String, JComponent> f = ec.fields;
		assertFalse(f.containsKey("id"));
		assertTrue(f.get("activo") instanceof JCheckBox);
		// The tipo combo has one entry before the two enum values, which sit at indexes 1 and 2.
		assertEquals(Arrays.asList(Cliente.Tipo.values()), items((JComboBox) f.get("tipo")).subList(1, 3));
		assertTrue(((JFormattedTextField) f.get("alta")).getValue() instanceof Date);
		assertTrue(((JFormattedTextField) f.get("saldo")).getFormatter() instanceof NumberFormatter);
		assertTrue(((JFormattedTextField) f.get("nombre")).getFormatter() instanceof PatternFormatter);
		assertEquals("Seleccionar", ec.buscarButtons.get("foto").getText());
		click(ec.buscarButtons.get("notas"));
		find(window("Introduzca texto"), JTextArea.class, null).setText("Llamar por la tarde");
		click(find(window("Introduzca texto"), AbstractButton.class, OK));
		// A 20x20 PNG on the clipboard is pasted into contrato with the Pegar button next to its
		// buscar button, and the message dialog that follows is closed with OK.
		File png = File.createTempFile("contrato", ".png");
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		copy(png);
		click(find(ec.buscarButtons.get("contrato").getParent(), AbstractButton.class, "Pegar"));
		click(find(window(UIManager.getString("OptionPane.messageDialogTitle")), AbstractButton.class, OK));
		set(f.get("nombre"), "creado en formulario");
		((JFormattedTextField) f.get("foto")).setValue(png); // as its Seleccionar button does
		((JCheckBox) f.get("activo")).setSelected(true);
		((JComboBox) f.get("tipo")).setSelectedItem(Cliente.Tipo.EMPRESA);
		// Creation is waited for by searching the words creado formulario; the name comes back
		// upper-cased and the image's content type as image/png.
		click(ec.getCrearButton());
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return EntityEditor.ac.search(Cliente.class, "creado formulario", null).size() == 1;
			}
		});
		Object pk = EntityEditor.ac.search(Cliente.class, "creado formulario", null).get(0);
		Object[] v = EntityEditor.ac.get(Cliente.class, pk, Arrays.asList("nombre", "tipo", "activo", "notas", "contrato", "foto"));
		assertEquals(Arrays.asList("CREADO EN FORMULARIO", Cliente.Tipo.EMPRESA, true, "Llamar por la tarde"),
				Arrays.asList(v).subList(0, 4));
		assertTrue(((ServerFile) v[4]).name.endsWith(png.getName()));
		assertEquals("image/png", ((LobFileRef) v[5]).contentType);
		// After creating, the nombre field is empty again.
		assertEquals("", ((JFormattedTextField) f.get("nombre")).getText());

		set(f.get("nombre"), "mal@");
		// An invalid name shows an error, after which the focus goes back to the nombre field.
		click(ec.getCrearButton());
		assertTrue(closeError().contains("nombre no valido"));
		final JComponent nombre = f.get("nombre");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == nombre;
			}
		});
		ec.dispose();

		// a creator opened from a back-reference dialog creates the row as a child of the selected one
		final EntityEditor ee = editor(Cliente.class, false, null);
		final Object padre = cliente("PADRE DE CATEGORIA");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ee.etm.hasPk(padre);
			}
		});
		pick(ee, padre);
		// The categorias editor's creator is used while padre is selected, so the new category 950
		// becomes one of padre's categorias.
		EntityCreator child = ee.getBrEE("categorias").getEntityCreator();
		set(child.fields.get("id"), "950");
		set(child.fields.get("nombre"), "Hija del cliente");
		click(child.getCrearButton());
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((List) EntityEditor.ac.getBackReferenceIds(Cliente.class, padre, "categorias", null)).contains(950L);
			}
		});
	}

	static List items(JComboBox c) {
		// Copies the combo's entries in order, including null and non-entity entries.
		List l = new java.util.ArrayList();
		for (int i = 0; i < c.getItemCount(); i++)
			l.add(c.getItemAt(i));
		return l;
	}

	static EntityChooserDialog chooser(final Class c) throws Exception {
		final EntityChooserDialog[] d = { null };
		edt(new Runnable() {
			public void run() {
				try {
					d[0] = new EntityChooserDialog(null, c);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return d[0];
	}

	/** Opens the modal chooser, selects the keys and presses the button (or closes it with null). */
	static void choose(final EntityChooserDialog d, final String button, final Object... pks) throws Exception {
		// Modal setVisible is queued through later since it would block until the dialog closes;
		// shown then waits for the dialog to appear.
		later(new Runnable() {
			public void run() {
				d.setVisible(true);
			}
		});
		shown(EntityChooserDialog.class);
		edt(new Runnable() {
			public void run() {
				d.ee.clearSelection();
				for (Object pk : pks)
					d.ee.setSelected(pk);
				// With no button the chooser is closed by a window-closing event, which the test
				// expects to leave getSelectedPks null.
				if (button == null)
					d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
			}
		});
		if (button != null)
			click(find(d, AbstractButton.class, button));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !d.isShowing();
			}
		});
	}

	@Test
	public void choosersGiveTheSelectionNoneOrNull() throws Exception {
		// The static filter is set only while this chooser is built and reset right after, so
		// Categoria shows 2 columns here without padre.
		EntityChooserDialog.columnFilter = new EntityChooserDialog.EntityChooserColumnFilter() {
			public String[] getHiddenColumns(Class<?> c) {
				return new String[] { "padre" };
			}
		};
		EntityChooserDialog d = chooser(Categoria.class);
		EntityChooserDialog.columnFilter = null;
		assertEquals(2, d.ee.getEntityTable().getColumnCount());
		// Seleccionar returns the key, Ninguno the NONE marker itself, closing returns null, and
		// after setMultipleSelection both selected keys come back.
		choose(d, "Seleccionar", 2L);
		assertEquals(2L, d.getSelectedPk());
		choose(d, "Ninguno");
		assertSame(EntityChooserDialog.NONE, d.getSelectedPk());
		choose(d, null, 3L);
		assertNull(d.getSelectedPks());
		d.setMultipleSelection();
		choose(d, "Seleccionar", 2L, 4L);
		assertEquals(Arrays.asList(2L, 4L), sorted(d.getSelectedPks()));
		d.dispose();

		// the foreign key cell of a Pedido: a double click starts the editor and its second press, passed
		// to the editor's button, opens the chooser
		final EntityEditor ee = editor(Pedido.class, false, null);
		final Object otro = cliente("OTRO DEL PEDIDO");
		final Object pedido = EntityEditor.ac.create(Pedido.class, Arrays.asList("codigo", "cliente"),
				Arrays.asList("P-CHOOSER", cliente("PRIMERO DEL PEDIDO")));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ee.etm.hasPk(pedido);
			}
		});
		later(new Runnable() {
			public void run() {
				JTable t = ee.getEntityTable();
				// The point lies 5 pixels inside the cliente cell of the order, located in view
				// coordinates; press and release share one time and a click count of 2.
				Rectangle r = t.getCellRect(t.convertRowIndexToView(ee.etm.getPks().indexOf(pedido)),
						t.convertColumnIndexToView(ee.etm.getColumns().indexOf("cliente")), true);
				long now = System.currentTimeMillis();
				t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK,
						r.x + 5, r.y + 5, 2, false, MouseEvent.BUTTON1));
				t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, now, 0, r.x + 5, r.y + 5, 2, false, MouseEvent.BUTTON1));
			}
		});
		EntityChooserDialog ecd = (EntityChooserDialog) shown(EntityChooserDialog.class);
		assertTrue(ee.getEntityTable().isEditing());
		pick(ecd.ee, otro);
		click(find(ecd, AbstractButton.class, "Seleccionar"));
		// The cell must end up with a reference to otro, matched by key despite the empty
		// description.
		shows(ee, pedido, "cliente", new EntityRef(otro, ""));
	}

	@Test
	public void fkComboOffersNewSearchAndTypedText() throws Exception {
		final FKComboBox[] cb = { null, null };
		edt(new Runnable() {
			public void run() {
				try {
					// cb[1], the padre combo of Categoria, is used at the end for text that
					// matches no row.
					cb[0] = new FKComboBox(Introspector.getEntityMetaData(Pedido.class), "cliente", true);
					cb[1] = new FKComboBox(Introspector.getEntityMetaData(Categoria.class), "padre", true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		final FKComboBox c = cb[0];
		List l = items(c);
		// Entries begin with null, NUEVO and BUSCAR, followed by every Cliente reference from
		// ClientSideModel.
		assertEquals(Arrays.asList(null, FKComboBox.NUEVO, FKComboBox.BUSCAR), l.subList(0, 3));
		assertEquals(ClientSideModel.getAllErs(Cliente.class), l.subList(3, l.size()));

		// flushed as Actualizar does: the combo reloads the list with the new row before its CREATE event
		ClientSideModel.getInstance().flushCache(Cliente.class);
		final List creados = new java.util.ArrayList();
		// Records the key of each Cliente event so the test can wait for the creation event of the
		// new row.
		Refresher.getInstance().subscribe(Cliente.class, new Refreshable() {
			public void refresh(PersistenceEvent pe) {
				creados.add(pe.pk);
			}
		});
		later(new Runnable() {
			public void run() {
				c.setSelectedItem(FKComboBox.NUEVO);
			}
		});
		window("Crear Cliente");
		set(c.getEntityCreator().fields.get("nombre"), "nuevo desde combo");
		((JCheckBox) c.getEntityCreator().fields.get("activo")).setSelected(true);
		click(c.getEntityCreator().getCrearButton());
		// Waits for the new client among the combo entries, selects it and also requires the
		// creator to be closed.
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (Object o : items(c))
					if (o instanceof EntityRef && "NUEVO DESDE COMBO".equals(((EntityRef) o).desc)) {
						c.setSelectedItem(o);
						return !c.getEntityCreator().isShowing();
					}
				return false;
			}
		});
		until(new Callable<Boolean>() {
			public Boolean call() {
				return creados.contains(((EntityRef) c.getSelectedItem()).pk); // this listener was subscribed after the combo
			}
		});
		// The new row appears once in the combo even though the list was reloaded before its
		// CREATE event arrived.
		assertEquals(1, Collections.frequency(items(c), c.getSelectedItem()));

		// BUSCAR opens a chooser, and the first Cliente key picked there becomes the selected
		// reference.
		later(new Runnable() {
			public void run() {
				c.setSelectedItem(FKComboBox.BUSCAR);
			}
		});
		EntityChooserDialog d = (EntityChooserDialog) shown(EntityChooserDialog.class);
		final Object first = ClientSideModel.getPks(Cliente.class).get(0);
		pick(d.ee, first);
		click(find(d, AbstractButton.class, "Seleccionar"));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return new EntityRef(first, "").equals(c.getSelectedItem());
			}
		});

		later(new Runnable() { // a miss would open a modal dialog
			public void run() {
				// Typed text on the editable combo is resolved to an existing client, checked
				// through the selected item's string form.
				c.setEditable(true);
				c.setSelectedItem("maría de la tienda");
			}
		});
		until(new Callable<Boolean>() {
			public Boolean call() {
				return "MARÍA PÉREZ".equals(String.valueOf(c.getSelectedItem()));
			}
		});
		final FKComboBox padre = cb[1];
		padre.setEditable(true);
		// Text matching no category asks whether to create one; answering yes opens the creator
		// with 977 already in its id field.
		later(new Runnable() {
			public void run() {
				padre.setSelectedItem("977 nueva");
			}
		});
		click(find(window("Crear nova?"), AbstractButton.class, UIManager.getString("OptionPane.yesButtonText")));
		window("Crear Categoria");
		assertEquals("977", ((JFormattedTextField) padre.getEntityCreator().fields.get("id")).getText());
		padre.getEntityCreator().dispose();
	}

	static List candidates(JComboBox c) {
		// Keeps the keys of only the EntityRef entries, sorted.
		List l = new java.util.ArrayList();
		for (Object o : items(c))
			if (o instanceof EntityRef)
				l.add(((EntityRef) o).pk);
		return sorted(l);
	}

	@Test
	public void conditionedComboFollowsTheOwnerRowAndWritesTheChoice() throws Exception {
		final EntityEditor ee = editor(Cliente.class, false, null);
		// The principal combo offers only the categorias of the client row selected in the editor.
		final FKComboBox c = ee.comboFks.get("principal");
		assertTrue(c.isEnabled()); // follows the row selected when the editor opens
		final Object a = EntityEditor.ac.create(Cliente.class, Arrays.asList("nombre", "categorias"),
				Arrays.asList("CON FRUTA", Arrays.asList(2L)));
		final Object b = EntityEditor.ac.create(Cliente.class, Arrays.asList("nombre", "categorias"),
				Arrays.asList("CON VERDURA Y BEBIDAS", Arrays.asList(3L, 4L)));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ee.etm.hasPk(a) && ee.etm.hasPk(b);
			}
		});
		// a has category 2 and b has 3 and 4, so changing the selected row changes the candidates.
		pick(ee, a);
		assertEquals(Arrays.asList(2L), candidates(c));
		pick(ee, b);
		assertEquals(Arrays.asList(3L, 4L), candidates(c));
		// The entry equal to a reference to 4 is taken from the combo and set through the cell
		// editor; the stored principal and the shown cell must both become that reference.
		edit(ee, b, "principal", c.getItemAt(items(c).indexOf(new EntityRef(4L, ""))));
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new EntityRef(4L, "").equals(EntityEditor.ac.get(Cliente.class, b, "principal"));
			}
		});
		shows(ee, b, "principal", new EntityRef(4L, ""));
	}
}
