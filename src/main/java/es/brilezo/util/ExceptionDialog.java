/*
 * Modal dialog that lists an exception, each cause's message and the full printed stack trace in a
 * scrollable pane. The constructor blocks until the dialog is hidden or disposed.
 */
package es.brilezo.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JComponent;

/**
 * Show exception data
 *
 */
public class ExceptionDialog extends javax.swing.JDialog {

	/** Creates new form ExceptionDialog */
	public ExceptionDialog(JComponent c, Throwable error) {
		super(Util.getWindowForComponent(c));
		initComponents();
		super.setModal(true);
		super.setLocationRelativeTo(c);

		// The printed stack trace is collected in memory and turned into text with the platform
		// default charset.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		error.printStackTrace(new PrintStream(os));
		String s = os.toString();

		Throwable t = error;
		String message = error.toString();
		// Each cause adds only its message, not its class. For example, an exception with one
		// cause "x" gives its toString followed by a "Caused by:  x" line.
		while (t.getCause() != null) {
			t = t.getCause();
			message += "\n\tCaused by:  " + t.getMessage();
		}
		message += "\n\nDetalle del Error:\n";
		message += ("------------------\n" + s);

		jEditorPane1.setText(message);

		pack();
		jButton1.requestFocus();
		// Modal, so the constructor returns only after Cerrar or a window close.
		setVisible(true);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		jPanel1 = new javax.swing.JPanel();
		jButton1 = new javax.swing.JButton();
		jScrollPane1 = new javax.swing.JScrollPane();
		jEditorPane1 = new javax.swing.JEditorPane();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Detalle del error");
		setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		setMinimumSize(new java.awt.Dimension(700, 400));
		jButton1.setText("Cerrar");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		jPanel1.add(jButton1);

		getContentPane().add(jPanel1, java.awt.BorderLayout.PAGE_END);

		jScrollPane1.setMaximumSize(new java.awt.Dimension(780, 550));
		jEditorPane1.setMaximumSize(new java.awt.Dimension(780, 550));
		jScrollPane1.setViewportView(jEditorPane1);

		getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

		pack();
	}

	private void jButton1ActionPerformed(
			java.awt.event.ActionEvent evt) {
		// Only hides the dialog. Closing the window instead disposes it, because of the default
		// close operation.
		setVisible(false);
	}

	private javax.swing.JButton jButton1;
	private javax.swing.JEditorPane jEditorPane1;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JScrollPane jScrollPane1;

}
