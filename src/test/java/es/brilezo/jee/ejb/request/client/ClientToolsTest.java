/*
 * Drives the Swing client tools against the example server, using EnEjemplo's helpers to run on
 * the event thread, find components, read dialogs, click and wait. QueryAnalyzer must show
 * results, an error naming the bad entity, and the exception class when a call fails without a
 * message. ServerChecker must keep running while the controller answers. Once calls fail with
 * NoSuchEJBException it must show a dialog, end after OK, and call System.exit, which a temporary
 * SecurityManager counts instead of performing.
 */
package es.brilezo.jee.ejb.request.client;

import static es.brilezo.example.EnEjemplo.*;
import static org.junit.Assert.*;

import es.brilezo.example.EnEjemplo;
import es.brilezo.example.Servidor;
import es.brilezo.jee.ejb.request.AppController;

import java.awt.Window;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.concurrent.Callable;

import javax.ejb.NoSuchEJBException;
import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClientToolsTest {

	@BeforeClass
	public static void arranca() throws Exception {
		EnEjemplo.arranca();
	}

	@Test
	public void queryAnalyzerShowsResultsAndErrors() throws Exception {
		// One-element arrays let the anonymous Runnable hand its dialog and texts back to the test
		// method.
		final QueryAnalyzer[] qa = { null };
		final String[] out = { null, null, null };
		edt(new Runnable() {
			public void run() {
				qa[0] = new QueryAnalyzer(Servidor.ac);
				qa[0].setVisible(true);
				JTextField q = find(qa[0], JTextField.class, null);
				q.setText("SELECT c.nombre FROM Categoria c WHERE c.id = 4");
				// postActionEvent runs the query as Enter would. The answer is read back from the
				// dialog's text area.
				q.postActionEvent();
				out[0] = find(qa[0], JTextArea.class, null).getText();
				q.setText("SELECT x FROM Inexistente x");
				q.postActionEvent();
				out[1] = find(qa[0], JTextArea.class, null).getText();
				qa[0].dispose();
				// Every call on this proxy controller throws NoSuchEJBException without a message,
				// so the area must show the exception's class name.
				qa[0] = new QueryAnalyzer((AppController) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class[] { AppController.class }, new InvocationHandler() {
							public Object invoke(Object p, Method m, Object[] a) {
								throw new NoSuchEJBException(); // no message
							}
						}));
				q = find(qa[0], JTextField.class, null);
				q.setText("SELECT c FROM Categoria c");
				q.postActionEvent();
				out[2] = find(qa[0], JTextArea.class, null).getText();
				qa[0].dispose();
			}
		});
		assertTrue(out[0], out[0].startsWith("Bebidas\n1 registros, "));
		assertTrue(out[1], out[1].contains("Inexistente"));
		assertTrue(out[2], out[2].contains("NoSuchEJBException"));
	}

	@Test
	public void serverCheckerEndsTheClientWhenTheServerGoesAway() throws Exception {
		final boolean[] down = { false };
		// The proxy forwards every call to the real controller until down[0] is set, and from then
		// on throws NoSuchEJBException.
		AppController ac = (AppController) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { AppController.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) throws Throwable {
						if (down[0])
							throw new NoSuchEJBException("servidor parado");
						return m.invoke(Servidor.ac, a);
					}
				});
		final int[] exits = { 0 };
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() { // System.exit is counted, not done
			// Allowing every other permission lets the finally block restore the previous manager.
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				exits[0]++;
				throw new SecurityException("salida");
			}
		});
		try {
			ServerChecker sc = new ServerChecker(ac);
			// Daemon, so a checker left running cannot keep the JVM alive.
			sc.setDaemon(true);
			sc.start();
			// After a second of normal answers the checker must still be running.
			Thread.sleep(1000);
			assertTrue(sc.isAlive());
			down[0] = true;
			// The dialog is found by the look and feel's default message-dialog title.
			Window w = window(UIManager.getString("OptionPane.messageDialogTitle"));
			StringBuilder sb = new StringBuilder();
			text(w, sb);
			assertTrue(sb.toString(), sb.toString().contains("Se perdio la conexion con el servidor"));
			click(find(w, AbstractButton.class, UIManager.getString("OptionPane.okButtonText")));
			// After OK the checker thread must end within five seconds.
			sc.join(5000);
			assertFalse(sc.isAlive());
			until(new Callable<Boolean>() { // the checker's exit and, five seconds on, the fallback one
				public Boolean call() {
					return exits[0] == 2;
				}
			});
		} finally {
			System.setSecurityManager(old);
		}
	}
}
