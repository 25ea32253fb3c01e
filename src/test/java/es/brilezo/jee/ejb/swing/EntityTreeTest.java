/*
 * Builds an EntityTree over Categoria and checks that selection, cut and paste, renaming in place
 * and deletion reach both the tree model and the stored entities. Top-level categories appear as
 * children of the root, and a category appears under the category its padre holds. The single test
 * creates categories 960 to 963 and one client, then works the tree through its popup menu items,
 * its hijas and clientes tab editors and its clipboard. Steps run inside edt are asserted right
 * after; pastes done with click and the deletion are waited for with until.
 */
package es.brilezo.jee.ejb.swing;

import static es.brilezo.example.EnEjemplo.*;
import static org.junit.Assert.*;

import es.brilezo.example.Categoria;
import es.brilezo.example.Cliente;
import es.brilezo.example.EnEjemplo;
import es.brilezo.jee.ejb.swing.tree.EntityTree;
import es.brilezo.jee.ejb.swing.tree.EntityTreeModel;
import es.brilezo.jee.entity.EntityRef;

import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

public class EntityTreeTest {

	@BeforeClass
	public static void arranca() throws Exception {
		EnEjemplo.arranca();
	}

	/**
	 * Creates a category with a fixed id; padre is the parent's key, or null for a top-level
	 * category.
	 */
	static Object categoria(long id, String nombre, Long padre) throws Exception {
		return EntityEditor.ac.create(Categoria.class, Arrays.asList("id", "nombre", "padre"), Arrays.asList(id, nombre, padre));
	}

	/**
	 * Reads the keys of back reference p from stored data rather than from the tree.
	 */
	static List ids(Object cat, String p) throws Exception {
		return (List) EntityEditor.ac.getBackReferenceIds(Categoria.class, cat, p, null);
	}

	@Test
	public void treeFollowsSelectionMovesAndRenamesNodes() throws Exception {
		categoria(960, "Arbol A", null);
		categoria(961, "Arbol B", null);
		categoria(962, "Hoja", 960L);
		final Object cli = EntityEditor.ac.create(Cliente.class, Arrays.asList("nombre"), Arrays.asList("CLIENTE DEL ARBOL"));
		// Links the client to 960, so the clientes tab has one row while 960 is selected.
		EntityEditor.facade.addChildren(Cliente.class, cli, "categorias", Categoria.class, Arrays.asList(960L));
		final EntityTree[] et = { null };
		edt(new Runnable() {
			public void run() {
				try {
					et[0] = new EntityTree(Categoria.class, "nombre");
					JFrame f = new JFrame("Arbol");
					f.add(et[0]);
					f.setSize(800, 400);
					f.setVisible(true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		final EntityTree t = et[0];
		final EntityTreeModel m = t.getTreeModel();
		// The lookups below rely on an EntityRef with an empty description matching the model's
		// nodes by key.
		final EntityRef a = new EntityRef(960L, ""), b = new EntityRef(961L, "");
		assertTrue(m.getChildren(m.getRoot()).containsAll(Arrays.asList(a, b)));
		// Paths are built from the model's own child objects, found by index, rather than from a
		// and b.
		final TreePath pa = new TreePath(new Object[] { m.getRoot(), m.getChildren(m.getRoot()).get(m.getIndexOfChild(m.getRoot(), a)) });
		final TreePath pb = new TreePath(new Object[] { m.getRoot(), m.getChildren(m.getRoot()).get(m.getIndexOfChild(m.getRoot(), b)) });
		final JTabbedPane tabs = find(t, JTabbedPane.class, null);
		edt(new Runnable() {
			public void run() {
				// Selecting 960 loads its one child 962 into hijas, and clientes shows the client
				// linked above.
				tabs.setSelectedComponent(t.editors.get("hijas"));
				t.getTree().setSelectionPath(pa);
				assertEquals(Arrays.asList(962L), t.editors.get("hijas").etm.getPks());
				tabs.setSelectedComponent(t.editors.get("clientes"));
				assertEquals(Arrays.asList(cli), t.editors.get("clientes").etm.getPks());
				// a top-level node cut and pasted under another one
				t.getTree().setSelectionPath(pb);
				find(t.getTree(), JMenuItem.class, "Cortar").doClick();
				// the root is neither cut nor pasted on
				t.getTree().setSelectionRow(0);
				// Because nothing is cut or pasted at the root, the clipboard still holds 961 when
				// it is pasted on 960.
				find(t.getTree(), JMenuItem.class, "Cortar").doClick();
				find(t.getTree(), JMenuItem.class, "Pegar").doClick();
				t.getTree().setSelectionPath(pa);
				find(t.getTree(), JMenuItem.class, "Pegar").doClick();
				assertEquals(-1, t.getTree().getRowForPath(pb));
			}
		});
		// The move is stored: 961's padre becomes 960, and the model lists 961 under 960 instead
		// of under the root.
		assertEquals(960L, ((EntityRef) EntityEditor.ac.get(Categoria.class, 961L, "padre")).pk);
		assertFalse(m.getChildren(m.getRoot()).contains(b));
		assertTrue(m.getChildren(a).contains(b));

		edt(new Runnable() {
			public void run() {
				// Child 0 of 960 is renamed in place, and the stored name of 962 shows stopEditing
				// wrote it through.
				t.getTree().startEditingAtPath(pa.pathByAddingChild(m.getChild(pa.getLastPathComponent(), 0)));
				find(t.getTree(), JTextField.class, null).setText("Hoja renombrada");
				t.getTree().stopEditing();
			}
		});
		assertEquals("Hoja renombrada", EntityEditor.ac.get(Categoria.class, 962L, "nombre"));

		// the popup of a tab cuts the selected client from the node, the tree pastes it on another
		edt(new Runnable() {
			public void run() {
				t.getTree().setSelectionPath(pa);
				EntityEditor clientes = t.editors.get("clientes");
				clientes.clearSelection();
				clientes.setSelected(cli);
				EntityEditorPopup p = null;
				// The tab's popup is one of the table's mouse listeners; copiar leaves isCut
				// false, cortar sets it and records 960 as the node the client came from.
				for (MouseListener ml : clientes.getEntityTable().getMouseListeners())
					if (ml instanceof EntityEditorPopup)
						p = (EntityEditorPopup) ml;
				p.copiar.doClick();
				assertFalse(t.getClipBoard().isCut);
				p.cortar.doClick();
				assertTrue(t.getClipBoard().isCut);
				assertEquals(960L, t.getClipBoard().fromPk);
				// Child 1 of 960, then 961, receives the client, so its link moves from 960 to
				// 961.
				t.getTree().setSelectionPath(pa.pathByAddingChild(m.getChild(pa.getLastPathComponent(), 1)));
				find(t.getTree(), JMenuItem.class, "Pegar").doClick();
			}
		});
		assertEquals(Arrays.asList(cli), ids(961L, "clientes"));
		assertFalse(ids(960L, "clientes").contains(cli));

		// a node cut from the node's own tab moves under the node it is pasted on
		final EntityRef hoja = new EntityRef(962L, "");
		edt(new Runnable() {
			public void run() {
				t.getTree().setSelectionPath(pa);
				EntityEditor hijas = t.editors.get("hijas");
				tabs.setSelectedComponent(hijas);
				hijas.clearSelection();
				// 961 is cut from 960's hijas tab and the tree selection moves to 962, so the
				// paste below moves 961 under 962.
				hijas.setSelected(961L);
				for (MouseListener ml : hijas.getEntityTable().getMouseListeners())
					if (ml instanceof EntityEditorPopup)
						((EntityEditorPopup) ml).cortar.doClick();
				t.getTree().setSelectionPath(pa.pathByAddingChild(hoja));
			}
		});
		click(find(t.getTree(), JMenuItem.class, "Pegar"));
		until(new Callable<Boolean>() {
			public Boolean call() {
				// The paste must empty the clipboard and leave 961 under 962 only.
				return t.getClipBoard().content.isEmpty() && m.getChildren(hoja).contains(b) && !m.getChildren(a).contains(b);
			}
		});

		// a node pasted back on its own father stays there
		edt(new Runnable() {
			public void run() {
				// Cutting 961 and pasting it on its current father 962 empties the clipboard but
				// keeps 961 in place.
				t.getTree().setSelectionPath(pa.pathByAddingChild(hoja).pathByAddingChild(b));
				find(t.getTree(), JMenuItem.class, "Cortar").doClick();
				t.getTree().setSelectionPath(pa.pathByAddingChild(hoja));
			}
		});
		click(find(t.getTree(), JMenuItem.class, "Pegar"));
		until(new Callable<Boolean>() {
			public Boolean call() {
				return t.getClipBoard().content.isEmpty() && m.getChildren(hoja).contains(b);
			}
		});

		// a deleted node leaves the tree, and the view is told of a removal
		sinEventosPendientes();
		categoria(963, "Borrada", 960L);
		final EntityRef borrada = new EntityRef(963L, "");
		until(new Callable<Boolean>() {
			public Boolean call() {
				return m.getChildren(a).contains(borrada);
			}
		});
		final List<String> avisos = new ArrayList<String>();
		m.addTreeModelListener(new TreeModelListener() {
			public void treeNodesChanged(TreeModelEvent e) {
			}

			public void treeNodesInserted(TreeModelEvent e) {
				avisos.add("insertado");
			}

			public void treeNodesRemoved(TreeModelEvent e) {
				avisos.add("quitado");
			}

			public void treeStructureChanged(TreeModelEvent e) {
			}
		});
		sinEventosPendientes();
		EntityEditor.ac.remove(Categoria.class, 963L);
		until(new Callable<Boolean>() {
			public Boolean call() {
				return !m.getChildren(a).contains(borrada);
			}
		});
		assertEquals(Arrays.asList("quitado"), avisos);
	}
}
