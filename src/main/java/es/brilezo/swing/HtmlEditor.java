/*
 * A panel for editing HTML in an editor pane, with two radio buttons below it that switch between
 * the rendered view and the raw markup. Both buttons run one handler. That handler looks only at
 * the first button and reinstalls the pane's content type, carrying the text across the switch.
 * getText and setText read and write the pane directly, so getText returns markup in both modes.
 */
package es.brilezo.swing;

public class HtmlEditor extends javax.swing.JPanel {

  /** Creates new form HtmlEditor */
  public HtmlEditor() {
    initComponents();
  }

  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents() {buttonGroup1 = new javax.swing.ButtonGroup();
      jScrollPane1 = new javax.swing.JScrollPane();
      jEditorPane1 = new javax.swing.JEditorPane();
      jPanel1 = new javax.swing.JPanel();
      jRadioButton1 = new javax.swing.JRadioButton();
      jRadioButton2 = new javax.swing.JRadioButton();

      // These limits bound the panel between 400x400 and 800x600 where a layout honours them.
      setMaximumSize(new java.awt.Dimension(800, 600));
      setMinimumSize(new java.awt.Dimension(400, 400));
      setLayout(new java.awt.BorderLayout());

      jEditorPane1.setContentType("text/html");
      jScrollPane1.setViewportView(jEditorPane1);

      add(jScrollPane1, java.awt.BorderLayout.CENTER);

      buttonGroup1.add(jRadioButton1);
      jRadioButton1.setSelected(true);
      jRadioButton1.setText("formateado");
      jRadioButton1.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
          jRadioButton1ActionPerformed(evt);
      }
      });

      jPanel1.add(jRadioButton1);

      buttonGroup1.add(jRadioButton2);
      jRadioButton2.setText("html");
      jRadioButton2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
          jRadioButton2ActionPerformed(evt);
      }
      });

      jPanel1.add(jRadioButton2);

      add(jPanel1, java.awt.BorderLayout.PAGE_END);

  }

  /**
   * The text is read before setContentType, because a new content type gives the pane a new, empty
   * document. In html mode getText returns the markup generated from the rendered document, which
   * plain mode then shows as source.
   */
  private void jRadioButton1ActionPerformed(java.awt.event.ActionEvent evt) {
     if(jRadioButton1.isSelected()){
       String s = getText();
       jEditorPane1.setContentType("text/html");
       setText(s);

     }else{
       String s = getText();
       jEditorPane1.setContentType("text/plain");
       setText(s);
     }
  }

  private void jRadioButton2ActionPerformed(java.awt.event.ActionEvent evt) {
     // The null event is never used: the radio state alone decides the mode.
     jRadioButton1ActionPerformed(null);
  }


  public String getText(){
    return jEditorPane1.getText();
  }

  public void setText(String text){
    jEditorPane1.setText(text);

  }

  private javax.swing.ButtonGroup buttonGroup1;
  private javax.swing.JEditorPane jEditorPane1;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JRadioButton jRadioButton1;
  private javax.swing.JRadioButton jRadioButton2;
  private javax.swing.JScrollPane jScrollPane1;

}
