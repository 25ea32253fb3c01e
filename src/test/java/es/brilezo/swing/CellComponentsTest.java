/*
 * Exercises the Swing renderers and the HTML editor by building one-column tables and calling
 * prepareRenderer directly, with no window shown. It checks the returned components: barcode
 * pixels, HTML text, scaled icons and row heights. The last test runs against the example
 * environment and looks at DbFileRenderer's static cache. It checks eviction after a persistence
 * event and that a stalled image load does not block the event thread.
 */
package es.brilezo.swing;

import static org.junit.Assert.*;

import es.brilezo.example.EnEjemplo;
import es.brilezo.jee.ejb.jms.PersistenceEvent;
import es.brilezo.jee.ejb.jms.Refresher;
import es.brilezo.jee.ejb.swing.EntityEditor;
import es.brilezo.jee.entity.LobFileRef;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import net.sourceforge.barbecue.Barcode;

import org.junit.Test;

public class CellComponentsTest {

	/**
	 * One row per value; the fixed size gives renderers a width to lay out against.
	 */
	static JTable table(TableCellRenderer r, Object... values) {
		Object[][] rows = new Object[values.length][];
		for (int i = 0; i < values.length; i++)
			rows[i] = new Object[] { values[i] };
		JTable t = new JTable(rows, new Object[] { "c" });
		t.getColumnModel().getColumn(0).setCellRenderer(r);
		t.setSize(400, 400);
		return t;
	}

	/**
	 * prepareRenderer, not the renderer alone, so the table applies its selection colours.
	 */
	static Component render(JTable t, int row) {
		return t.prepareRenderer(t.getCellRenderer(row, 0), row, 0);
	}

	@Test
	public void barcodeRendererDrawsCode128() {
		JTable t = table(new BarcodeRenderer(), "ABC-12345", null);
		// Selecting row 0 lets the test check that the barcode takes the selection background.
		t.setRowSelectionInterval(0, 0);
		Barcode b = (Barcode) render(t, 0);
		assertEquals("ABC-12345", b.getData());
		assertEquals(t.getSelectionBackground(), b.getBackground());
		b.setSize(b.getPreferredSize());
		BufferedImage bi = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.getGraphics();
		b.paint(g);
		g.dispose();
		// Counts black pixels along row y = 10; a drawn Code 128 of this text gives more than 40.
		int bars = 0;
		for (int x = 0; x < bi.getWidth(); x++)
			if (bi.getRGB(x, 10) == Color.BLACK.getRGB())
				bars++;
		assertTrue(bars > 40);
		// A null value renders as a label reading ERROR.
		assertEquals("ERROR", ((JLabel) render(t, 1)).getText());
	}

	@Test
	public void textAreaRendererShowsHtmlAndGrowsRow() throws Exception {
		// 350 added characters make the text long enough for the renderer to grow the row.
		String big = "<b>negrita</b> " + new String(new char[350]).replace('\0', 'x');
		JTable t = table(new TextAreaCellRenderer(), big, "corto");
		JEditorPane p = (JEditorPane) render(t, 0);
		assertEquals("text/html", p.getContentType());
		assertTrue(p.getText().contains("<b>negrita</b>"));
		assertTrue(p.getDocument().getText(0, p.getDocument().getLength()).trim().startsWith("negrita xxx"));
		// The long HTML text sets its row to 60 pixels, and the short one leaves its row at 16.
		assertEquals(60, t.getRowHeight(0));
		render(t, 1);
		assertEquals(16, t.getRowHeight(1));
	}

	@Test
	public void imagenRendererShowsScaledImageFromBaseUrl() throws Exception {
		File f = File.createTempFile("foto", ".png");
		f.deleteOnExit();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", f);
		// The renderer is given the temp directory as a base URL and the file name as the cell
		// value.
		JTable t = table(new ImagenRenderer(f.getParentFile().toURI().toString(), true), f.getName(), null);
		JLabel l = (JLabel) render(t, 0);
		// The 300x200 image is shown at 150x100, keeping 3:2, and the row grows to the icon
		// height.
		assertEquals(150, l.getIcon().getIconWidth());
		assertEquals(100, l.getIcon().getIconHeight());
		assertEquals(100, t.getRowHeight(0));
		assertEquals(f.getName(), l.getText());
		l = (JLabel) render(t, 1);
		assertNull(l.getIcon());
		assertEquals("Sin imágen", l.getText());
	}

	/**
	 * The editor's second child holds the mode buttons, found here by label.
	 */
	static AbstractButton button(HtmlEditor e, String text) {
		for (Component c : ((java.awt.Container) e.getComponent(1)).getComponents())
			if (text.equals(((AbstractButton) c).getText()))
				return (AbstractButton) c;
		return null;
	}

	@Test
	public void htmlEditorSwitchesBetweenFormattedAndHtml() throws Exception {
		HtmlEditor e = new HtmlEditor();
		JEditorPane p = (JEditorPane) ((JScrollPane) e.getComponent(0)).getViewport().getView();
		e.setText("<html><body><b>Hola</b> mundo</body></html>");
		assertEquals("text/html", p.getContentType());
		assertEquals("Hola mundo", p.getDocument().getText(0, p.getDocument().getLength()).trim());
		button(e, "html").doClick();
		assertEquals("text/plain", p.getContentType());
		assertTrue(p.getDocument().getText(0, p.getDocument().getLength()).contains("<b>Hola</b> mundo"));
		button(e, "formateado").doClick();
		assertEquals("text/html", p.getContentType());
		assertEquals("Hola mundo", p.getDocument().getText(0, p.getDocument().getLength()).trim());
		assertTrue(e.getText().contains("<b>Hola</b>"));
	}

	@Test
	public void dbFileRendererEvictsTheChangedEntityAndLoadsOffTheEventThread() throws Exception {
		EnEjemplo.arranca();
		// cache is private and static, so it is read by reflection; keys have the form "<class>
		// <property> <id>".
		java.lang.reflect.Field f = DbFileRenderer.class.getDeclaredField("cache");
		f.setAccessible(true);
		final Map cache = (Map) f.get(null);
		for (String k : new String[] { "class java.lang.String foto 12", "class java.lang.StringBuilder foto 2",
				"class java.lang.String foto 2", "class java.lang.String contrato 2" })
			cache.put(k, new JLabel());
		// An UPDATE for a String with id 2 must drop every String entry with that id, whatever the
		// property. Id 12 and the StringBuilder entry stay.
		Refresher.getInstance().refreshListeners(new PersistenceEvent(PersistenceEvent.Type.UPDATE, String.class, null, 2));
		// Eviction happens asynchronously, so the test polls until both keys are gone.
		EnEjemplo.until(new Callable<Boolean>() {
			public Boolean call() {
				return !cache.containsKey("class java.lang.String foto 2") && !cache.containsKey("class java.lang.String contrato 2");
			}
		});
		assertTrue(cache.containsKey("class java.lang.String foto 12"));
		assertTrue(cache.containsKey("class java.lang.StringBuilder foto 2"));

		// a picture server that does not answer yet
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ss.setSoTimeout(10000);
		String base = DbFileRenderer.baseURL;
		DbFileRenderer.baseURL = "http://127.0.0.1:" + ss.getLocalPort();
		final EntityEditor[] ee = { null };
		EnEjemplo.edt(new Runnable() {
			public void run() {
				try {
					ee[0] = new EntityEditor(Class.forName("es.brilezo.example.Cliente"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Queuing a reference starts a load, which connects to the silent socket.
		new DbFileRenderer("foto", ee[0], 50).addToStack(new DbFileRenderer.StackObject(new LobFileRef(), 1L));
		Socket s = ss.accept();
		final CountDownLatch edt = new CountDownLatch(1);
		// If the load held the event thread, this task could not run within three seconds.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				edt.countDown();
			}
		});
		boolean free = edt.await(3, TimeUnit.SECONDS);
		s.close();
		ss.close();
		// baseURL is restored before the assertion, so a failure does not leave later tests
		// pointing at the closed socket.
		DbFileRenderer.baseURL = base;
		assertTrue(free);
	}
}
