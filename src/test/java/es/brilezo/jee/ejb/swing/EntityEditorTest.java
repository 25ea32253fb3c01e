/*
 * Drives EntityEditor instances through their Swing components and checks the results against the
 * entity access object EntityEditor.ac and the editor's table model etm. Static helpers build an
 * editor inside a visible frame, start and commit cell edits, select rows by key and wait for
 * shown values; FormsTest reuses them through a static import. Most tests create data through ac
 * and then wait for the row to reach etm before acting on it. EnEjemplo.arranca runs once for the
 * class, and EnEjemplo.limpia runs after every test.
 */
package es.brilezo.jee.ejb.swing;

import static es.brilezo.example.EnEjemplo.*;
import static org.junit.Assert.*;

import es.brilezo.example.Categoria;
import es.brilezo.example.Cliente;
import es.brilezo.example.EnEjemplo;
import es.brilezo.example.Pedido;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.LobFileRef;
import es.brilezo.jee.entity.PkList;
import es.brilezo.jee.entity.ServerFile;
import es.brilezo.util.MonitorRendimiento;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class EntityEditorTest {

	/**
	 * Button labels of the option pane, read from UIManager so that confirmation dialogs can be
	 * found by their button text under the current look and feel.
	 */
	static final String YES = UIManager.getString("OptionPane.yesButtonText");
	static final String OK = UIManager.getString("OptionPane.okButtonText");

	@BeforeClass
	public static void arranca() throws Exception {
		EnEjemplo.arranca();
	}

	@org.junit.After
	public void limpia() throws Exception {
		EnEjemplo.limpia();
	}

	/** An editor built on the event thread and shown in a frame, as the example does. */
	static EntityEditor editor(final Class c, final boolean printable, final List pks) throws Exception {
		// The one-element array lets the anonymous Runnable hand back the editor it builds; a
		// checked exception from the constructor is rethrown unchecked because run cannot throw
		// it.
		final EntityEditor[] ee = { null };
		edt(new Runnable() {
			public void run() {
				try {
					// Only the class, the printable flag and the key list vary between callers;
					// the tests that pass null keys later expect every Cliente row from
					// ClientSideModel.
					ee[0] = new EntityEditor(c, true, true, true, true, true, true, printable, null, pks);
					JFrame f = new JFrame(c.getSimpleName());
					f.add(ee[0]);
					f.setSize(900, 400);
					f.setVisible(true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return ee[0];
	}

	static Object cliente(String nombre) throws Exception {
		return EntityEditor.ac.create(Cliente.class, Arrays.asList("nombre"), Arrays.asList(nombre));
	}

	/** Starts editing the cell, hands the editor component to the user step, then commits. */
	static Component edit(final EntityEditor ee, final Object pk, final String p, final Object value) throws Exception {
		final Component[] c = { null };
		edt(new Runnable() {
			public void run() {
				JTable t = ee.getEntityTable();
				// The model index of the key is converted to a view row because the table may be
				// sorted, so callers wait for hasPk before editing.
				int row = t.convertRowIndexToView(ee.etm.getPks().indexOf(pk));
				select(ee, pk);
				// The column is found by property name in the model's column list and converted to
				// view order; the assertion fails the test if the cell cannot be edited.
				assertTrue(t.editCellAt(row, t.convertColumnIndexToView(ee.etm.getColumns().indexOf(p))));
				c[0] = t.getEditorComponent();
				// Combo editors take value as an item and text fields take it as a String; for any
				// other editor value is ignored, which is why the lob and text columns pass null.
				if (c[0] instanceof JComboBox)
					((JComboBox) c[0]).setSelectedItem(value);
				else if (c[0] instanceof JTextField)
					((JTextField) c[0]).setText((String) value);
			}
		});
		// A button editor is clicked after the edt block so the caller can handle the dialog it
		// opens; any other editor is committed through later, and only if the table is still
		// editing.
		if (c[0] instanceof AbstractButton)
			click((AbstractButton) c[0]);
		else
			later(new Runnable() {
				public void run() {
					if (ee.getEntityTable().isEditing())
						ee.getEntityTable().getCellEditor().stopCellEditing();
				}
			});
		return c[0];
	}

	static void select(EntityEditor ee, Object pk) {
		// Clearing first makes setSelected leave only the given row selected, whereas a bare
		// setSelected adds to the selection.
		ee.clearSelection();
		ee.setSelected(pk);
	}

	static void pick(final EntityEditor ee, final Object pk) throws Exception {
		edt(new Runnable() {
			public void run() {
				select(ee, pk);
			}
		});
	}

	static void shows(final EntityEditor ee, final Object pk, final String p, final Object expected) throws Exception {
		// BigDecimal values are compared with compareTo, so 7 matches 7.00; a null expected value
		// only requires some non-null value, which the file columns use since their stored
		// reference cannot be predicted.
		until(new Callable<Boolean>() {
			public Boolean call() {
				Object v = ee.etm.getValueAt(pk, p);
				if (expected instanceof BigDecimal)
					return v != null && ((BigDecimal) expected).compareTo((BigDecimal) v) == 0;
				return expected == null ? v != null : expected.equals(v);
			}
		});
	}

	@Test
	public void cellsEditedInPlaceAreWrittenAndShown() throws Exception {
		final EntityEditor ee = editor(Cliente.class, false, null);
		final Object pk = cliente("EDICION EN CELDA");
		until(new Callable<Boolean>() { // created elsewhere, it appears through the events
			public Boolean call() {
				return ee.etm.hasPk(pk);
			}
		});
		// saldo is typed as the text 7 and read back as the BigDecimal 7, and alta as a dd/MM/yyyy
		// date.
		edit(ee, pk, "saldo", "7");
		shows(ee, pk, "saldo", new BigDecimal(7));
		edit(ee, pk, "alta", "03/04/2022");
		shows(ee, pk, "alta", new SimpleDateFormat("dd/MM/yyyy").parse("03/04/2022"));
		edit(ee, pk, "tipo", Cliente.Tipo.EMPRESA);
		shows(ee, pk, "tipo", Cliente.Tipo.EMPRESA);
		// notas takes no typed value: its editor opens a text dialog, filled and confirmed with
		// OK.
		edit(ee, pk, "notas", null);
		Window w = window("Introduzca texto");
		find(w, JTextArea.class, null).setText("Paga a 30 dias");
		click(find(w, AbstractButton.class, OK));
		shows(ee, pk, "notas", "Paga a 30 dias");

		// A 40x30 PNG in a temporary file goes to the clipboard; foto, on answering yes, stores a
		// LobFileRef, while contrato stores a ServerFile whose name ends with the temporary file's
		// name.
		File png = File.createTempFile("foto", ".png");
		png.deleteOnExit();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		copy(png);
		edit(ee, pk, "foto", null);
		click(find(window("Tomar del portapapeles?"), AbstractButton.class, YES));
		shows(ee, pk, "foto", null);
		assertTrue(ee.etm.getValueAt(pk, "foto") instanceof LobFileRef);
		copy(png);
		edit(ee, pk, "contrato", null);
		click(find(window("Tomar del portapapeles?"), AbstractButton.class, YES));
		shows(ee, pk, "contrato", null);
		assertTrue(((ServerFile) ee.etm.getValueAt(pk, "contrato")).name.endsWith(png.getName()));

		// A rejected name ends in an error dialog read by closeError, and the model keeps the
		// previous name.
		edit(ee, pk, "nombre", "MAL@");
		assertTrue(closeError().contains("nombre no valido"));
		assertEquals("EDICION EN CELDA", ee.etm.getValueAt(pk, "nombre"));
	}

	@Test
	public void searchNewDeleteBackReferencesAndRefresh() throws Exception {
		final EntityEditor ee = editor(Cliente.class, false, null);
		final Object conPedido = cliente("BUSCADO CON PEDIDO");
		final Object suelto = cliente("BUSCADO SUELTO");
		final Object pedido = EntityEditor.ac.create(Pedido.class, Arrays.asList("codigo", "cliente"),
				Arrays.asList("P-EDITOR", conPedido));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return ee.etm.hasPk(suelto);
			}
		});
		// The footer's text field runs the search; results are compared sorted because the model's
		// order is not fixed, and a blank search brings back every Cliente row.
		final JTextField search = find(ee.footerPanel, JTextField.class, null);
		edt(new Runnable() {
			public void run() {
				search.setText("buscado");
				search.postActionEvent();
			}
		});
		assertEquals(new ArrayList(Arrays.asList(conPedido, suelto)), sorted(ee.etm.getPks()));
		edt(new Runnable() {
			public void run() {
				search.setText(" ");
				search.postActionEvent();
			}
		});
		assertEquals(ClientSideModel.getPks(Cliente.class).size(), ee.etm.getRowCount());

		// Nuevo only opens the creation dialog, which is hidden again without creating anything.
		click(ee.nuevoButton);
		window("Crear Cliente");
		ee.getEntityCreator().setVisible(false);

		// The pedidos back-reference editor follows the master's selected row: one order for
		// conPedido, none for suelto.
		pick(ee, conPedido);
		click(ee.brButtons.get("pedidos"));
		window("pedidos de Cliente");
		assertEquals(Arrays.asList(pedido), ee.brEEs.get("pedidos").etm.getPks());
		pick(ee, suelto);
		assertEquals(0, ee.brEEs.get("pedidos").etm.getRowCount());

		// In the categorias editor, Añadir opens a chooser in which keys 2 and 4 are chosen and
		// added, then Quitar removes 4 and leaves 2.
		click(ee.brButtons.get("categorias"));
		window("Categorias de Cliente");
		final EntityEditor cats = ee.brEEs.get("categorias");
		click(find(cats.footerPanel, AbstractButton.class, "Añadir Categoria"));
		final EntityChooserDialog ecd = (EntityChooserDialog) shown(EntityChooserDialog.class);
		edt(new Runnable() {
			public void run() {
				// select clears the chooser's selection and picks 2, and the direct setSelected
				// adds 4 to it.
				select(ecd.ee, 2L);
				ecd.ee.setSelected(4L);
			}
		});
		click(find(ecd, AbstractButton.class, "Seleccionar"));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return sorted(cats.etm.getPks()).equals(Arrays.asList(2L, 4L));
			}
		});
		pick(cats, 4L);
		click(find(cats.footerPanel, AbstractButton.class, "Quitar Categoria"));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return cats.etm.getPks().equals(Arrays.asList(2L));
			}
		});

		// Deleting a client that still has an order ends in an error and keeps its row; the client
		// without orders leaves the model once confirmed.
		pick(ee, conPedido);
		click(ee.deleteButton);
		click(find(window("Eliminar Cliente"), AbstractButton.class, YES));
		assertTrue(closeError().contains("No se puede eliminar"));
		assertTrue(ee.etm.hasPk(conPedido));
		pick(ee, suelto);
		click(ee.deleteButton);
		click(find(window("Eliminar Cliente"), AbstractButton.class, YES));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !ee.etm.hasPk(suelto);
			}
		});

		// Actualizar is detected by identity: the wait ends only when ClientSideModel holds a new
		// CachedTable for Cliente and the editor still shows conPedido.
		final CachedTable before = ClientSideModel.getInstance().getTable(Cliente.class);
		click(find(ee.footerPanel, AbstractButton.class, "Actualizar"));
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return before != ClientSideModel.getInstance().getTable(Cliente.class) && ee.etm.hasPk(conPedido);
			}
		});
	}

	/**
	 * Looks up to 100 times, 100 ms apart (about ten seconds), for a showing window of the type;
	 * on timeout the error names the class of each showing window and each dialog's title.
	 */
	static Window shown(Class type) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return w;
			Thread.sleep(100);
		}
		String open = "";
		for (Window w : Window.getWindows())
			if (w.isShowing())
				open += w.getClass().getSimpleName() + (w instanceof java.awt.Dialog ? "(" + ((java.awt.Dialog) w).getTitle() + ")" : "") + " ";
		throw new AssertionError("no se abrio " + type.getSimpleName() + "; abiertas: " + open);
	}

	static List sorted(List l) {
		// Copies before sorting so the model's own list keeps its order; the elements must be
		// mutually Comparable, as the Long keys are.
		l = new ArrayList(l);
		Collections.sort(l);
		return l;
	}

	@Test
	public void tableModelWritesRefAsPkAndNoneAsNull() throws Exception {
		// An empty key list gives an editor without rows; setPk then puts the new category in row
		// 0, which setValueAt writes.
		EntityEditor ee = editor(Categoria.class, false, new ArrayList());
		Object pk = EntityEditor.ac.create(Categoria.class, Arrays.asList("id", "nombre"), Arrays.asList(901L, "Suelta"));
		ee.etm.setPk(pk);
		int col = ee.etm.getColumns().indexOf("padre");
		// Writing an EntityRef stores a reference whose pk is 4, and writing
		// EntityChooserDialog.NONE stores null.
		ee.etm.setValueAt(new EntityRef(4L, "Bebidas"), 0, col);
		assertEquals(4L, ((EntityRef) EntityEditor.ac.get(Categoria.class, pk, "padre")).pk);
		ee.etm.setValueAt(EntityChooserDialog.NONE, 0, col);
		assertNull(EntityEditor.ac.get(Categoria.class, pk, "padre"));
	}

	@Test
	public void newAndPrintShowWithoutSearchDeleteOrBackReferences() throws Exception {
		final EntityEditor[] ee = { null };
		edt(new Runnable() {
			public void run() {
				try {
					// Only the second and eighth flags are true here, and the editor must still
					// show Nuevo and Imprimir buttons.
					ee[0] = new EntityEditor(Categoria.class, false, true, false, false, false, false, true, null, new ArrayList());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertNotNull(find(ee[0], AbstractButton.class, "Nuevo"));
		assertNotNull(find(ee[0], AbstractButton.class, "Imprimir"));
	}

	@Test
	public void refreshRestoresSelectionByKey() throws Exception {
		final EntityEditor ee = editor(Categoria.class, false, new ArrayList(Arrays.asList(1L, 2L, 3L)));
		edt(new Runnable() {
			public void run() {
				// Key 2 is selected and the key list is replaced by one that drops 1 and reorders
				// the rest; the selection is kept by key and holds only 2.
				select(ee, 2L);
				ee.setPKs(new ArrayList(Arrays.asList(3L, 2L)));
				assertEquals(Arrays.asList(2L), ee.getSelectedPks());
			}
		});
	}

	@Test
	public void editorsAppendTheirTimingsToTheMonitor() throws Exception {
		MonitorRendimiento mr = MonitorRendimiento.getInstance();
		// The monitor's visibility is switched on and restored in finally, so later tests see it
		// as before; timings are read from its text area ta.
		boolean visible = mr.isVisible();
		mr.setVisible(true); // as with -Dmr
		try {
			EntityEditor ee = editor(Pedido.class, false, null);
			ee.refresh(null);
			String s = mr.ta.getText();
			assertTrue(s, s.contains("EntityEditor constructor Pedido"));
			assertTrue(s, s.contains("EntityEditor Pedido total refresh time"));
			// The pedidos key list is loaded for client 1, and the line it logs must give a
			// millisecond count that parses and is below 60000.
			PkList pedidos = (PkList) editor(Cliente.class, false, null).getBrEE("pedidos").pKs;
			pedidos.setPk(1L);
			pedidos.getList();
			Matcher m = Pattern.compile("BackRef pedidos de Cliente\\(1\\) (\\d+) ms")
					.matcher(s = mr.ta.getText());
			assertTrue(s, m.find() && Long.parseLong(m.group(1)) < 60000);
		} finally {
			mr.setVisible(visible);
		}
	}
}
