/*
 * Tests the client-side caches. It covers CachedTable paging, and reloading rows whose references
 * were cleared. It also covers a full-table load, refresh events and clones of the table models,
 * and ClientSideModel patching its pk list, EntityRefs and rows from persistence events.
 * ClientSideModel's static flags are shared by every table, so tests that change them restore them
 * in finally blocks.
 */
package es.brilezo.jee.ejb.swing;

import static es.brilezo.example.EnEjemplo.until;
import static org.junit.Assert.*;

import es.brilezo.example.Categoria;
import es.brilezo.example.Cliente;
import es.brilezo.example.EnEjemplo;
import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.entity.EntityRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.BeforeClass;
import org.junit.Test;

public class CachesTest {

	@BeforeClass
	public static void arranca() throws Exception {
		EnEjemplo.arranca();
	}

	@Test
	public void cachedTablePagesAndReloadsReclaimedRows() throws Exception {
		boolean auto = ClientSideModel.autoLoadPageOnSingleRequest;
		int size = ClientSideModel.autoLoadPageSize;
		ClientSideModel.autoLoadPageOnSingleRequest = false; // no loader thread: the test takes the pages
		try {
			CachedTable ct = new CachedTable(Categoria.class);
			List pks = ct.getPks();
			// Auto-load is switched on only after getPks, with pages of 2.
			ClientSideModel.autoLoadPageOnSingleRequest = true;
			ClientSideModel.autoLoadPageSize = 2;
			// Asking for the missing row at pks[1] returns false and queues a page of two pks
			// starting there, pks[1] and pks[2]. Taking that page empties the queue.
			assertFalse(ct.isAvailable(pks.get(1), pks));
			List page = ct.getFromStack();
			assertEquals(pks.subList(1, 3), page);
			assertNull(ct.getFromStack());
			// loadPage fetches both rows, which afterwards match the server's values.
			assertEquals(2, ct.loadPage(page).length);
			int nombre = ct.allProperties.indexOf("nombre");
			for (Object pk : pks.subList(1, 3)) {
				assertTrue(ct.isAvailable(pk, pks));
				assertEquals(EntityEditor.ac.get(Categoria.class, pk, "nombre"), ct.getRow(pk, pks)[nombre]);
			}
			// Loading the same two pks again fetches nothing, since both are cached.
			assertEquals(0, ct.loadPage(new ArrayList(pks.subList(1, 3))).length);
			ct.rows.get(pks.get(2)).clear(); // as the collector does with a soft reference
			// A cleared reference counts as unavailable, and getRow fetches the row again from the
			// server.
			assertFalse(ct.isAvailable(pks.get(2), null));
			assertEquals(EntityEditor.ac.get(Categoria.class, pks.get(2), "nombre"), ct.getRow(pks.get(2), null)[nombre]);
			assertTrue(ct.isAvailable(pks.get(2), null));
		} finally {
			ClientSideModel.autoLoadPageOnSingleRequest = auto;
			ClientSideModel.autoLoadPageSize = size;
		}
	}

	@Test
	public void fullTableLoadFillsEveryPage() throws Exception {
		boolean byPage = ClientSideModel.autoLoadTablePageByPage;
		ClientSideModel.autoLoadTablePageByPage = true;
		try {
			final CachedTable ct = new CachedTable(Categoria.class);
			final List pks = ct.getPks();
			// Page-by-page loading must end with every pk's row in the cache.
			ct.loadFullTable();
			until(new Callable<Boolean>() {
				public Boolean call() {
					return ct.rows.keySet().containsAll(pks);
				}
			});
		} finally {
			ClientSideModel.autoLoadTablePageByPage = byPage;
		}
	}

	@Test
	public void tableModelsRefreshAndClonesReadRows() throws Exception {
		List pks = Arrays.asList(1L, 2L);
		// Both models cover pks 1 and 2. Each refresh fires one table event, so the shared
		// listener counts 2.
		EntityTableModel etm = new EntityTableModel(EntityEditor.ac, Categoria.class, false, true, pks);
		EntityTableModel2 etm2 = new EntityTableModel2(EntityEditor.ac, Categoria.class, false, true, pks);
		final int[] events = { 0 };
		TableModelListener l = new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				events[0]++;
			}
		};
		etm.addTableModelListener(l);
		etm2.addTableModelListener(l);
		etm.refresh();
		etm2.refresh();
		assertEquals(2, events[0]);
		// Row 1 of the clone is pk 2, read with the same name as on the server.
		assertEquals(EntityEditor.ac.get(Categoria.class, 2L, "nombre"), etm2._clone().getValueAt(1, "nombre"));
	}

	@Test
	public void clientSideModelPatchesItsCachesFromEvents() throws Exception {
		ClientSideModel.getInstance();
		until(new Callable<Boolean>() { // the refresher flushes everything once it is connected
			public Boolean call() {
				return Refresher.consumer != null;
			}
		});
		// Waits half a second after connection, so the flush noted above happens before the caches
		// below are filled.
		Thread.sleep(500);
		// The table, pk list and EntityRef list are loaded before any change, so the events have
		// caches to patch.
		final CachedTable ct = ClientSideModel.getInstance().getTable(Cliente.class);
		ClientSideModel.getPks(Cliente.class);
		final List<EntityRef> ers = ClientSideModel.getAllErs(Cliente.class);
		final Object pk = EntityEditor.ac.create(Cliente.class, Arrays.asList("nombre"), Arrays.asList("CACHE NUEVA"));
		// The creation event must add the pk and an EntityRef whose desc is the new name into the
		// same ers list.
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ClientSideModel.getPks(Cliente.class).contains(pk) && desc(ers, pk).equals("CACHE NUEVA");
			}
		});
		assertEquals("CACHE NUEVA", ClientSideModel.get(Cliente.class, pk, null, Arrays.asList("nombre"))[0]);
		EntityEditor.ac.set(Cliente.class, pk, "nombre", "CACHE CAMBIADA");
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ClientSideModel.get(Cliente.class, pk, null, Arrays.asList("nombre"))[0].equals("CACHE CAMBIADA")
						&& desc(ers, pk).equals("CACHE CAMBIADA");
			}
		});
		// After removal, both the pk and its EntityRef must disappear.
		EntityEditor.ac.remove(Cliente.class, pk);
		until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !ClientSideModel.getPks(Cliente.class).contains(pk) && desc(ers, pk) == null;
			}
		});
		// The caches are patched in place: the same table and list objects remain.
		assertSame(ct, ClientSideModel.getInstance().getTable(Cliente.class));
		assertSame(ers, ClientSideModel.getAllErs(Cliente.class));
	}

	/**
	 * Returns the desc of the EntityRef with the given pk, or null when none matches, which the
	 * removal check relies on.
	 */
	static String desc(List<EntityRef> ers, Object pk) {
		for (EntityRef er : ers)
			if (er.pk.equals(pk))
				return er.desc;
		return null;
	}
}
