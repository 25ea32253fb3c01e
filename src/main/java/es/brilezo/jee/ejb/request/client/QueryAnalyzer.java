/*
 * A small Swing window for running ad hoc queries. Pressing Enter in the one-line field at the top
 * sends its text to AppController.executeQuery. The result, or the failure message, replaces the
 * contents of the text area below.
 */
package es.brilezo.jee.ejb.request.client;

import es.brilezo.jee.ejb.request.AppController;

public class QueryAnalyzer extends javax.swing.JFrame {
	
    AppController ac ;
    
    /** Creates new form QueryAnalyzer */
    public QueryAnalyzer(AppController ac) {
    	this.ac = ac;
        initComponents();
        setTitle("Query Analizer");
    }

  
    private void initComponents() {

        jTextField1 = new javax.swing.JTextField();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        // Closing this window ends the whole JVM, not just the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jTextField1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });
        getContentPane().add(jTextField1, java.awt.BorderLayout.NORTH);

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        pack();
    }
  
    private void jTextField1ActionPerformed(java.awt.event.ActionEvent evt) {
    	// The query runs on the event-dispatch thread, so the window does not respond until
    	// executeQuery returns or throws.
    	long t1 = System.currentTimeMillis();
    	Object ret = null;
    	try{
    		ret = ac.executeQuery(jTextField1.getText());
    	}catch(Exception e) {
    		e.printStackTrace();
    		// On failure the exception message (or the exception, when it has none) is shown in place of a result.
    		ret = e.getMessage() != null ? e.getMessage() : e.toString();
    	}
    	// String.valueOf turns a null result into the text "null" instead of throwing.
    	jTextArea1.setText(String.valueOf(ret));
    }
    
    // Variables declaration - do not modify
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextField jTextField1;
    // End of variables declaration
    
}
