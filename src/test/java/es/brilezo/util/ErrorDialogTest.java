package es.brilezo.util;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ErrorDialogTest {

	static Dialog waitDialog(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
					return (Dialog) w;
			Thread.sleep(100);
		}
		throw new AssertionError("no se abrio " + title);
	}

	static <T extends Component> T find(Container c, Class<T> type, String text) {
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

	static void click(final AbstractButton b) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	@Test
	public void showOpensErrorDialogAndDetailWithCauses() throws Exception {
		final boolean[] returned = { false };
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Util.show(null, new RuntimeException("al guardar",
						new IllegalStateException("java.sql.SQLException: clave duplicada")));
				returned[0] = true;
			}
		});
		Dialog error = waitDialog("Error");
		assertEquals(": clave duplicada", find(error, JTextArea.class, null).getText());
		click(find(error, AbstractButton.class, "Ver detalle..."));
		Dialog detail = waitDialog("Detalle del error");
		String text = find(detail, JEditorPane.class, null).getText();
		assertTrue(text, text.startsWith("java.lang.RuntimeException: al guardar"));
		assertTrue(text, text.contains("Caused by:  java.sql.SQLException: clave duplicada"));
		assertTrue(text, text.contains("at es.brilezo.util.ErrorDialogTest"));
		click(find(detail, AbstractButton.class, "Cerrar"));
		Thread.sleep(300);
		assertFalse(detail.isShowing());
		assertFalse(returned[0]);
		click(find(error, AbstractButton.class, "Cerrar"));
		for (int i = 0; i < 50 && !returned[0]; i++)
			Thread.sleep(100);
		assertTrue(returned[0]);
		error.dispose();
	}
}
