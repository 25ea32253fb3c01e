package es.brilezo.example;

import es.brilezo.jee.ejb.jms.Refresher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Test helper: the example's container, started once per test JVM and joined to the client as
 * Ejemplo.main does, and small steps of a user on the windows.
 */
public class EnEjemplo {

	public static synchronized void arranca() throws Exception {
		Ejemplo.une();
		if (Servidor.facade.find(Categoria.class, 4L) == null) // other test classes may have added rows before
			Ejemplo.datosDeMuestra();
		limpia();
	}

	public static void limpia() throws Exception {
		// windows and listeners left by an earlier test class: each event goes to every listener
		// through a bounded queue, so many stale ones make events late
		for (Window w : Window.getWindows())
			w.dispose();
		java.lang.reflect.Field f = Refresher.class.getDeclaredField("listeners");
		f.setAccessible(true);
		synchronized (Refresher.getInstance()) {
			((java.util.Map) f.get(Refresher.getInstance())).clear();
		}
	}

	/** The showing dialog or frame whose title starts with title. */
	public static Window window(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
				if (w.isShowing() && t != null && t.startsWith(title))
					return w;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no se abrio " + title);
	}

	public static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			if (k instanceof Container) {
				T r = find((Container) k, type, text);
				if (r != null)
					return r;
			}
		}
		return null;
	}

	/** Clicks later on the event thread, so a modal dialog it opens does not block the test. */
	public static void click(final AbstractButton b) {
		later(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** Puts the file on the system clipboard as a file list, as a file manager does. */
	public static void copy(final java.io.File f) {
		java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.Transferable() {
			public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
				return new java.awt.datatransfer.DataFlavor[] { java.awt.datatransfer.DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor f) {
				return java.awt.datatransfer.DataFlavor.javaFileListFlavor.equals(f);
			}

			public Object getTransferData(java.awt.datatransfer.DataFlavor fl) {
				return java.util.Collections.singletonList(f);
			}
		}, null);
	}

	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Waits until the refresher has handed on the events it holds: events that come while its
	 * queue is nearly full are dropped for a FULL_REFRESH.
	 */
	public static void sinEventosPendientes() throws Exception {
		java.lang.reflect.Field f = Refresher.class.getDeclaredField("queue");
		f.setAccessible(true);
		final java.util.Collection queue = (java.util.Collection) f.get(Refresher.getInstance());
		until(new Callable<Boolean>() {
			public Boolean call() {
				return queue.isEmpty();
			}
		});
	}

	/** Waits up to 10 s for the condition, read on the event thread. */
	public static void until(final Callable<Boolean> c) throws Exception {
		final boolean[] ok = { false };
		for (int i = 0; i < 100 && !ok[0]; i++) {
			Thread.sleep(100);
			edt(new Runnable() {
				public void run() {
					try {
						ok[0] = c.call();
					} catch (Exception e) {
						ok[0] = false;
					}
				}
			});
		}
		if (!ok[0])
			throw new AssertionError("no se cumplio a tiempo");
	}

	/** Closes the error dialog the program opened, giving its message. */
	public static String closeError() throws Exception {
		Window w = window("Error");
		StringBuilder sb = new StringBuilder();
		text(w, sb);
		click(find(w, AbstractButton.class, "Cerrar"));
		return sb.toString();
	}

	public static void text(Container c, StringBuilder sb) {
		for (Component k : c.getComponents()) {
			if (k instanceof javax.swing.text.JTextComponent)
				sb.append(((javax.swing.text.JTextComponent) k).getText()).append('\n');
			else if (k instanceof javax.swing.JLabel)
				sb.append(((javax.swing.JLabel) k).getText()).append('\n');
			if (k instanceof Container)
				text((Container) k, sb);
		}
	}
}
