/*
 * Opens the dialog from Util.show on the event thread and drives it with the window, find and
 * click helpers from EnEjemplo. The test expects a short message from the nested cause, a detail
 * window with the full stack trace and its causes, and show to return only after the error dialog
 * itself is closed.
 */
package es.brilezo.util;

import static es.brilezo.example.EnEjemplo.*;
import static org.junit.Assert.*;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ErrorDialogTest {

	@Test
	public void showOpensErrorDialogAndDetailWithCauses() throws Exception {
		// An array slot lets the Runnable record that show returned; invokeLater leaves the test
		// thread free to click while show blocks.
		final boolean[] returned = { false };
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Util.show(null, new RuntimeException("al guardar",
						new IllegalStateException("java.sql.SQLException: clave duplicada")));
				returned[0] = true;
			}
		});
		Window error = window("Error");
		assertEquals(": clave duplicada", find(error, JTextArea.class, null).getText());
		click(find(error, AbstractButton.class, "Ver detalle..."));
		Window detail = window("Detalle del error");
		String text = find(detail, JEditorPane.class, null).getText();
		assertTrue(text, text.startsWith("java.lang.RuntimeException: al guardar"));
		assertTrue(text, text.contains("Caused by:  java.sql.SQLException: clave duplicada"));
		assertTrue(text, text.contains("at es.brilezo.util.ErrorDialogTest"));
		click(find(detail, AbstractButton.class, "Cerrar"));
		// Closing the detail window must not end show: returned stays false until the error
		// dialog's own Cerrar is pressed.
		Thread.sleep(300);
		assertFalse(detail.isShowing());
		assertFalse(returned[0]);
		click(find(error, AbstractButton.class, "Cerrar"));
		// Polls for up to 5 s for the event thread to get past show.
		for (int i = 0; i < 50 && !returned[0]; i++)
			Thread.sleep(100);
		assertTrue(returned[0]);
		error.dispose();
	}
}
