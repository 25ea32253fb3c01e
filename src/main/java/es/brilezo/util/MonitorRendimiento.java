package es.brilezo.util;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Monitor de Rendimiento (usado para medir el tiempo de ejecucion de las
 * operaciones)
 *
 */
public class MonitorRendimiento extends JFrame {

	/** Singleton */
	private static MonitorRendimiento instance;

	public MonitorRendimiento() {

		initComponents();
		setBounds(0, 0, 400, 200);

		// Shown only when the system property "mr" is set. Otherwise append does nothing.
		if (System.getProperty("mr") != null) {
			setVisible(true);
		}

	}

	/**
	 * Return singleton instance
	 * 
	 * @return MonitorRendimiento instance
	 */
	public static synchronized MonitorRendimiento getInstance() {
		// Created on first use. The method is synchronized so only one frame is ever built.
		if (instance == null) {
			instance = new MonitorRendimiento();
		}
		return instance;
	}

	/**
	 * Append the elapsed time (millis) since "ts" when the monitor is visible
	 * 
	 * @param text
	 *            title
	 * @param ts
	 *            start time
	 */
	public void append(String text, long ts) {
		if (super.isVisible()) {
			// Elapsed time is taken when append runs. For example, a ts taken 250 ms earlier
			// appends "load 250 ms.".
			ta.append("\n" + text + " "
					+ (System.currentTimeMillis() - ts)
					+ " ms.");
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		jScrollPane1 = new javax.swing.JScrollPane();
		ta = new javax.swing.JTextArea();

		// Closing this window exits the whole application.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setTitle("Monitor Rendimiento");
		ta.setColumns(20);
		ta.setRows(5);

		jScrollPane1.setViewportView(ta);

		getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

		pack();
	}

	private javax.swing.JScrollPane jScrollPane1;
	public javax.swing.JTextArea ta;

}
