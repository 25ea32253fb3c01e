/*
 * Modal error dialog showing the message of the innermost cause of an exception. Its button opens
 * ExceptionDialog with the whole chain and stack trace. The constructor builds the form, fills in
 * the message and calls setVisible, so it blocks until the dialog is disposed. Callers only need
 * to construct it.
 */
package es.brilezo.util;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * Dialogo que muestra los mensajes de error con opcion de ver el detalle
 *
 */
public class ErrorDialog extends JDialog {

	/**
	 * Exception passed in, handed to the detail dialog with its causes.
	 */
	Throwable t;

	/**
	 * Constructor (cualquier excepcion)
	 * 
	 * @param c
	 *            Componente padre
	 * @param t
	 *            Excepcion
	 */
	public ErrorDialog(Component c, Throwable t) {

		super(Util.getWindowForComponent(c));
		super.setModal(true);
		setLocation(200, 200);

		// The stack trace is printed to standard error before the dialog is built.
		t.printStackTrace();
		this.t = t;

		// This must come before errorPane and jButton2 are used below, because it creates them.
		initComponents();
		// Only the local t moves to the root cause. The field keeps the outer exception for the
		// detail dialog.
		while (t.getCause() != null)
			t = t.getCause();

		if (t.getMessage() != null) {
			// Keeps the text after the last "Exception" in the message. For example,
			// "java.io.IOException: disk full" shows ": disk full". A message without that word
			// shows in full, and a null message shows the class's simple name.
			int idx = t.getMessage().lastIndexOf("Exception");
			if (idx != -1) {
				errorPane.setText(t.getMessage().substring(
						idx + "Exception".length()));
			} else {
				errorPane.setText(t.getMessage());
			}
		} else {
			errorPane.setText(t.getClass().getSimpleName());
		}

		jButton2.requestFocus();
		// Being modal, setVisible blocks here until Cerrar or the window's close button disposes
		// the dialog.
		setVisible(true);

	}

	

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		jPanel1 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jButton1 = new javax.swing.JButton();
		jButton2 = new javax.swing.JButton();
		jLabel3 = new javax.swing.JLabel();
		errorPane = new JTextArea();

		// Disposing on close lets the blocked constructor return whether the user presses Cerrar
		// or closes the window.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Error");
		setBackground(new java.awt.Color(51, 255, 0));
		jPanel1.setBackground(new java.awt.Color(255, 255, 255));
		jPanel1.setBorder(javax.swing.BorderFactory
				.createLineBorder(new java.awt.Color(255, 255, 255)));
		jLabel1.setFont(new java.awt.Font("Tahoma", 1, 18));
		jLabel1.setText("Se ha producido un error.");

		jButton1.setText("Cerrar");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		jButton2.setText("Ver detalle...");
		jButton2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton2ActionPerformed(evt);
			}
		});

		// The icon image is read from the classpath at this path.
		jLabel3
				.setIcon(new javax.swing.ImageIcon(getClass().getResource(
						"/es/brilezo/util/error.jpg")));

		errorPane.setColumns(20);
		errorPane.setFont(new java.awt.Font("Tahoma", 0, 12));
		errorPane.setRows(5);

		// Horizontally, the icon is followed by a column with the heading and a message pane fixed
		// at 380 pixels. Below that, the buttons sit at the trailing edge: Cerrar, fixed at 152
		// pixels, then a 56-pixel gap, then Ver detalle.
		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout
				.setHorizontalGroup(jPanel1Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jPanel1Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel1Layout
																		.createSequentialGroup()
																		.addComponent(
																				jLabel3)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				jPanel1Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								errorPane,
																								GroupLayout.PREFERRED_SIZE,
																								380,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								jLabel1))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED,
																				4,
																				Short.MAX_VALUE))
														.addGroup(
																GroupLayout.Alignment.TRAILING,
																jPanel1Layout
																		.createSequentialGroup()
																		.addComponent(
																				jButton1,
																				GroupLayout.PREFERRED_SIZE,
																				152,
																				GroupLayout.PREFERRED_SIZE)
																		.addGap(
																				56,
																				56,
																				56)
																		.addComponent(
																				jButton2)))
										.addContainerGap()));
		// Vertically, a 12-pixel gap comes first, then the heading and a message pane fixed at 67
		// pixels, all beside the icon. Under them, both buttons share a baseline.
		jPanel1Layout
				.setVerticalGroup(jPanel1Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jPanel1Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel1Layout
																		.createSequentialGroup()
																		.addGap(
																				12,
																				12,
																				12)
																		.addComponent(
																				jLabel1)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				errorPane,
																				GroupLayout.PREFERRED_SIZE,
																				67,
																				GroupLayout.PREFERRED_SIZE))
														.addComponent(jLabel3))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanel1Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(jButton2).addComponent(
																jButton1))
										.addContainerGap()));
		getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);
		// Packing uses the fixed pane sizes, so a long message does not enlarge the dialog.
		pack();
	}

	private void jButton2ActionPerformed(
			java.awt.event.ActionEvent evt) {
		// Opens the modal detail dialog for the exception and its causes. It returns once that
		// dialog is closed.
		new ExceptionDialog(jButton2, t);

	}

	private void jButton1ActionPerformed(
			java.awt.event.ActionEvent evt) {

		// Disposes the dialog. The setVisible call in the constructor then returns.
		dispose();

	}

	/**
	 * Manual demo: a frame whose single button opens an ErrorDialog for a long message.
	 */
	public static void main(String args[]) {
		JFrame f = new JFrame();
		new Window(f);
		final JButton b = new JButton("--------");
		f.getContentPane().add(b);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				new ErrorDialog(b,
						new Exception(
								"--------------------------------------------------"
										+ "asdaaaaaaaaaaaaaaaaaaaaaaaaaaaa"));
			}
		});
		f.pack();
		f.setVisible(true);
	}

	private javax.swing.JButton jButton1;
	private javax.swing.JButton jButton2;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JPanel jPanel1;
	private JTextArea errorPane;

}
