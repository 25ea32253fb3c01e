/*
 * Edits numeric cells in a right-aligned text field with a given DecimalFormat. When editing
 * starts, the value is formatted into the field. Both Enter and stops requested by the table go
 * through stopCellEditing, which parses the text and refuses to finish when parsing fails. Blank
 * text becomes null only for nullable columns; otherwise it fails to parse.
 */
package es.brilezo.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

/**
 * Right-aligned decimal editor that refuses to stop while the text does not parse; the red border
 * is reset once a value is accepted or a new edit starts.
 */
public class DecimalCellEditor extends AbstractCellEditor implements TableCellEditor{
  /**
   * This sentinel differs from every real value, null included, so an accepted null can be told
   * apart from a parse failure.
   */
  private static final Object ERROR = new Object();

  DecimalFormat formatter;
  JTextField component = new JTextField();
  boolean nullable;
  Border normalBorder;

  public DecimalCellEditor(DecimalFormat formatter,boolean nullable) {
    this.formatter = formatter;
    this.nullable = nullable;
    normalBorder = component.getBorder();
    component.setHorizontalAlignment(JTextField.RIGHT);
    // Enter in the field fires this action, so it commits through the same parse check as a stop
    // from the table.
    component.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        stopCellEditing();
      }
    });
  }

  public Component getTableCellEditorComponent(JTable table, Object value,
                                               boolean isSelected,
                                               int row, int column) {
    String text = "";
    if(value != null){
      text = formatter.format(value);
    }
    component.setText(text);
    component.setBorder(normalBorder);
    System.out.println("returning editor + "+value+" text= "+text);
    return component;
  }

  public boolean stopCellEditing() {
    // The text is parsed here, and the table parses it again when it reads the committed value.
    if(getCellEditorValue()==ERROR){
      component.setBorder(new LineBorder(Color.red));
      return false;
    }
    // The border is reset before committing, so this one field does not carry the red border into
    // its next display.
    component.setBorder(normalBorder);
    return super.stopCellEditing();
  }

  public Object getCellEditorValue() {
    try {
      String s = component.getText();
      System.out.println("getCellEditorValue getText()="+s);
      if(s.trim().isEmpty() && nullable)
        return null;
      try{
        // DecimalFormat.parse returns a Long when the number fits one and a Double otherwise,
        // unless BigDecimal parsing is set. It needs only a leading match, so "12abc" gives 12.
        // With comma grouping, "1,250" gives Long 1250 and "1,250.5" gives Double 1250.5.
        Object ret = formatter.parse(s);
        System.out.println("returning "+ret +" class = "+ret.getClass());
        return ret;
      }catch(Exception e){
      }
    }
    catch(Exception e){
    }
    return ERROR;
  }
}
